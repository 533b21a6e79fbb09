package com.bbn.roger.plugin.background;

/**
 * Various modes of scheduling.
 * <ul>
 * <li>{@link #SINGLE_EXECUTION} - Execute the task a single time on the provided date</li>
 * <li>{@link #SINGLE_EXECUTION_RELATIVE} - Execute the task once, using the period as an offset from initialization</li>
 * <li>{@link #FIXED_DELAY} - Execute the task on a repeating schedule with a fixed delay between the end of one execution and the
 *      start of the next one. This is useful in cases where an operation may take a variable amount of time and rescheduling it cause
 *      stacking of executions</li>
 * <li>{@link #FIXED_RATE} - Execute the task on a fixed interval. If the execution takes longer than the interval, it will start
 *      over immediately. This guarantees execution on a fixed basis, but can cause stacking of threads if the time for an execution to 
 *      occur is longer than the interval</li>
 * </ul>
 */
public enum SchedulingMode {
  /**
   * Only execute one time, at the specified date
   */
  SINGLE_EXECUTION("SINGLE_EXECUTION"),
  /**
   * Only execute one time, after the specified period
   */  
  SINGLE_EXECUTION_RELATIVE("SINGLE_EXECUTION_RELATIVE"),
  /**
   * Use a fixed delay between running the task
   */
  FIXED_DELAY("FIXED_DELAY"),
  /**
   * Use a fixed period between start times of the task
   */
  FIXED_RATE("FIXED_RATE");
  
  private String name;
  
  /**
   * Each label equals the constant's name, so valueOf(toString()) returns the same constant. Keep
   * them equal when adding modes.
   */
  SchedulingMode(String n) {
    this.name = n;
  }
  
  /**
   * Returns the label given in the constructor, which here matches name().
   */
  @Override
  public String toString() {
    return this.name;
  }
}
