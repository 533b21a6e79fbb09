/*
 * Writes one fixed String array into each message's metadata under one fixed key; the array comes
 * from splitting a comma-separated configuration string. configure must run before handleMessage,
 * which reuses the key and array stored there. configure also records the generated attribute,
 * typed String[], under the configured key. Configuration entries live in a static set shared by
 * all instances, no message inputs are required, and payloads pass through as their own type.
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
"'" + MetadataAdderPluginList.KEY + "' (String), the metadata key to add the metadata under; " +
"'" + MetadataAdderPluginList.VALUE + "' (List<String> comma seperated values), the metadata value to add to the message.")
public class MetadataAdderPluginList implements BasePlugin{
    public static final String KEY = "key";
    public static final String VALUE = "value";

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
    private final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(MetadataAdderPlugin.class);
    static {
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            "key", "metaData key that will be added to the message", true, String.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            "value", "metaData value that will be added to the message", true, String.class, false));

    }

    private String key;
    /**
     * Holds the pieces of the configured string in their original order.
     */
    private String[] value;

    @Override
    public void configure(Map<String, Object> map, PluginContext pluginContext) throws InsufficientConfigurationException {
        try {
            key = (String) map.get(KEY);
            // String.split keeps surrounding spaces and drops trailing empty pieces, so "a, b,,"
            // becomes {"a", " b"} and "abc" with no comma becomes {"abc"}. A missing value makes
            // the split throw NullPointerException, which is caught below.
            value = ((String) map.get(VALUE)).split(",");
        } catch(ClassCastException|NullPointerException e) {
            throw new InsufficientConfigurationException("Failed to Configure plugin due to exception", e);
        }
        RUNTIME_OUTPUT_ATTRIBUTES.add(new AttributeDescription(
            key, "dynamic key that will be added to the message", true, String[].class, false));
    }

    @Override
    public void initialize() throws RogerInstantiationException {

    }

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
        // Passes the one array held by this instance for every message.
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
        // Identity payload mapping, because the payload type is left as it was.
        map.put(Payload.class, Payload.class);
        return map;
    }
}
