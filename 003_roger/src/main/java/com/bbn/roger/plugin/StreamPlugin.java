package com.bbn.roger.plugin;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.exception.AbstractPluginException;

import java.util.List;

/**
 * Interface for plugins which must process larger collection of messages.
 *
 */
public interface StreamPlugin extends MessageProcessingPlugin {

  /**
   * Process a stream of messages.
   *
   * @param message The message received by the plugin
   * @param last    Whether this message is the last one in the batch
   * @throws AbstractPluginException - if there was a problem processing this message
   */
  void processStream(Message message, boolean last) throws AbstractPluginException;

  /**
   * Flush messages the plugin has processed already.
   */
  List<Message> flush();
}
