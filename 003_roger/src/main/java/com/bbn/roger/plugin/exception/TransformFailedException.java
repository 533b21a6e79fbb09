/*
 * Reports a failed transform with error text and an optional cause, both stored by the base plugin
 * exception.
 */
package com.bbn.roger.plugin.exception;

/**
 * An {@link Exception} that explains that a particular transform failed
 */
public class TransformFailedException extends AbstractPluginException {
  private static final long serialVersionUID = -4854178088785455005L;
  
  public TransformFailedException(String error, Throwable cause) {
    super(error, cause);
  }
  
  @Override public String toString() {
    if (this.getCause() == null) {
      return this.getMessage();
    } else {
      // With a cause present, the error text is dropped and only the cause is described.
      return "The transformation failed due to the following exception: " + this.getCause().toString();
    }
  }

    
}
