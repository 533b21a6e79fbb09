package com.bbn.roger.plugin.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * An exception that allows for multiple throwables
 */
public class MultiException extends Exception {
  private static final long serialVersionUID = 7577291784540393817L;

  public List<Throwable> getList() {
    return exceptions;
  }

  private final List<Throwable> exceptions;

  /**
   * A constructor for a list of caught exceptions
   *
   * @param throwables the exceptions which were thrown
   */

  public MultiException(List<Throwable> throwables) {
    // Built by a static method because the text must exist before super() runs. Later changes to
    // the list do not update it.
    super(getMessage(throwables));
    // Copied, so changes to the caller's list after construction are not seen. getList returns
    // this copy itself.
    this.exceptions = new ArrayList<>(throwables);
  }

  public static String getMessage(List<Throwable> throwables) {
    StringBuilder builder = new StringBuilder(100);
    builder.append("There were ").append(throwables.size()).append(" exceptions and/or warnings.");

    for (Throwable e : throwables) {
      builder.append('\n');
      // A throwable with no message adds the text null.
      builder.append(e.getMessage());
      builder.append("\nStack Trace:");
      for (StackTraceElement element : e.getStackTrace()) {
        builder.append("\n\tat ").append(element);
      }
    }

    return builder.toString();
  }
}
