package com.bbn.roger.plugin;

/**
 * New Exception class for Warnings on signature checking.
 */
public class ValidWarning extends Exception {
  /**
   * Checked exception, so callers must catch or declare it.
   */
  public ValidWarning(final String message) {
    super(message);
  }

  public ValidWarning(final String message, final Throwable cause) {
    super(message, cause);
  }
}
