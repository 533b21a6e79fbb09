package com.bbn.roger.plugin;

import java.util.UUID;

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

}
