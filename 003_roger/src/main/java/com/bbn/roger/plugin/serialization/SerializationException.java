package com.bbn.roger.plugin.serialization;

/**
 * Thrown when an object or a message cannot be turned into its Avro form, or back.
 */
public class SerializationException extends Exception {
  private static final long serialVersionUID = -7425307411437407112L;

  public SerializationException(String message) {
    super(message);
  }

  public SerializationException(String message, Throwable cause) {
    super(message, cause);
  }
}
