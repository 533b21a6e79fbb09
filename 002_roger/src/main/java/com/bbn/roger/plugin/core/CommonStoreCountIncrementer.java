/*
 * Counts messages in the common store under a key path built from configuration, optionally
 * extended per message by one metadata value. configure reads the base key and the optional
 * metadata name and takes the common store from the plugin context, so it must run before
 * handleMessage. Each handled message bumps one counter through an atomic update, which starts an
 * absent counter at 1. The base key is also reported as this instance's generated attribute.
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
import com.bbn.roger.storage.CommonStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Plugin(
    author = "Jordan Vale",
    description =
        "Plugin that increments a value in the common store. "
            + "Configuration: 'key' (String), the metadata key to store the value in the "
            + "common store")
public class CommonStoreCountIncrementer implements BasePlugin {

  public static final String KEY = "key";
  public static final String METADATA_KEY = "metadataKey";

  // Update these lists as the configured options change
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
  private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
  /**
   * Held per instance, so each configured instance reports only its own key.
   */
  private final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();

  /**
   * Base key, which is always the first element of the store path.
   */
  private String key;
  private CommonStore commonStore;
  /**
   * Name of the message metadata whose value becomes the second path element; null means every
   * message counts under the base key alone.
   */
  private String metadata;

  static {
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(
            KEY, "metaData key that will be added to the message", true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(
            METADATA_KEY,
            "metaData key that will be added to the message",
            false,
            String.class,
            false));
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    // Taken before the try block, so a failure here is not turned into
    // InsufficientConfigurationException.
    this.commonStore = context.getCommonStore();
    try {
      // A non-String value raises ClassCastException, which is rethrown below as
      // InsufficientConfigurationException with the cause attached.
      this.key = (String) configurationOptions.get(KEY);
      if (configurationOptions.containsKey(METADATA_KEY)) {
        this.metadata = (String) configurationOptions.get(METADATA_KEY);
      } else {
        this.metadata = null;
      }
    } catch (ClassCastException | NullPointerException e) {
      throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
    }

    // Adds to this instance's own set, so each configure call adds an entry for the key read in
    // that call.
    RUNTIME_OUTPUT_ATTRIBUTES.add(
        new AttributeDescription(
            this.key, "dynamic key that will be added to the message", true, String.class, false));
  }

  @Override
  public void initialize() throws RogerInstantiationException {}

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // Always true, so every message reaching this plugin is counted, or skipped in handleMessage
    // when its metadata is absent.
    return true;
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] {PluginGoal.ADD_METADATA};
  }

  @Override
  public void handleMessage(Message message) throws AbstractPluginException {
    // Default path is just the base key, e.g. key "hits" counts every message under ["hits"].
    String[] customKey = new String[] {this.key};
    if (this.metadata != null) {
      Object metadataValue = message.getMetadata(this.metadata);
      // A message without the configured metadata is left uncounted.
      if (metadataValue == null) {
        return;
      }
      // Per-value counters: with key "hits", metadataKey "src" and metadata src=7, the path is
      // ["hits", "7"]. The first such message stores 1 and the second makes it 2, while src=8 is
      // counted separately.
      customKey =
          new String[] {
            this.key,
            metadataValue
                .toString()
          };
    }

    // The first message for a key stores 1 and later ones increment it, all in one atomic update.
    // The stored value must be an Integer for the cast in the update to succeed.
    commonStore.atomicUpdate(i -> i == null ? 1 : ((Integer) i + 1), customKey);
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
    // Single entry mapping the Payload type to itself; a new map is built on every call.
    map.put(Payload.class, Payload.class);
    return map;
  }
}
