package com.bbn.roger.plugin.disruption_tolerance;

/**
 * A criteria to determine which messages to adjust
 * <ul>
 * <li><b>{@link #SMALLEST}</b> - The smallest messages</li>
 * <li><b>{@link #MOST_IMPORTANT}</b> - The most important messages</li>
 * <li><b>{@link #NONE}</b> - No messages</li>
 * </ul>
 */
public enum MessageSelectionCriteria {
  SMALLEST("smallest"),
  MOST_IMPORTANT("important"),
  NONE("none");

  private String name;

  /**
   * Labels differ from constant names, e.g. MOST_IMPORTANT gives "important", so
   * valueOf(toString()) fails.
   */
  MessageSelectionCriteria(String name) {
    this.name = name;
  }

  @Override public String toString() {
    return name;
  }
}
