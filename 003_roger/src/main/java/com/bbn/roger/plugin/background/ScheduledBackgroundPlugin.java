package com.bbn.roger.plugin.background;

import com.bbn.roger.plugin.Plugin;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Scheduling settings for a background plugin. The getters say how and when execute() is run, and
 * the setters let the loader fill them in before scheduling.
 */
public interface ScheduledBackgroundPlugin extends Plugin {
  /**
   * Instructs this Plugin to perform its functionality. This method should not block. It should be thread-safe if
   * the {@link #getMode()} returns {@link SchedulingMode#FIXED_RATE}
   */
  void execute();

  /**
   * A flag indicating this is a high-priority task that should not use a pooled thread.
   * @return if this is a high priority task
   */
  boolean isHighPriority();

  /**
   * Gets a listing of the scheduling modes supported by this {@link ScheduledBackgroundPlugin}
   *
   * @return the list of supported modes
   */
  default Set<SchedulingMode> getSupportedModes() {
    // A new set on each call, so a caller may change it without affecting later calls. Override to
    // narrow the modes a plugin accepts.
    Set<SchedulingMode> modes = new HashSet<>();
    modes.add(SchedulingMode.FIXED_RATE);
    modes.add(SchedulingMode.FIXED_DELAY);
    // SINGLE_EXECUTION reads getDate() and getDateFormat(). The other modes read period and
    // initial delay.
    modes.add(SchedulingMode.SINGLE_EXECUTION);
    modes.add(SchedulingMode.SINGLE_EXECUTION_RELATIVE);
    return modes;
  }
  /**
   * A getter for the mode this is executing at.
   * @return the mode the plugin is running at
   */
  SchedulingMode getMode();
  /**
   * A getter for the period between executions. In SchedulingMode.SINGLE_EXECUTION this value is unused
   * @return the duration between executions
   */
  long getPeriod();
  /**
   * A getter for the amount of time after starting plugin initialization should the plugin begin
   * executing. If 0, it will execute instantly
   * @return the amount of time to wait before executing
   */
  long getInitialDelay();
  /**
   * A getter for the date the plugin should execute on. This value is only used in
   * SchedulingMode.SINGLE_EXECUTION
   * @return the date to execute on
   */
  Date getDate();
  /**
   * A getter for the date format parse the date string from the configuration. This value is only used
   * in SchedulingMode.SINGLE_EXECUTION
   * @return the date format
   */
  DateFormat getDateFormat();
  /**
   * A setter for the mode the plugin should execute at
   * @param newMode the new mode
   */
  void setMode(SchedulingMode newMode);
  /**
   * A setter for the period between executions
   * @param newPeriod the new period
   */
  void setPeriod(long newPeriod);
  /**
   * A setter for the initial delay before starting plugin initialization
   * @param newDelay the new delay
   */
  void setInitialDelay(long newDelay);
  /**
   * A setter for the date the plugin should execute on
   * @param date the new date for SingleExecution Mode
   */
  void setDate(Date date);
  /**
   * A setter for the date format to parse the date string from the configuration
   * @param format the new format for the date
   */
  void setDateFormat(DateFormat format);
}
