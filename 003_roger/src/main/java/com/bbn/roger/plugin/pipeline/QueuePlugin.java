package com.bbn.roger.plugin.pipeline;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.MessageProcessingPlugin;

/**
 * A plugin that holds messages in a queue: the orchestrator's queue, or a queue that a step of
 * the information flow policy puts messages into.
 */
public interface QueuePlugin extends MessageProcessingPlugin {

  /** Adds a message to the queue. */
  void put(Message message) throws QueueInteractionException;

  /** Takes the next message out of the queue, waiting until there is one. */
  Message take() throws QueueInteractionException;

  /** Removes every message from the queue. */
  void clear() throws QueueInteractionException;

}
