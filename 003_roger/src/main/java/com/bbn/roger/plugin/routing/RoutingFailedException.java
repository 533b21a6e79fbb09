package com.bbn.roger.plugin.routing;

import com.bbn.roger.plugin.exception.AbstractPluginException;

/**
 * Thrown by a {@link RoutingPlugin} that cannot work out the destinations of a message.
 */
public class RoutingFailedException extends AbstractPluginException {
  private static final long serialVersionUID = -3385626151264478713L;

  public RoutingFailedException(String message) {
    super(message);
  }

  public RoutingFailedException(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
