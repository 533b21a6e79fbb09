package com.bbn.roger.plugin;

import com.bbn.roger.message.Message;

import java.util.UUID;

/**
 * Each dispose method covers one way a message leaves its pipeline undelivered: filtered, no
 * branch, exception or intentional.
 */
public interface MessageDisposalPlugin extends MessageProcessingPlugin {

  /**
   * A message was filtered by the given filter.
   *
   * @param message the original message that was filtered
   * @param filter  the filter which rejected the message
   */
  void disposeFiltered(Message message, FilterPlugin filter);

  /**
   * A message returned a result code indicating that it should not be further sent to the next node.
   *
   * @param message    the originating message that was disposed
   * @param lastNodeId the last node the message was processed by
   */
  void disposeNoBranch(Message message, UUID lastNodeId);

  /**
   * An unintentional error occurred while processing the message itself that prevent the message from being delivered.
   *
   * @param message the message that experienced an exception
   * @param ex      the exception thrown
   */
  void disposeException(Message message, Exception ex);

  /**
   * A message was intentionally disposed.
   *
   * @param message the intentionally disposed message
   */
  void disposeIntentional(Message message);

  /**
   * Returns a fresh array holding only MESSAGE_DISPOSAL on each call.
   */
  @Override
  default PluginGoal[] getGoals() {
    return new PluginGoal[]{PluginGoal.MESSAGE_DISPOSAL};
  }
}
