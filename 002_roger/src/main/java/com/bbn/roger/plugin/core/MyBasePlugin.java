/*
 * Replaces every message's payload with a StringPayload holding "Goodbye" and logs the change; the
 * plugin takes no configuration. Every message qualifies and the goal is TRANSFORM_PAYLOAD. The
 * payload map declares that a Payload becomes a StringPayload, which matches what handleMessage
 * does.
 */
package com.bbn.roger.plugin.core;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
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

@Plugin(description = "This plug-in sets the payload of the message to be 'GoodBye'.")
public class MyBasePlugin implements BasePlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger(MyBasePlugin.class);

    @Override
    public void configure(Map<String, Object> config, PluginContext context) throws InsufficientConfigurationException {
        // there are no config values so just write this empty method
    }

    @Override
    public void initialize() throws RogerInstantiationException {
        // nothing to initialize for this plugin
    }

    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        return true;
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        // A new empty set on each call, because the plugin takes no settings.
        return new HashSet<>();
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return new HashSet<>();
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        // Returns null, while the two attribute methods above each return a fresh empty set.
        return null;
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        // map any payload to STRING - all this plug-in does is replace the payload with a fixed string.
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
        // Keyed on the base Payload type; the output is StringPayload because handleMessage always
        // installs one.
        map.put(Payload.class, StringPayload.class);
        return map;
    }

    @Override
    public PluginGoal[] getGoals() {
        return new PluginGoal[] {PluginGoal.TRANSFORM_PAYLOAD};
    }

    @Override
    public void handleMessage(Message message) throws AbstractPluginException {
        // Discards whatever payload the message had; the fixed text does not depend on the
        // incoming content.
        message.setPayload(new StringPayload("Goodbye"));
        // Logged at info level once per message handled.
        LOGGER.info("Message payload transformed to: 'Goodbye'");
    }
}
