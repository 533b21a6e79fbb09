/*
 * Broadcasts each message to every destination that a named network plugin has registered, leaving
 * out the message's own sender. configure stores the plugin name and the default event manager,
 * and initialize then registers two listeners on that manager, so configure has to run first. The
 * registry listener adds destinations from matching registration events, and the connectivity-lost
 * listener removes the entity carried by the event. handleMessage reads this shared set on message
 * threads while the listeners change it as events arrive.
 */
package com.bbn.roger.plugin.core.routing;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.event.RegistryEvent;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.routing.RoutingFailedException;
import com.bbn.roger.plugin.routing.RoutingPlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin routes messages to every destination that the configured network plugin has
 * registered for in the registry, except the sender of the message.
 */
@Plugin(description = "Adds all destinations that 'network plugin' registers for, except the sender of the "
    + "message", author = "Jordan Sample")
public class PluginSpecificBroadcastRoutingPlugin implements RoutingPlugin {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(PluginSpecificBroadcastRoutingPlugin.class);

  // Plugin specific constants
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  /**
   * Grows the destination set from registry events; a matching event that reports an
   * unregistration changes nothing, so entries leave the set only through DestsRemover.
   */
  private class DestsAdder implements EventListener {

    @Override
    public void eventReceived(String[] topics, Object event) {
      LOGGER.debug("Event received for topic {}. Event: {}", Arrays.toString(topics), event);
      // isAssignableFrom also accepts subclasses of RegistryEvent, so the cast below holds for
      // them as well.
      if (RegistryEvent.class.isAssignableFrom(event.getClass())) {
        LOGGER.debug("Event received: {}, {}, {}", Arrays.toString(topics), event, ((RegistryEvent) event).getSendableDestination());
        RegistryEvent registryEvent = (RegistryEvent) event;
        // Calling equals on the configured name makes the match exact and case-sensitive; events
        // from any other plugin fall to the else branch and are only logged.
        if(networkPluginName.equals(registryEvent.getPluginName())) {
          AddressableEntity dest = registryEvent.getSendableDestination();
          if(registryEvent.isRegisterd()) {
            LOGGER.debug("Adding destination to destination set: {}", dest);
            destinations.add(dest);
            LOGGER.trace("Destination set: {}", destinations);
          }
        } else {
          if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Ignoring event for plugin named {}. Looking for events with plugin named {}",
                registryEvent.getPluginName(), networkPluginName);
          }
        }
      } else if (RegistryEvent.class.isAssignableFrom(event.getClass())) {
        RegistryEvent registryEvent = (RegistryEvent) event;
        if (networkPluginName.equals(registryEvent.getPluginName())) {
          if(registryEvent.isRegisterd()) {
            AddressableEntity dest = registryEvent.getSendableDestination();
            LOGGER.debug("Adding destination to destination set: {}", dest);
            destinations.add(dest);
            LOGGER.trace("Destination set: {}", destinations);
          }
        }
      } else {
        // Any event object that is not a RegistryEvent leaves the destination set untouched and is
        // logged as an error.
        LOGGER.error("Don't know how to handle event of class: {}, event: {}", event.getClass(), event);
      }
    }
  }

  /**
   * Shrinks the destination set when a destination's connectivity is lost permanently.
   */
  private class DestsRemover implements EventListener {
    @Override
    public void eventReceived(String[] topic, Object event) {
      LOGGER.debug("Event received: {}, {}, {}", Arrays.toString(topic), event, event);
      // The event object itself is taken as the entity to remove, so removal happens only when it
      // is equal, by equals and hashCode, to an entity added from a registry event.
      AddressableEntity destToRemove = (AddressableEntity) event;
      if(destinations.remove(destToRemove)) {
        LOGGER.debug("Removed destination {} from destinations.", destToRemove);
      }
    }
  }

  /**
   * Configuration key whose value names the network plugin; DestsAdder compares that value against
   * RegistryEvent.getPluginName().
   */
  public static final String PLUGIN_ATTR_NAME = "network plugin name";

  static {
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(
          PLUGIN_ATTR_NAME,
          "The name of the network plugin. This plugin will add all destinations that the 'network plugin' "
          + "registers for in the registry, minus the sender of the message. A lot of network plugins use their "
          + "classnames",
          true,
          String.class,
          false
        )
    );
  }

  private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();
  private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();
  /**
   * A concurrent set lets listener updates overlap with iteration in handleMessage without
   * ConcurrentModificationException. Entities that are equal collapse into one.
   */
  private Set<AddressableEntity<?>> destinations = ConcurrentHashMap.newKeySet();
  /**
   * Set in configure and read by DestsAdder on each registry event.
   */
  private String networkPluginName;
  private EventManager eventManager;

  // ******* Methods that are part of the Plugin interface
  // *******************************************************

  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    // Both fields must be set here before initialize runs, since initialize registers listeners on
    // eventManager and those listeners compare against networkPluginName.
    networkPluginName = (String) configurationOptions.get(PLUGIN_ATTR_NAME);
    eventManager = context.getDefaultEventManager();
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // The two listeners are keyed on different events: registry events only add destinations, and
    // permanent connectivity loss only removes them.
    eventManager.registerListener(new DestsAdder(), EventName.REGISTRY.getEventKey());
    eventManager.registerListener(new DestsRemover(), EventName.CONNECTIVITY_LOST_PERMANENTLY.getEventKey());
  }


  /**
   * Adds every destination registered by the network plugin, except the sender of the message.
   *
   * @param message The message to modify
   */
  @Override
  public void handleMessage(Message message) throws RoutingFailedException {
    if(LOGGER.isTraceEnabled()) {
      LOGGER.trace("Destination set: {}", destinations);
    }
    // With no registered destinations the message is left unchanged, and this error is logged
    // again for every such message.
    if(destinations.isEmpty()) {
      LOGGER.error("Plugin {} has not registered for any destinations! Not adding any destinations to message.",
          networkPluginName);
      return;
    }

    Set<AddressableEntity<?>> filteredDests;
    RogerConnection source = message.getSource();
    // Without a known sender nothing can be excluded, so every destination is added; in this
    // branch the shared set itself is handed to addAllDestinations.
    if(source == null  || source.getPeerId() == null) {
      LOGGER.warn("Source or peer source is null. source={}", source);
      filteredDests = destinations;
    } else {
      final AddressableEntity<?> peerSource = source.getPeerId();
      // Collects into a new set and leaves the shared set untouched; for destinations {A, B, C}
      // and a sender equal to B, the message gets {A, C}.
      filteredDests = destinations.stream()
          .filter(dest -> !dest.equals(peerSource))
          .collect(Collectors.toSet());
      if(LOGGER.isTraceEnabled()) {
        LOGGER.trace("Destinations with source filtered out: {}", filteredDests);
      }
    }

    message.addAllDestinations(filteredDests);
    // Debug alone logs only the count; trace logs the count and then each destination on its own
    // tab-indented line.
    if(LOGGER.isDebugEnabled() && !LOGGER.isTraceEnabled()) {
      LOGGER.debug("Added {} destinations to message", filteredDests.size());
    } else if(LOGGER.isTraceEnabled()) {
      // log the full list of added destinations
      StringBuilder sb = new StringBuilder();
      sb.append("Added ").append(filteredDests.size()).append(" destinations to message:\n");
      for(AddressableEntity<?> dest : filteredDests) {
        sb.append('\t').append(dest).append('\n');
      }
      LOGGER.trace(sb.toString());
    }
  }

  @Override
  public boolean isApplicableTo(Message message) {
    // this plugin mutates all messages
    return true;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return ATTRIBUTES_READ_FROM_MESSAGE;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return ATTRIBUTES_WRITTEN_TO_MESSAGE;
  }

  @Override
  public PluginGoal[] getGoals() {
    // this plugin adds metadata as well as routing
    return new PluginGoal[]{ PluginGoal.ADD_METADATA, PluginGoal.ROUTING };
  }
  /**
   * Maps the base Payload class to itself, in a new map built on each call.
   */
  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // this plugin mutates all messages
    Map<Class<? extends Payload>, Class<? extends Payload>> m = new HashMap<>();
    m.put(Payload.class, Payload.class);
    return m;
  }

  // ************** End methods that are part of the Plugin interface
  // ************************************

}
