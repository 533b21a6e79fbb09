package com.bbn.roger.synchronization;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.message.Message;

import java.util.List;
import java.util.Set;

/**
 * Both list methods return at most limit messages in a List. getMessagesForGroups returns a Set,
 * so messages equal by Message.equals collapse into one.
 */
public interface SynchronizationServiceProxy {
  /**
   * Gets a list of messages that are not too big for the destination. A message might be
   * considered too big if, for example, it would cause the destination to not answer a query due
   * to the message being too large.
   * 
   * @param dest Destination this message will ultimately be bound for.
   * @param limit Number of messages to get.
   * @return A list of Messages for the destination
   */
  List<Message> getSmallMessagesForDest(AddressableEntity<?> dest, int limit);

  /**
   * Gets a list of messages that are of very high priority for the destination.
   * 
   * @param dest A destination to which these messages will be bound
   * @param limit Number of messages to get
   * @return A list of high priority messages bound towards the destination
   */
  List<Message> getHighPriorityMessagesForDest (AddressableEntity<?> dest, int limit);

  /**
   * Gets the messages that can not ultimately be shown to a certain group, but are of interest to that group.
   *
   * @param groups the groups to get messages for
   * @return the messages of interest to the given groups
   */
  Set<Message> getMessagesForGroups (Set<Group<?>> groups);
}
