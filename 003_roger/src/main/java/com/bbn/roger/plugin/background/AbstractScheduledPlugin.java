package com.bbn.roger.plugin.background;

import java.text.DateFormat;
import java.util.Date;

/**
 * A framework class for implementing {@link ScheduledBackgroundPlugin}. This is highly recommended
 * to avoid the need to implement basic getter/setter methods.
 */
public abstract class AbstractScheduledPlugin implements ScheduledBackgroundPlugin {
  
  /**
   * The mode at which the job should be scheduled
   */
  protected SchedulingMode mode;
  /**
   * In rate-based modes, the interval between runs
   */
  protected long period;
  /**
   * The amount to delay by before the initial execution
   */
  protected long initialDelay;
  /**
   * The date the job will execute on for a SINGLE_EXECUTION job
   */
  protected Date date;
  /**
   * The date format used for the {@link #date} parameter
   */
  protected DateFormat dateFormat;
  
  /**
   * Stored as given; no check that the mode is SINGLE_EXECUTION, the only mode said to read it.
   */
  @Override
  public void setDate(Date date) {
    this.date = date;
  }
  
  @Override
  public void setDateFormat(DateFormat format) {
    this.dateFormat = format;
  }
  
  /**
   * Always false here, so by the interface's rule these plugins may run on a pooled thread.
   * Override to ask for a dedicated one.
   */
  @Override
  public boolean isHighPriority() {
    return false;
  }
  
  /**
   * Null until setMode is called. Period and initial delay start at 0.
   */
  @Override
  public SchedulingMode getMode() {
    return mode;
  }
  
  @Override
  public long getPeriod() {
    return period;
  }
  
  @Override
  public long getInitialDelay() {
    return initialDelay;
  }
  
  @Override
  public Date getDate() {
    return this.date;
  }
  
  @Override
  public DateFormat getDateFormat() {
    return this.dateFormat;
  }
  
  @Override
  public void setMode(SchedulingMode newMode) {
    this.mode = newMode;
  }
  
  @Override
  public void setPeriod(long newPeriod) {
    this.period = newPeriod;
  }
  
  @Override
  public void setInitialDelay(long newDelay) {
    this.initialDelay = newDelay;
  }
}
