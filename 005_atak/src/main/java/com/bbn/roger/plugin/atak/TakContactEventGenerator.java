/*
 * Turns a JSON contact list from TAK Server into a set of callsigns and publishes it as an event.
 * `isApplicableTo` admits only messages with a StringPayload and a JSON Content-Type. `filter`
 * parses the payload through AtakUtils and publishes the set on the default event manager under
 * TAK_CONTACT_UPDATE. `configure` must run first, since it supplies the event manager. Every
 * message `filter` sees is consumed.
 */
package com.bbn.roger.plugin.atak;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(description = "Transforms a TAK Contacts JSON message into a list of callsigns"
    + " and publishes that list as an event"
    , author = "Jordan Example")
public class TakContactEventGenerator implements FilterPlugin {

    private EventManager eventManager;
    private static final Logger LOGGER =
        LoggerFactory.getLogger(TakContactEventGenerator.class);

    @Override
    public void configure(Map<String, Object> map, PluginContext pluginContext)
        throws InsufficientConfigurationException {
        // Without a context there is no event manager to publish to, so `configure` fails fast
        // here.
        Objects.requireNonNull(pluginContext, "Plugin context cannot be null");
        eventManager = pluginContext.getDefaultEventManager();
    }

    @Override
    public void initialize() throws RogerInstantiationException {

    }

    @Override
    public boolean filter(Message message) {
        // The cast is only sound for messages `isApplicableTo` accepted, since that check requires
        // a StringPayload.
        String json = ((StringPayload)message.getPayload()).getContent();
        try {
            Set<String> callsigns = AtakUtils.getCallsignsFromContactList(json);
            LOGGER.debug("Got contacts from TAK Server: {}", callsigns);
            // On an IOException from parsing, nothing is published and the error is only logged.
            eventManager.publishEvent(callsigns, AtakUtils.TAK_CONTACT_UPDATE);
        } catch(IOException e) {
            LOGGER.error("error getting callsigns from contact list", e);
        }

        // Returns false for every message, so contact lists never continue down the pipeline.
        return false;
    }

    @Override
    public boolean isApplicableTo(Message message)
        throws MalformedMetadataException {
        if(!(message.getPayload() instanceof StringPayload)) {
            LOGGER.debug("Not applicable. Payload must be String Payload");
            return false;
        }
        if(message.containsMetadata("Content-Type")) {
            String contentType = (String) message.getMetadata("Content-Type");
            // Only these two exact values match, ignoring case. For example, "application/json;
            // charset=UTF-8", with a space, is rejected.
            return "application/json;charset=UTF-8".equalsIgnoreCase(contentType)
                || "application/json".equalsIgnoreCase(contentType);

        } else {
            LOGGER.debug("Not applicable, not json content type");
            return false;
        }
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        // A new empty set is returned on each call, so callers cannot alter shared state through
        // it.
        return new HashSet<>();
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return new HashSet<>();
    }

    @Override
    public Map<Class<? extends Payload>,
        Class<? extends Payload>> getPayloadMap() {
        Map<Class<? extends Payload>,
            Class<? extends Payload>> map = new HashMap<>();
            // StringPayload maps to null rather than to a target payload class.
            map.put(StringPayload.class, null);
        return map;
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return new HashSet<>();
    }
}
