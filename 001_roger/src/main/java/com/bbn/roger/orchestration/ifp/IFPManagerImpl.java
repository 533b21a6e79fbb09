/*
 * Gives plugins access to one information flow policy, passing calls on to it and reporting absent
 * nodes as null or false.
 */
package com.bbn.roger.orchestration.ifp;

import com.bbn.roger.plugin.IFPManager;

import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;

public class IFPManagerImpl implements IFPManager {

    private final InformationFlowPolicy ifp;

    public IFPManagerImpl(final InformationFlowPolicy ifp) {
        this.ifp = ifp;
    }

    @Override
    public UUID getUUIDFromNamedNode(final String name) {
        return ifp.getUUIDFromNamedNode(name);
    }

    @Override
    public boolean isValidNodeID(final UUID uuid) {
        if (uuid == null) {
            return false;
        }
        return ifp.getNodeMap().containsKey(uuid);
    }

    @Override
    public Set<UUID> getAllChildrenIds(final UUID startNodeUuid) {
        final IFPDecisionNode startNode = ifp.getNodeByUUID(startNodeUuid);
        // An unknown id gives null, not an empty set; otherwise the breadth-first walk returns
        // every reachable child id except the start node's own.
        if (null == startNode) {
            return null;
        }
        return startNode.getAllChildrenIds();
    }

    @Override
    public UUID addNode(final Element ifpNode) {
        return ifp.addNode(ifpNode);
    }

    @Override
    public UUID removeNode(final UUID uuid) {
        final IFPDecisionNode removedNode = ifp.removeNode(uuid);
        // The result is null when the policy removed nothing for this id.
        return removedNode == null ? null : removedNode.getID();
    }

}
