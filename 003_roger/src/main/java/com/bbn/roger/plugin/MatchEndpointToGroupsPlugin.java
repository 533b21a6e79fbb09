package com.bbn.roger.plugin;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;

import java.util.Set;

/**
 * Extends Plugin directly, not MessageProcessingPlugin, so it declares no goals or payload map.
 */
public interface MatchEndpointToGroupsPlugin extends Plugin {

  /**
   * Getter for super-groups of the given entity.
   *
   * @param entity to query with.
   * @return Set of super-groups that the entity is a part of.
   */
  Set<Group<?>> getGroups(AddressableEntity<?> entity);
}
