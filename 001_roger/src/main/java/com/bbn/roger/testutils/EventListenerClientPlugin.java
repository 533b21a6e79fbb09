/*
 * Simulates a client network plugin whose connectivity is switched by events. While connected,
 * send reports success to the message status monitor; otherwise it reports failure. configure must
 * run before start, because start registers for this plugin's own topic on the event manager from
 * configure. start also registers the plugin under destination 1 in the registry supplied by
 * setRegistry. A Boolean event on that topic sets the connected flag, and a failed send also
 * unregisters the plugin from that destination. setMessageStatusMonitor must be called before
 * send.
 */
package com.bbn.roger.testutils;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic snc implementation.
 *
 */

public class EventListenerClientPlugin implements EventListener, NetworkCommunicationPlugin {
  private boolean started = false;
  /**
   * Starts true, so sends succeed until an event reports false.
   */
  private boolean connected = true;
  private EventManager eventManager;
  private NetworkPluginRegistry registry;
  private MessageStatusMonitor messageStatusMonitor;

  /**
   * Registry key under which start registers this plugin and a failed send unregisters it.
   * getRegistryType names Integer to match its type.
   */
  private static final Integer MY_DESTINATION = 1;
  /**
   * Topic registered in start. getEventName hands out a copy rather than this array.
   */
  private static final String[] MY_EVENT_NAME = new String[] {"test",
    "EventListenerClientPlugin"};
  // logger
  private static final Logger LOGGER =
      LoggerFactory.getLogger(EventListenerClientPlugin.class);
  private static final Set<AttributeDescription> EMPTY_SET =
      new HashSet<>();

  private String name;

  @Override
  public void start() {
    eventManager.registerListener(this, MY_EVENT_NAME);
    registry.register(this, MY_DESTINATION);
    started = true;
  }

  @Override
  public void stop() {
    started = false;
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void configure(final Map<String, Object> configurationOptions, final PluginContext context)
          throws InsufficientConfigurationException {
    eventManager = context.getDefaultEventManager();
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    LOGGER.warn("This plug-in is meant for testing only. It should not be used in a ROGER deployment");
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return EMPTY_SET;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return EMPTY_SET;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return EMPTY_SET;
  }

  @Override
  public String getRegistryType() {
    return Integer.class.getName();
  }

  @Override
  public void setRegistry(NetworkPluginRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void send(Message message) throws SendFailedException {
    LOGGER.debug("Send message called. Currently connected={}, message={}",  connected, message);
    if (connected) {
      messageStatusMonitor.sendMessageSucceeded(message, getType(), getName());
    } else {
      // On the failure path, the plugin is dropped from the registry for its destination before
      // the failure is reported.
      registry.unregister(this, MY_DESTINATION);
      messageStatusMonitor.sendMessageFailed(message, getType(), getName());
    }
  }

  public static String[] getEventName() {
    // Returns a copy, so the shared static array stays unchanged.
    return Arrays.copyOf(MY_EVENT_NAME, MY_EVENT_NAME.length);
  }

  public static Integer getDestination() {
    return MY_DESTINATION;
  }

  @Override
  public void eventReceived(String[] topic, Object event) {
    // The event object must be a Boolean. True marks the plugin connected; false makes the next
    // send fail.
    Boolean eventBool = (Boolean) event;
    connected = eventBool;
    LOGGER.debug("is connected");
  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
    messageStatusMonitor = monitor;
    LOGGER.debug("Set message status monitor");
  }

  @Override
  public PluginType getType() {
    return PluginType.Client;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }
}
