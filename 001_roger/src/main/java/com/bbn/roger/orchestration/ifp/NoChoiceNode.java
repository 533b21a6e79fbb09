package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.message.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * {@link IFPDecisionNode} used to direct message flow in an IFP when there is no choice between
 * branches.
 */
public class NoChoiceNode implements IFPDecisionNode {
  private final UUID identifier;
  private final BranchAction branch;
  private final String name;
  private final boolean delay;

  /**
   * Constructor
   *
   * @param uuid UUID
   * @param name name of node
   * @param action {@link BranchAction}
   * @param delayExpressionEvaluation if true, the action cannot be determined when the message
   *     first reaches this node
   */
  public NoChoiceNode(UUID uuid, String name, BranchAction action, boolean delayExpressionEvaluation) {
    identifier = uuid;
    branch = action;
    this.name = name;
    delay = delayExpressionEvaluation;
  }

  /**
   * When delay is set this always returns false, whatever the message; the message is not read.
   */
  @Override
  public boolean canDetermineAction(Message message) {
    return !delay;
  }

  @Override
  public BranchAction getBranchAction(Message message) {
    // Always the same branch, whatever the message.
    return branch;
  }

  @Override
  public String toString() {
    // name is null for nodes without an id, so the UUID identifies them instead.
    if (name == null) {
      return getClass().getSimpleName() + ": " + identifier.toString();
    } else {
      return getClass().getSimpleName() + ": " + name;
    }
  }

  /** @return The {@link UUID} of this {@link NoChoiceNode} */
  @Override
  public UUID getID() {
    return identifier;
  }

  @Override
  public Collection<BranchAction> getAllBranchActions() {
    // Immutable and always holds exactly one element.
    return Collections.singletonList(branch);
  }
}
