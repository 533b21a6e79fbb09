package com.bbn.roger.plugin.exception;

import java.util.Arrays;

/**
 * An exception for insufficient configuration on a Roger instance.
 */
public class InsufficientConfigurationException extends AbstractInsufficientDataException {
  
  protected static final long serialVersionUID = 4972263346031589725L;
  
  public InsufficientConfigurationException(String m, Throwable cause) {
    super(m, cause);
  }
  
  public InsufficientConfigurationException(String m,
      String... missingDatastoreName) {
    super(m, missingDatastoreName);
  }
  
  /**
   * Constructs a new Insufficient Datastore Configuration Exception with the
   * specified detail message and cause.
   * 
   * @param m Additional information about the failure.
   * @param cause The cause (which is saved for later retrieval by the
   *          getCause() method). (A null value is permitted, and indicates that
   *          the cause is nonexistent or unknown.)
   */
  public InsufficientConfigurationException(String m,
      Throwable cause, String... missingDatastoreName) {
    super(m, cause, missingDatastoreName);
  }

  @Override
  public String getMessage() {
    // Delegates so that getMessage and getLocalizedMessage give the same built text.
    return this.getLocalizedMessage(); 
  }
  
  @Override
  public String getLocalizedMessage() {
    // Capacity is only a starting size, and the builder grows for longer text.
    StringBuilder message = new StringBuilder(44);
    // With names {"host","port"} and info "x" this gives: An incomplete configuration was
    // specified. The following arguments were missing: [host, port]. Here's some additional
    // information about the failure: 'x'
    message.append("An incomplete configuration was specified.");
    // An empty names array leaves out the missing-arguments sentence.
    if (this.missingArgumentNames != null && this.missingArgumentNames.length > 0) {
      message.append(" The following arguments were missing: ");
      message.append(Arrays.asList(this.missingArgumentNames));
      message.append('.');
    }
    if (additionalInformation != null) {
      message.append(" Here's some additional information about the failure: '");
      message.append(additionalInformation);
      message.append('\'');
    }

    return message.toString();
  }

  @Override
  public String toString() {
    // With no cause, only the built message is shown, without the class name Throwable.toString
    // would add.
    Throwable cause = this.getCause();
    if (cause == null) {
      return this.getMessage();
    } else if (additionalInformation == null) {
      return cause.toString();
    } else {
      return this.getMessage() + ", with a causing exception of: " + cause.toString();
    }
  }
}
