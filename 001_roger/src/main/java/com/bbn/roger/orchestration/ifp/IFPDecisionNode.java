package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.message.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public interface IFPDecisionNode {

    /**
     * The identifier for the node, unique among all other nodes within a
     * single IFP.
     *
     * @return A non-null {@link UUID}
     */
    UUID getID();

    /**
     * Check if we have enough information about the input message to go to the
     * next branch.
     *
     * @param msg
     * @return true if the {@code msg} has the needed metadata, or false otherwise
     * @see Function#shouldEvaluate(Message)
     */
    boolean canDetermineAction(final Message msg);

    /**
     * Find the corresponding branch for the given message. Determines the branch
     * by evaluating metadata stored within the {@code msg} argument.
     *
     * @param msg
     * @return the determined {@code BranchAction} if any, or the default branch
     *         action otherwise
     */
    BranchAction getBranchAction(final Message msg);

    /**
     * @return all branch actions of this node; may be null
     */
    Collection<BranchAction> getAllBranchActions();

    /**
     * Get the set of child ids for this node.
     *
     * @return The child ids
     */
    default Set<UUID> getAllChildrenIds() {
        // Perform BFS starting from this node while abstaining from adding to
        // result recursive edges, i.e. self-reference edges or edges to
        // previously visited nodes.
        final Set<UUID> childrenIds = new HashSet<>();
        // Breadth-first walk. Nodes are tracked by id, so cycles stop, and the start node is never
        // reported even when it is reachable again.
        final Queue<IFPDecisionNode> nodesToVisit = new LinkedList<>();
        nodesToVisit.add(this);
        while (!nodesToVisit.isEmpty()) {
            final IFPDecisionNode node = nodesToVisit.poll();
            final Collection<BranchAction> nodeBranchActions = node.getAllBranchActions();
            // A null collection or null branch actions are skipped, and so are null next nodes,
            // checked below. The result is a HashSet with no defined order.
            final Set<IFPDecisionNode> children = null == nodeBranchActions
                    ? Collections.emptySet()
                    : nodeBranchActions.stream().filter(branchAction -> null != branchAction)
                            .map(branchAction -> branchAction.getNextNode()).collect(Collectors.toSet());
            // Add result and queue up respective nodes
            children.forEach(childNode -> {
                if (null != childNode && !childrenIds.contains(childNode.getID())
                        && !childNode.getID().equals(this.getID())) {
                    childrenIds.add(childNode.getID());
                    nodesToVisit.add(childNode);
                }
            });
        }
        return childrenIds;
    }
}
