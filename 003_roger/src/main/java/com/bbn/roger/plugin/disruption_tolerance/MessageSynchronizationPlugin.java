package com.bbn.roger.plugin.disruption_tolerance;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.MessageProcessingPlugin;
import com.bbn.roger.plugin.PluginGoal;

import java.util.List;
import java.util.Set;

/**
 * An interface for {@link com.bbn.roger.plugin.Plugin}s that need metadata about message staleness
 */
public interface MessageSynchronizationPlugin extends MessageProcessingPlugin {

  /**
   * Gets a list of small messages which need to be sent to an endpoint
   * @param smallAddressableEntity the particular endpoint
   * @param currIndex the index to start from in the end set
   * @return a snapshot of the set between 0 and currIndex
   */
  List<Message> getSmallMessagesForDest(AddressableEntity<?> smallAddressableEntity, int currIndex);

  /**
   * Gets a list of high priority messages which need to be sent to an endpoint
   * @param importantAddressableEntity the particular endpoint
   * @param currIndex the index to start from in the end set
   * @return a snapshot of the set between 0 and currIndex
   */
  List<Message> getHighPriorityMessagesForDest(AddressableEntity<?> importantAddressableEntity, int currIndex);

  /**
   * Gets a set of all the messages for a given group of groups
   * @param groups the groups to search for
   * @return a list of all the distinct messages
   */
  List<Message> getMessagesForGroups(Set<Group<?>> groups);


  /**
   * Adds a message to the list of things that need to be messaged to an endpoint
   * @param message the message to find a destination for
   */
  void hold(Message message);

  /**
   * Removes a destination from the map
   * @param destination the endpoint to remove
   */
  void dropMessagesForDestination(AddressableEntity<?> destination);

  /**
   * Every sync plugin reports MESSAGE_SYNC unless it overrides this. A new array is built on each
   * call, so a caller that edits the result cannot change what later callers see. Implementations
   * adding goals should keep MESSAGE_SYNC in the array if they still want the sync role.
   */
  @Override default PluginGoal[] getGoals() {
    return new PluginGoal[] { PluginGoal.MESSAGE_SYNC };
  }
}
