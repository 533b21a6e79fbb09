/*
 * Writes one fixed Integer into each message's metadata under one fixed key, both read from the
 * plugin's configuration. configure must run before handleMessage: it fills the key and value
 * fields that handleMessage copies onto every message, and it adds the per-instance generated
 * attribute named after the key. The static configuration set describes the two required settings.
 * The required-input set stays empty, so nothing is needed from incoming messages, and the payload
 * map passes any payload through as its own type.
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

@Plugin(description = "Plugin that adds metadata. " +
"Configuration: " +
"'" + MetadataAdderPluginInteger.KEY + "' (String), the metadata key to add the metadata under; " +
"'" + MetadataAdderPluginInteger.VALUE + "' (integer), the metadata value to add to the message.")
public class MetadataAdderPluginInteger implements BasePlugin {
    public static final String KEY = "key";
    public static final String VALUE = "value";

    /**
     * Static, so every instance shares these two sets; the static block fills the configuration
     * set once and nothing adds to either afterwards.
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
    /**
     * Not static, unlike the two sets above, because its entry depends on the key each instance is
     * configured with.
     */
    private final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(MetadataAdderPluginInteger.class);
    static {
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            "key", "metaData key that will be added to the message", true, String.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            "value", "metaData value that will be added to the message", true, Integer.class, false));
    }

    private String key;
    private Integer value;

    @Override
    public void configure(Map<String, Object> map, PluginContext pluginContext) throws InsufficientConfigurationException {
        try {
            key = (String) map.get(KEY);
            // A map value of another type, such as the String "5", fails this cast with
            // ClassCastException, and a null map fails with NullPointerException; both surface as
            // InsufficientConfigurationException.
            value = (Integer) map.get(VALUE);
        } catch(ClassCastException|NullPointerException e) {
            throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
        }
        // The generated attribute is named after the configured key, so it can only be added once
        // configure has read the key. This set belongs to this instance only.
        RUNTIME_OUTPUT_ATTRIBUTES.add(new AttributeDescription(
            key, "dynamic key that will be added to the message", true, Integer.class, false));
    }

    @Override
    public void initialize() throws RogerInstantiationException {

    }

    /**
     * Every message qualifies, so handleMessage runs for all of them.
     */
    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        return true;
    }

    @Override
    public PluginGoal[] getGoals() {
        return new PluginGoal[] {PluginGoal.ADD_METADATA};
    }

    @Override
    public void handleMessage(Message message) throws AbstractPluginException {
        // Writes the same configured key and value on every call.
        message.setMetadataValue(key, value);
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
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
        // Maps the base Payload type to itself, since the plugin leaves payloads unchanged; a new
        // map is built on each call.
        map.put(Payload.class, Payload.class);
        return map;
    }
}
