package com.bbn.roger.plugin.exception;

/**
 * Thrown when a plugin that the configuration or the information flow policy asks for is not
 * known to the gateway, or does not fit where it is asked for.
 */
public class RequiredPluginNotFoundException extends Exception {
  private static final long serialVersionUID = -2650914624361452817L;

  public RequiredPluginNotFoundException(String message) {
    super(message);
  }
}
