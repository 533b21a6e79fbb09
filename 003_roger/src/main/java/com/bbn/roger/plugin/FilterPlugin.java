package com.bbn.roger.plugin;

import com.bbn.roger.message.Message;

public interface FilterPlugin extends MessageProcessingPlugin {

  /**
   * The most basic type of plugin, this plugin filters messages based on filtering rules; it does this by simply returning true for messages
   * that should be filtered and false for messages that should not be.
   *
   * @param message The message to be filtered
   * @return true if the input message should not be allowed to continue on its pipeline, else false.
   */
  boolean filter(Message message);

  /**
   * Filters report only FILTER_CONTENT. A new array is built on each call, so callers may change
   * it freely.
   */
  @Override
  default PluginGoal[] getGoals() {
    return new PluginGoal[]{PluginGoal.FILTER_CONTENT};
  }

}
