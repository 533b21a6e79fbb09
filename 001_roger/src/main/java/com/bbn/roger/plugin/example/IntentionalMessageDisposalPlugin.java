/*
 * Disposes of messages by doing nothing at all. Every dispose method has an empty body, so
 * filtered, unbranched, failed and intentionally dropped messages vanish without a log line,
 * counter or file entry. The plugin accepts any message, reads no configuration, declares no
 * attributes and has message disposal as its only goal.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.MessageDisposalPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An implementation of Disposal Plugin, used to intentionally dispose of messages without
 * recording anything about them.
 */
@Plugin(description = "Disposes messages silently (intentionally), without recording any information"
  + " about messages that are disposed.")
public class IntentionalMessageDisposalPlugin implements MessageDisposalPlugin {

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
  private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
  private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();

  /**
   * The options and context are ignored, so any map, including an empty one, is accepted without
   * error.
   */
  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext ctx)
      throws InsufficientConfigurationException {
    // Do nothing
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // Do nothing
  }

  @Override
  public boolean isApplicableTo(Message msg) throws MalformedMetadataException {
    // Claims every message and reads no metadata, so it never actually throws the declared
    // exception.
    return true;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return RUNTIME_INPUT_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return RUNTIME_OUTPUT_ATTRIBUTES;
  }

  @Override
  public PluginGoal[] getGoals() {
    // A new array is built on each call, so a caller that changes it affects no one else.
    return new PluginGoal[] { PluginGoal.MESSAGE_DISPOSAL };
  }

  @Override
  public void disposeFiltered(Message msg, FilterPlugin failedFilter) {
    // Nothing
  }

  @Override
  public void disposeNoBranch(Message msg, UUID choiceNodeUUID) {
    // Nothing
  }

  @Override
  public void disposeException(Message msg, Exception exception) {
    // Nothing
  }

  @Override
  public void disposeIntentional(Message msg) {
    // Nothing
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // Builds a fresh map on each call with one entry, the base Payload class mapped to null. The
    // other disposal plugins use the same shape, while LoggingPlugin maps Payload to itself.
    Map<Class<? extends Payload>, Class<? extends Payload>> map =
        new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
    map.put(Payload.class, null);
    return map;
  }
}
