package com.bbn.roger.plugin.exception;

import java.util.List;

/**
 * An exception that explains that there were some exceptions thrown during plugin loading
 */
public class PluginLoaderException extends MultiException {
  private static final long serialVersionUID = 7577291784540493817L;

  /**
   * Same message and list as MultiException, so callers can catch loading failures apart from
   * other multi-errors.
   */
  public PluginLoaderException(List<Throwable> throwables) {
    super(throwables);
  }
}
