package com.bbn.roger.plugin.pipeline;

/**
 * Thrown when a message cannot be put into, taken from or cleared out of a {@link QueuePlugin}.
 */
public class QueueInteractionException extends Exception {
  private static final long serialVersionUID = 2281734927718934772L;

  public QueueInteractionException(Throwable cause) {
    super(cause);
  }
}
