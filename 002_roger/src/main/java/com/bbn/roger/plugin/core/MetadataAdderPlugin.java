/*
 * Stamps every message with one fixed metadata entry whose key and value come from configuration.
 * configure reads both strings and records the key as this instance's generated attribute.
 * handleMessage, which applies to every message, then writes the pair onto the message. configure
 * must run first, because handleMessage uses the stored key and value.
 */
package com.bbn.roger.plugin.core;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
  description =
      "Plugin that adds metadata. "
          + "Configuration: 'key' (String), the metadata key to add the metadata under; "
          + "'value' (String), the metadata value to add to the message."
)
public class MetadataAdderPlugin implements BasePlugin {

  public static final String KEY = "key";
  public static final String VALUE = "value";

  // Update these lists as the configured options change
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
  /**
   * Empty, since no message attributes are needed as input.
   */
  private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
  /**
   * Held per instance, so each configured instance reports only its own key.
   */
  private final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();

  private static final Logger LOGGER = LoggerFactory.getLogger(MetadataAdderPlugin.class);

  private String key;
  /**
   * Metadata value written unchanged onto every message.
   */
  private String value;

  static {
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(
            KEY, "metaData key that will be added to the message", true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(
            VALUE, "metaData value that will be added to the message", true, String.class, false));
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    try {
      // A non-String value raises ClassCastException, which is rethrown as
      // InsufficientConfigurationException with the cause attached.
      this.key = (String) configurationOptions.get(KEY);
      this.value = (String) configurationOptions.get(VALUE);
    } catch (ClassCastException | NullPointerException e) {
      throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
    }

    // Each configure call adds an entry for its key to this instance's set, which
    // getGeneratedMessageAttributes returns.
    RUNTIME_OUTPUT_ATTRIBUTES.add(
        new AttributeDescription(
            this.key, "dynamic key that will be added to the message", true, String.class, false));
  }

  @Override
  public void initialize() throws RogerInstantiationException {}

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // Always true, so every message gets the entry.
    return true;
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] {PluginGoal.ADD_METADATA};
  }

  @Override
  public void handleMessage(Message message) throws AbstractPluginException {
    // Writes the configured pair, e.g. key "origin" and value "east" set metadata origin=east on
    // each message.
    message.setMetadataValue(this.key, this.value);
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
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    // Single entry mapping Payload to itself, because handleMessage changes only metadata.
    map.put(Payload.class, Payload.class);
    return map;
  }
}
