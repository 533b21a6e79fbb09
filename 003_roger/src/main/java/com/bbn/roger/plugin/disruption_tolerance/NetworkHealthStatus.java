package com.bbn.roger.plugin.disruption_tolerance;

/**
 * A class representing the network status of the endpoint
 * <ul>
 * <li><b>{@link #DISRUPTED}</b> - The network is unhealthy</li>
 * <li><b>{@link #NORMAL}</b> - The network is healthy</li>
 * </ul>
 */
public enum NetworkHealthStatus {
  DISRUPTED("disrupted"),
  NORMAL("normal");

  private String status;

  /**
   * Labels are lower-case, so valueOf(toString()) does not return the constant.
   */
  NetworkHealthStatus(String status) {
    this.status = status;
  }

  @Override public String toString() {
    return status;
  }
}
