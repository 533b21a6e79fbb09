package com.bbn.roger.plugin;

/**
 * A closed range of message priorities, from min to max inclusive.
 */
public class PriorityRange {

  private final int min;
  private final int max;

  public PriorityRange(Integer min, Integer max) {
    this.min = min;
    this.max = max;
  }

  public int getMin() {
    return min;
  }

  public int getMax() {
    return max;
  }

  /** How many priorities the range holds: 3 for the range 2 to 4. */
  public int getDiscreteValueCount() {
    return max - min + 1;
  }

  @Override
  public String toString() {
    return "[" + min + ", " + max + "]";
  }
}
