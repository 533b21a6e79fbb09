/*
 * Clears every destination from each message it handles, so messages leave this plugin with no
 * destinations at all. It needs no configuration, reads and writes no message attributes, and
 * configure and initialize do nothing. isApplicableTo accepts every message, and the payload map
 * sends the base Payload class to itself.
 */
package com.bbn.roger.plugin.core.routing;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.routing.RoutingFailedException;
import com.bbn.roger.plugin.routing.RoutingPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin removes all destinations from the message.
 */
@Plugin(
    description = "Removes all destinations from messages.",
    author = "Jordan Sample"
)
public class RemoveAllDestsRoutingPlugin implements RoutingPlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(RemoveAllDestsRoutingPlugin.class);

  // Plugin specific constants
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();
  private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();
  /**
   * Filled once by the static block below and shared by every instance; getPayloadMap returns this
   * same map object.
   */
  private static final Map<Class<? extends Payload>, Class<? extends Payload>> PAYLOAD_MAP = new HashMap<>();
  static {
    PAYLOAD_MAP.put(Payload.class, Payload.class);
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    // no op
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // no op
  }

  /**
   * Removes all message destinations.
   *
   * @param message The message to modify
   */
  @Override
  public void handleMessage(Message message) throws RoutingFailedException {
    // Because isApplicableTo always returns true, every message reaching this plugin loses the
    // destinations that earlier routing steps added.
    message.clearDestinations();
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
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
    // Declares only ROUTING, not ADD_METADATA; a new array is created on each call.
    return new PluginGoal[]{ PluginGoal.ROUTING };
  }

  // ************** End methods that are part of the Plugin interface
  // ************************************

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    return PAYLOAD_MAP;
  }
}
