/*
 * Turns an input stream into one JSON message by passing it to a DFDL utility plugin, which
 * configure looks up by name. insertMessage attaches the stream to that shared plugin and collects
 * parse results through parseMessages until a processing error or end of data, then detaches the
 * stream. Only the first payload is returned, wrapped in a Message tagged with MIME_Type
 * application/json. configure must run before insertMessage, or insertMessage throws.
 */
package com.bbn.roger.plugin.core.dfdl;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.JsonPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.api.ProgrammaticInputPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.daffodil.japi.Diagnostic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin
public class DFDLProgrammaticPlugin implements ProgrammaticInputPlugin<InputStream> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DFDLProgrammaticPlugin.class);
    /**
     * Advertises the one metadata attribute that insertMessage sets on every message it returns.
     */
    private static final Set<AttributeDescription> GENERATED_ATTRS = new HashSet<>();
    private static final Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();
    private String dfdlPluginName = "dfdlPlugin";
    String link16 = "link16";

    static {
        GENERATED_ATTRS.add(new AttributeDescription("MIME_Type", "", true, String.class));
        CONFIG_ATTRS.add(new AttributeDescription("dfdlPlugin", "name of dfdlPlugin. default is 'dfdlPlugin'", false, String.class));
    }

    private DFDLPlugin dfdlPlugin;

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIG_ATTRS;
    }

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException {
        dfdlPluginName = (String)configurationOptions.getOrDefault("dfdlPlugin", dfdlPluginName);
        // Whatever plugin is registered under that name is cast to DFDLPlugin, so a plugin of any
        // other type fails here with ClassCastException.
        dfdlPlugin = (DFDLPlugin)context.getUtilityPluginManager().getPluginByName(dfdlPluginName);
    }

    @Override
    public void initialize() throws RogerInstantiationException {

    }

    @Override
    public Message insertMessage(InputStream stream) {
        if (dfdlPlugin == null) {
            throw new NullPointerException("was configure called? DFDL pluglin is null!");
        }

        // The stream is set before parsing and cleared after it, because the parser reads from
        // whatever stream the shared plugin holds at that moment.
        dfdlPlugin.setInputStream(stream);
        List<JsonPayload> payloads = parseMessages();
        dfdlPlugin.clearInputStream();

        if (payloads.isEmpty()) {
            LOGGER.error("No messages available from stream {}", stream);
            return null;
        } else {
            // Payloads after the first are parsed but dropped: with three extracted, the warning
            // reports 3 and only payloads.get(0) is returned.
            if (payloads.size() > 1) {
                LOGGER.warn("Extracted {} messages but can only return one", payloads.size());
            }

            Message msg = new Message(payloads.get(0));
            msg.setMetadataValue("MIME_Type", "application/json");
            return msg;
        }
    }

    private List<JsonPayload> parseMessages() {
        List<JsonPayload> payloads = new ArrayList<>();
        while (true) {
            // The loop exits only through the two returns below, on a processing error or on end
            // of data.
            DFDLPlugin.Result result = dfdlPlugin.parse();
            if (result.isProcessingError) {
                if (result.diags != null) {
                    for (Diagnostic d : result.diags) {
                        LOGGER.error(d.getMessage());
                    }
                }
                // On error the diagnostics are logged as errors, and the payloads parsed so far
                // are still returned, so one bad record does not discard earlier good ones.
                return payloads;
            } else {
                LOGGER.debug("Read message: {}", result.message);
                try {
                    payloads.add(new JsonPayload(result.message));
                } catch (IOException e) {
                    // A result that cannot be wrapped as JSON is logged and skipped, and parsing
                    // continues with the next record.
                    LOGGER.error("Error creating JSON Payload from parsed message: {}", result.message, e);
                }
                if (result.diags != null) {
                    for (Diagnostic d : result.diags) {
                        LOGGER.warn(d.getMessage());
                    }
                }
                if (result.isEOD) {
                    return payloads;
                }
            }
        }
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return GENERATED_ATTRS;
    }
}
