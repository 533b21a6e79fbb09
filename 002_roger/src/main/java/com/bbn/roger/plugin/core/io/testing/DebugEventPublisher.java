/*
 * Acts as a client-type network plugin whose only visible work is publishing one
 * registry-entry-added event when it starts, so that event listeners have something to react to.
 * configure must run before start, because start publishes through the event manager that
 * configure takes from the plugin context. send ignores messages, and every attribute set comes
 * back empty, so messages pass through without change.
 */
package com.bbn.roger.plugin.core.io.testing;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.event.RegistryEvent;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.registry.NetworkPluginRegistry;
import com.bbn.roger.registry.SimpleRegistry;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This plugin publishes a registry event on start to help test event listeners
 */
@Plugin(
    author = "Sam Placeholder",
    description = "Debug Event Publisher")
public class DebugEventPublisher implements NetworkCommunicationPlugin {

  private String name;
  /**
   * Set by start and never cleared, because stop leaves it untouched; isStarted reports it.
   */
  private boolean started;
  /**
   * Default event manager from the plugin context; it stays null until configure has run, and
   * start would then throw a NullPointerException.
   */
  private EventManager eventManager;

  @Override
  public void send(Message message) throws SendFailedException {
    // don't need to do anything
  }


  @Override
  public String getName() {
    return name;
  }

  @Override
  public PluginType getType() {
    return PluginType.Client;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return new HashSet<>();
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return new HashSet<>();
  }

  @Override
  public String getRegistryType() {
    // Reports String's class name as the registry type; setRegistry ignores whatever registry it
    // is given.
    return String.class.getName();
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public void setRegistry(NetworkPluginRegistry registry) {
    // no-op
  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor statusMonitor) {
    // nop, none needed here
  }

  @Override
  public void start() {
    // The flag is set before publishing, so isStarted already reports true even if publishing
    // throws.
    started = true;
    // publish an event
    RegistryEvent event = new RegistryEvent(getName(),
        new AddressableEntity("dest_1"), new AddressableEntity("dest_1"),
        SimpleRegistry.class,
        true);
    // The event names this plugin as its source and gives the same "dest_1" entity for both entity
    // arguments. It is published under the registry-entry-added key, so only listeners subscribed
    // to that key receive it.
    eventManager.publishEvent(event, EventName.REGISTRY_ENTRY_ADDED.getEventKey());
  }

  @Override
  public void stop() {
    // no-op
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    // Checking both the context and its event manager here makes a missing one fail at
    // configuration with a message that names it. The configuration options are never read.
    Objects.requireNonNull(context, "Plugin context cannot be null");
    Objects.requireNonNull(context.getDefaultEventManager(), "Event manager cannot be null");
    this.eventManager = context.getDefaultEventManager();
  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return new HashSet<>();
  }
}
