package com.bbn.roger.plugin;

import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Links node names from the network configuration to UUIDs and tells whether a UUID is a known
 * node.
 */
public interface IFPManager {

  /**
   * Returns a UUID representation of an initially named node (as given in the network configuration file).
   *
   * @param nodeName The human-readable name of the node to get the UUID for
   * @return the UUID associated with the given node name
   */
  UUID getUUIDFromNamedNode(String nodeName);

  /**
   * Determines if the given UUID corresponds to a valid node in the network
   *
   * @param namedNodeId The nodeId to check
   * @return true if this plugin is aware of that node ID, else false
   */
  boolean isValidNodeID(UUID namedNodeId);

  /** The ids of every node reachable from the given node. */
  Set<UUID> getAllChildrenIds(UUID startNodeUuid);

  /** Adds a node, given as an IFP node element, and returns its id. */
  UUID addNode(Element ifpNode);

  /** Removes the node with the given id and returns that id. */
  UUID removeNode(UUID uuid);

}
