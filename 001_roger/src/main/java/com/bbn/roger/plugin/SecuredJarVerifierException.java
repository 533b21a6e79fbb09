package com.bbn.roger.plugin;

/**
 * Error thrown when Jar can not be validated.
 */
public class SecuredJarVerifierException extends SecurityException {
  /**
   * Extends SecurityException, so it is unchecked and callers need not declare it.
   */
  private static final long serialVersionUID = 5991759468604484553L;

  public SecuredJarVerifierException(final String message) {
    super(message);
  }

  public SecuredJarVerifierException(final String message, final Throwable throwable) {
    super(message, throwable);
  }
}
