/*
 * Answers HTTP requests whose URI starts with /FINDER/getConfig by serializing the process-wide
 * OSPPRE configuration to JSON and handing a reply message to the orchestrator. isApplicableTo
 * picks out the matching requests. configure must succeed before filter runs, because filter sends
 * the reply through the orchestrator it stores. filter addresses the reply to the peer that sent
 * the request and returns false whether or not serialization succeeds.
 */
package com.bbn.roger.osppre.plugin;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.HttpMetadata;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.HttpResponseMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.osppre.core_interface.FinderConstants;
import com.bbn.roger.osppre.core_interface.OsppreConfiguration;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FILTER plugin to respond to the /FINDER/getConfig url with the OSPPRE
 * configuration.
 */
@Plugin(author = "Sam Porter", description = "Builds a message containing OSPPRE config.",
        dependencies = {})
public class OsppreConfigSender implements FilterPlugin {

    // GEN_ATTRS and CONFIG_ATTRS are never filled, so the plugin declares no generated or
    // configuration attributes. REQ_ATTRS gets its single HTTP request entry in the static block
    // below.
    private static final Set<AttributeDescription> GEN_ATTRS = new HashSet<>();
    private static final Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();
    private static final Set<AttributeDescription> REQ_ATTRS = new HashSet<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(OsppreConfigSender.class);

    // Set in configure and used by filter to dispatch the reply, so filter depends on configure
    // having run first.
    private Orchestrator orchestrator;
    private StoreScenariosAndSearchesPlugin storagePlugin;

    static {
        REQ_ATTRS.add(FinderConstants.HTTP_REQ_ATTR);
    }

    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        boolean containsRequestPrefix = false;

        // A message without request URI metadata is never applicable. The test is a prefix match,
        // so "/FINDER/getConfig?x=1" matches, and so does "/FINDER/getConfigAll".
        if (message.containsMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString())) {
            // The metadata value is cast to String, so a non-String URI value throws
            // ClassCastException instead of returning false.
            String requestString = new String((String)message.getMetadata(
                    HttpRequestMetadata.HTTP_REQUEST_URI.toString()));
            LOGGER.debug("Request string: {}", requestString);
            containsRequestPrefix = requestString.startsWith("/FINDER/getConfig");
        }

        return containsRequestPrefix;
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return REQ_ATTRS;
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return GEN_ATTRS;
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        // Builds a new map on every call that maps StringPayload to itself.
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        map.put(StringPayload.class, StringPayload.class);
        return map;
    }

    @Override
    public void configure(Map<String, Object> config, PluginContext context)
            throws InsufficientConfigurationException {
        // Both a null context and a null orchestrator are turned into
        // InsufficientConfigurationException, so callers see a single failure type.
        try {
            if (context == null) {
                throw new NullPointerException("Plugin context cannot be null");
            }

            orchestrator = context.getOrchestrator();

            if (orchestrator == null) {
                throw new NullPointerException("Orchestrator cannot be null");
            }
        } catch (ClassCastException | NullPointerException e) {
            throw new InsufficientConfigurationException("Error getting osppre config sender plugin "
                    + "from utility plugin manager", e);
        }
    }

    @Override
    public void initialize() throws RogerInstantiationException {
        return;
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIG_ATTRS;
    }

    @Override
    public boolean filter(Message message) {
        // get OSPPRE config
        OsppreConfiguration osppreConfig = OsppreConfiguration.getInstance();
        // A new default Jackson mapper is built per request, so the JSON shape comes from
        // Jackson's defaults for the configuration object.
        ObjectMapper mapper = new ObjectMapper();
        LOGGER.debug("Found OSPPRE config {}", osppreConfig);

        // generate response to send to origin
        Message response = null;
        try {
            // The body is the JSON text, encoded as bytes with the platform default charset.
            response = new Message(new ByteArrayPayload(mapper.writeValueAsString(osppreConfig).getBytes(Charset.defaultCharset())));
            // The reply is addressed to the peer id of the incoming message's source, so it goes
            // back to the requester.
            response.addDestination(message.getSource().getPeerId());
            response.setSource(RogerConnection.getEmptyMarker());
            response.setMetadataValue(HttpMetadata.VERSION.toString(), HttpVersion.HTTP_1_1.toString());
            // The reply is marked HTTP/1.1 with status 200. http_headers holds the names of these
            // two metadata keys.
            response.setMetadataValue(HttpResponseMetadata.HTTP_STATUS_CODE.toString(), 200);
            response.setMetadataValue("http_headers",
                    new String[] {HttpMetadata.VERSION.toString(), HttpResponseMetadata.HTTP_STATUS_CODE.toString()});
            orchestrator.messageGenerated(response, GeneratedMessageAction.EXTERNAL_INTERFACE);
        } catch (JsonProcessingException e) {
            // If serialization fails, the error is only logged and no reply is sent to the
            // requester.
            LOGGER.error("Error writing OSPPRE config as string", e);
        }

        return false;
    }
}
