package com.bbn.roger.reporting;

/**
 * Reporting levels for message metrics.
 */
public enum ReportingLevel {
  /**
   * Declared LOW to HIGH; ordinal() and compareTo follow this order.
   */
  LOW,
  MEDIUM,
  HIGH
}
