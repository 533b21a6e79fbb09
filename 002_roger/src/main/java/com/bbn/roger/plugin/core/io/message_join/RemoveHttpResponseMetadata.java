/*
 * Strips HTTP response metadata from messages. The plugin applies to every message, reads no
 * configuration, and declares no required, generated or configuration attributes. handleMessage
 * deletes the status code entries, the header list along with each header key it names, the HTTP
 * version and the parent message ID. It leaves the payload and all other metadata untouched.
 */
package com.bbn.roger.plugin.core.io.message_join;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.HttpMetadata;
import com.bbn.roger.message.HttpResponseMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PayloadMapUtils;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(description = "Plugin that adds metadata. " +
        "Configuration: 'key' (String), the metadata key to add the metadata under; " +
        "'value' (List<String> comma seperated values), the metadata value to add to the message.")
public class RemoveHttpResponseMetadata implements BasePlugin {
    private final static Logger LOGGER = LoggerFactory.getLogger(RemoveHttpResponseMetadata.class);

    /**
     * Returns true for every message, so each message routed to this plugin is stripped.
     */
    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        return true;
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return new HashSet<>();
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return new HashSet<>();
    }

    /**
     * Accepts and emits any payload type, since only metadata changes.
     */
    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        return PayloadMapUtils.ANY_ANY;
    }

    @Override
    public PluginGoal[] getGoals() {
        return new PluginGoal[0];
    }

    /**
     * No settings are read, and initialize does nothing either, so the plugin is ready to use as
     * soon as it is constructed.
     */
    @Override
    public void configure(Map<String, Object> config, PluginContext context) throws InsufficientConfigurationException {

    }

    @Override
    public void initialize() throws RogerInstantiationException {

    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return new HashSet<>();
    }

    @Override
    public void handleMessage(Message message) throws AbstractPluginException {

        LOGGER.trace("Running Http remove response metadata plugin");

        // remove http response metadata from the message
        message.removeMetadata("status_code");


        // "http_headers" holds a String array of header names, and each name is also its own
        // metadata key. Removing the list and then each named key clears both. When present, the
        // key must hold a String[]; a message without it has no named header keys to clear.
        String[] headers = (String[]) message.removeMetadata("http_headers");

        // A null result means the header list was absent, so only the per-header loop is skipped
        // and the removals below still run.
        if (headers != null) {
            for (String header : headers) {
                message.removeMetadata(header);
            }
        }

        // The version and status code keys are also removed in the form the HttpMetadata and
        // HttpResponseMetadata enums name them, alongside the literal key removed earlier.
        message.removeMetadata(HttpMetadata.VERSION.toString());
        message.removeMetadata(HttpResponseMetadata.HTTP_STATUS_CODE.toString());

        // Drops the parent message link, so later plugins see no parent ID on this message.
        message.removeMetadata("parentMessageID");

        LOGGER.trace("Done running Http remove response metadata plugin");

    }
}
