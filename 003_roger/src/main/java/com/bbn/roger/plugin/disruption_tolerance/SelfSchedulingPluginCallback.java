package com.bbn.roger.plugin.disruption_tolerance;

import com.bbn.roger.message.AddressableEntity;

/**
 * An interface for a callback from the {@link SelfSchedulingPlugin} to the implemented plugin when it has finished executing
 */
public interface SelfSchedulingPluginCallback {
  /**
   * A callback for the {@link SelfSchedulingPlugin} to indicate it has completed its task.
   * @param ep the endpoint
   */
  void onTaskComplete(AddressableEntity ep);
}
