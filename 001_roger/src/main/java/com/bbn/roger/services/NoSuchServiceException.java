/*
 * Checked exception whose localized message is exactly the info string; passing null throws a
 * RuntimeException instead.
 */
package com.bbn.roger.services;

public class NoSuchServiceException extends Exception {
  private static final long serialVersionUID = 1L;
  private final String info;

  public NoSuchServiceException(final String info) {
    if (info == null) {
      throw new RuntimeException("Don't do this. Why?");
    }
    this.info = info;
  }

  @Override
  public String getLocalizedMessage() {
    return info;
  }
}
