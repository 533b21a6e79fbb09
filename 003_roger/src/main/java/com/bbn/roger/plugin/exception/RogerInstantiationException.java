package com.bbn.roger.plugin.exception;

/**
 * Thrown when a plugin, service or other gateway component cannot be created, configured,
 * initialized or started.
 */
public class RogerInstantiationException extends Exception {
  private static final long serialVersionUID = 6306113521346310946L;

  public RogerInstantiationException(String message) {
    super(message);
  }

  public RogerInstantiationException(Throwable cause) {
    super(cause);
  }

  public RogerInstantiationException(String message, Throwable cause) {
    super(message, cause);
  }
}
