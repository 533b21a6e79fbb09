package com.bbn.roger.orchestration;

import com.bbn.roger.message.Message;

/**
 * The {@code Orchestrator} oversees the transfer of messages between {@link BaseBranch ingress (BaseBranches)} and {@link EndBranch egress
 * (EndBranches)} through the pipelines. It is responsible for taking the results of a single {@link Node} and determining what the next
 * {@link Node}(s)
 * will be (if any) based on the {@link Branch} that produced results and the results themselves (we expect to see results in the form of
 * {@link com.bbn.roger.message.MessageMetadata MessageMetadata}, but that is not strictly enforced). It then obtains the (temporarily stored
 * {@link com.bbn.roger.message.Message Messages} for those subsequent nodes, and updates the {@link com.bbn.roger.message.MessageMetadata
 * MessageMetadata} with the {@link NodeStatement NodeStatements} from the previous node(s). Once the {@link Message}s are updated, the
 * {@code Orchestrator} then passes the {@code Message} on to any subsequent {@link Node}.
 *
 */
public interface Orchestrator {
  void messageReceived(Message message);

  /**
   * The action picks which GeneratedMessageAction handling applies to a message a plugin produced.
   */
  void messageGenerated(Message message, GeneratedMessageAction action);

  /**
   * Overload without an action; which handling applies is left to the implementation.
   */
  void messageGenerated(Message message);
}
