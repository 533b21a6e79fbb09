/*
 * Base for plugin exceptions: both constructors copy the detail message into
 * additionalInformation, and getLocalizedMessage returns that copy.
 */
package com.bbn.roger.plugin.exception;

/**
 * An exception for an issue with a plugin.
 */
public abstract class AbstractPluginException extends Exception {
  private static final long serialVersionUID = -4330047429451611566L;

  /**
   * The error message.
   */
  protected final String additionalInformation;

  public AbstractPluginException(String m, Throwable cause) {
    super(m, cause);
    additionalInformation = m;
  }
  

  /**
   * Throwable.toString calls this method, so subclasses that override it change how the exception
   * prints.
   */
  @Override
  public String getLocalizedMessage() {
    return additionalInformation;
  }


  public AbstractPluginException(String m) {
    super(m);
    this.additionalInformation = m;
  }
  
}
