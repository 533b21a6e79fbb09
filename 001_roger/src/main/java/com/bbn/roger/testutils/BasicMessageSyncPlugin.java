/*
 * Caches messages per destination until a caller asks for them, then hands them out oldest first
 * and forgets them. hold files a message under each of its destinations, so a message with two
 * destinations sits in two lists and is returned once per destination. getNext removes whatever it
 * returns, so each stored entry is delivered at most once. Compound updates of the map and its
 * lists are made inside synchronized(this). Small and high-priority requests are served the same
 * way, and group queries throw.
 */
package com.bbn.roger.testutils;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.disruption_tolerance.MessageSynchronizationPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic synchronizationPlugin implementation.
 **/
public class BasicMessageSyncPlugin implements MessageSynchronizationPlugin {

  // logger
  private static final Logger LOGGER = LoggerFactory
      .getLogger(BasicMessageSyncPlugin.class);
  private static final Set<AttributeDescription> CONFIG_ATTRIBUTES =
      new HashSet<>();
  private static final Set<AttributeDescription> REQ_MSG_ATTRIBUTES =
          new HashSet<>();
  private static final Set<AttributeDescription> EMPTY_SET =
          new HashSet<>();
  /**
   * Maps a destination to its pending messages in arrival order. A key is removed once its list is
   * fully handed out or dropped.
   */
  private final ConcurrentMap<AddressableEntity<?>, List<Message>> storedMessages;

  static {
    REQ_MSG_ATTRIBUTES.add(
      new AttributeDescription("destinations", "message destination(s)", true, List.class,  false));
  }

  /**
   * Default constructor.
   **/
  public BasicMessageSyncPlugin() {
    storedMessages = new ConcurrentHashMap<>();
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIG_ATTRIBUTES;
  }

  @Override
  public void configure(final Map<String, Object> configurationOptions,
      final PluginContext context) throws InsufficientConfigurationException {
	  
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    LOGGER.warn(
      "This plug-in is meant for testing only. It should not be used in a "
      + "ROGER deployment");
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    Set<AddressableEntity<?>> dests = message.getDestinations();
    // Returns false only when the message has no destinations.
    return !(dests.isEmpty());
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return REQ_MSG_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return EMPTY_SET;
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] {PluginGoal.MESSAGE_SYNC};
  }

  @Override
  public void hold(Message message) {
    synchronized (this) {
      // should check for destinations in metadata?
      Set<AddressableEntity<?>> dests = message.getDestinations();
      for (AddressableEntity<?> dest : dests) {
        List<Message> thisDestList = storedMessages.get(dest);
        // The first message for a destination creates its list. The check and the put run under
        // the lock, so two concurrent holds cannot create competing lists.
        if (thisDestList == null) {
          thisDestList = new ArrayList<>();
          storedMessages.put(dest, thisDestList);
        }
        thisDestList.add(message);
      }
      LOGGER.debug("Stored message. Current cache size: " + storedMessages.size());
    }
  }

  private List<Message> getNext(AddressableEntity<?> dest, int numMessages) {
    synchronized (this) {
      // A destination with nothing stored yields a fresh empty list.
      List<Message> messages = storedMessages.getOrDefault(dest, new ArrayList<>());
      // When the request covers the whole list, the stored list itself is removed and returned.
      // For example, with three stored and five requested, all three come back and the key is
      // dropped.
      if (messages.size() <= numMessages) {
        storedMessages.remove(dest);
        return messages;
      }
      // Otherwise numMessages are taken from the front and the rest stay stored. For example, with
      // five stored and two requested, the first two come back and three remain. A zero or
      // negative count returns an empty list when messages are stored.
      List<Message> messagesToReturn = new ArrayList<>();
      for (int i = 0; i < numMessages; i++) {
        // take from the head; the list shrinks with each removal
        messagesToReturn.add(messages.remove(0));
      }
      return messagesToReturn;
    }
  }

  @Override
  public List<Message> getSmallMessagesForDest(
          AddressableEntity<?> destination, int numberMessages) {
    return getNext(destination, numberMessages);
  }

  @Override
  public List<Message> getHighPriorityMessagesForDest(
          AddressableEntity<?> destination, int numberMessages) {
    return getNext(destination, numberMessages);
  }

  @Override
  public void dropMessagesForDestination(AddressableEntity<?> dest) {
    // Discards the whole pending list for dest in one map removal. An unknown destination changes
    // nothing.
    storedMessages.remove(dest);
  }

  @Override
  public List<Message> getMessagesForGroups(Set<Group<?>> dests) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // Builds a new map on each call, mapping the base Payload type to itself.
    Map<Class<? extends Payload>, Class<? extends Payload>> map =
            new HashMap<>();
    map.put(Payload.class, Payload.class);
    return map;
  }
}
