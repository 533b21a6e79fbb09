package com.bbn.roger.policy;

/**
 * The PolicyDescriptor {@code interface}.
 *
 * <p>A policy object describes a policy as well as its refresh rate.
 */
public interface PolicyDescriptor {

  /**
   * Gets the policy type.
   * @return A {@link PolicyType enumeration value} representing the type of policy to be retrieved.
   */
  PolicyType getPolicyType();

  /**
   * Get the refresh rate.
   * @return An {@code int} representing the refresh interval.
   */
  int getRefreshRate();
}
