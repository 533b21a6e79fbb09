/*
 * Action kinds that accompany a message passed to Orchestrator.messageGenerated.
 */
package com.bbn.roger.orchestration;

public enum GeneratedMessageAction {
  EXTERNAL_INTERFACE,
  RETRY_SEND,
  PIPELINE_START,
  @Deprecated
  PIPELINE_START_NO_REPEAT,
  CONTINUE_FROM_NEXT_NODE;
}
