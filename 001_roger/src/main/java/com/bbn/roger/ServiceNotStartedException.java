package com.bbn.roger;

import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.services.ServiceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * This class defines the exceptions that the AbstractService can throw when it has problems with
 * starting and initializing.
 *
 */
public class ServiceNotStartedException extends RogerInstantiationException {


  private static final long serialVersionUID = -2550163480174792787L;

  /**
   * ServiceNotStartedException constructor.
   *
   *
   * @param serviceType the type of service that is not starting
   */
  public ServiceNotStartedException(ServiceType serviceType) {
    // With an empty list the message is only "<NAME> failed to start", with no exception section.
    super(createMessage(serviceType, new ArrayList<>()));
  }

  /**
   * ServiceNotStartedException constructor.
   *
   * @param serviceType the type of service that is not starting
   * @param exceptions root cause of this failure
   */
  public ServiceNotStartedException(ServiceType serviceType, Collection<Exception> exceptions) {
    super(createMessage(serviceType, exceptions));
  }

  /**
   * Builds "<service name> failed to start", then each cause's message and stack trace. Neither
   * argument may be null. An empty collection adds nothing after the first phrase.
   */
  private static String createMessage(ServiceType sType, Collection<Exception> exceptions) {
    StringBuilder sBuilder = new StringBuilder(50);
    sBuilder.append(sType.name()).append(" failed to start");

    if (!exceptions.isEmpty()) {
      sBuilder.append("Exception(s):\n");
    }

    for (Exception exc : exceptions) {
      sBuilder.append(exc.getMessage())
          .append("\n\tStackTrace: ")
          .append(Arrays.toString(exc.getStackTrace()));
    }

    return sBuilder.toString();
  }

}
