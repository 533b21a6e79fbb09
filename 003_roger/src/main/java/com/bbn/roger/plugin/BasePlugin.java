package com.bbn.roger.plugin;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.exception.AbstractPluginException;

/**
 * The {@code BasePlugin} is a {@link MessageProcessingPlugin} that is used for all plugins that <i>do
 * not</i>
 * implement {@link MessageSynchronizationPlugin} or {@link QueuePlugin}.
 *
 */

public interface BasePlugin extends MessageProcessingPlugin {

  /**
   * All plugins must implement this operation, which will be called by Roger to pass {@link Message}s to the plugin.
   *
   * @param m {@link Message}
   */
  void handleMessage(Message m) throws AbstractPluginException;

}
