package com.bbn.roger.plugin.security;

/**
 * Thrown when the identity of a message's subject, or its right to reach a destination, cannot
 * be established.
 */
public class AuthenticationFailureException extends Exception {
  private static final long serialVersionUID = 4415237707215311236L;

  public AuthenticationFailureException(String message) {
    super(message);
  }

  public AuthenticationFailureException(String message, Throwable cause) {
    super(message, cause);
  }
}
