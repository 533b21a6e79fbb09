package com.bbn.roger.plugin;

import com.bbn.roger.gateway_chaining.GatewayChainingServiceRequest;
import com.bbn.roger.message.Message;

/**
 * A null request means the message stays on the local gateway, so callers must check for null
 * before using it.
 */
public interface GatewayChainingPlugin extends MessageProcessingPlugin {

  /**
   * Determines if a chained gateway exists to process the given message. If so, this method returns a request describing
   * the chained gateway. Otherwise, this method returns {@code null}.
   *
   * @param originalMessage The message to be processed
   * @return A GatewayChainingServiceRequest representing a request to connect to some external gateway, represented as {@code null} for
   * a local gateway.
   */
  GatewayChainingServiceRequest determineGatewayChainingServiceForMessage(Message originalMessage);

}
