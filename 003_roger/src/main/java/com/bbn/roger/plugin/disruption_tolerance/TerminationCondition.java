package com.bbn.roger.plugin.disruption_tolerance;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.disruption_tolerance.DisruptionToleranceCleanup;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.StartablePlugin;

/**
 * A {@link com.bbn.roger.plugin.Plugin} that is responsible for figuring out if it's time to stop caring about a destination
 */
public interface TerminationCondition extends StartablePlugin {
  /**
   * A method to set the callback for status completion.
   * <p>
   * Implementations of this interface should keep track of how often this method is called and only trigger
   * a callback when all callbacks have triggered
   * @param callback the callback
   */
  void setCallback(MessageStatusMonitor callback);

  /**
   * Sets which endpoint to look for completion on
   * @param ep the endpoint to search for
   */
  void setEndpoint(AddressableEntity ep);

  /**
   * A setter for the cleanup mode to preform when done
   * @param dtc whether or not to do cleanup
   */
  void setCleanupMode(DisruptionToleranceCleanup dtc);
}
