/*
 * Acts as the handler behind a dynamic proxy that makes a remote plugin look local: each call on
 * the proxy arrives in invoke and is dispatched by method name. Lifecycle calls (configure,
 * initialize, start, stop) are forwarded by plugin name to the Avro RPC client, and handleMessage
 * converts the message to Avro, sends it and writes the reply back into the same message. Goals,
 * applicability, hashCode and equals are answered locally. Serialization failures are logged,
 * published as MSG_CAUSED_EXCEPTION events and reported by returning false.
 */
package com.bbn.roger.plugin;

import com.bbn.roger.avro.message.AvroMessage;
import com.bbn.roger.avro.remotePlugin.RogerRemotePlugin;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.event.MessageCausedExceptionEvent;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.serialization.SerializationException;
import com.bbn.roger.plugin.serialization.Serializer;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invocation handler that forwards plugin calls to a remote avro plugin over HTTP.
 * Handles the serialization/deserialization of messages
 */
public class HTTPPluginWrapper implements InvocationHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(HTTPPluginWrapper.class);
    private final String pluginName;
    private final RemotePluginDescriptor remotePluginDescriptor;
    private final EventManager eventManager;
    private final RogerRemotePlugin remotePlugin; // The proxy client
    private final Serializer serializer;

    public HTTPPluginWrapper(String hostAddress,
                             Integer port,
                             String pluginName,
                             RemotePluginDescriptor remotePluginDescriptor,
                             PluginContext context) throws IOException {
        this.pluginName = pluginName;
        this.remotePluginDescriptor = remotePluginDescriptor;
        this.eventManager = context.getDefaultEventManager();
        this.serializer = context.getSerializer();

        // Every remote call goes through this one HTTP transceiver to the same endpoint, built
        // from scheme, host and port with no path.
        HttpTransceiver client = new HttpTransceiver(new URL("http://" + hostAddress + ":" + port));
        // setup the client proxy
        remotePlugin = SpecificRequestor.getClient(RogerRemotePlugin.class, client);
    }

    @Override
    public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
        String methodName = method.getName();
        // Dispatch is by name only, so overloaded methods sharing a name all take the same branch
        // and argument types are not checked.
        switch (methodName) {
            case "configure":
                // construct the configuration for proxy plugin
                LOGGER.info("HTTPPluginWrapper: configure plugin {}", pluginName);

                Map<String, Object> pluginParams = new HashMap<>();
                // className goes in first, so a configuration option also keyed className replaces
                // it when the options are copied below.
                pluginParams.put("className", remotePluginDescriptor.getClassName());
                // copy the configuration options
                Map<String, Object> configurationOptions = (Map<String, Object>) objects[0];

                for (Map.Entry<String, Object> entry : configurationOptions.entrySet()) {
                    pluginParams.put(entry.getKey(), entry.getValue());
                }

                // The remote plugin instance is created and configured in one call, keyed by
                // pluginName, and its reply is returned to the caller unchanged.
                return remotePlugin.configureAndCreateNewPluginInstance(pluginName, pluginParams);

            case "initialize":
                LOGGER.info("HTTPPluginWrapper: initialize plugin {}", pluginName);
                return remotePlugin.initializePluginInstance(pluginName);

            case "start":
                LOGGER.info("HTTPPluginWrapper: start plugin {}", pluginName);
                return remotePlugin.startPluginInstance(pluginName);

            case "stop":
                LOGGER.info("HTTPPluginWrapper: stop plugin {}", pluginName);
                return remotePlugin.stopPluginInstance(pluginName);

            case "getGoals":
                // Goals come from the local descriptor; the remote side is not asked.
                return remotePluginDescriptor.getPluginGoals();

            case "isApplicableTo":
                return true; // remote plugins are always applicable

            case "handleMessage": { // message modification
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("HTTPPluginWrapper: handleMessage in plugin {}", pluginName);
                }
                // The first argument is cast to Message; any other type makes the cast fail with
                // ClassCastException.
                Message rogerMsg = (Message) objects[0];
                logVerboseMessage("Here is the ROGER message before being transformed into an avro-serializable message", rogerMsg);
                // serialize the message into a new avro message
                AvroMessage inAvroMsg;
                try {
                    inAvroMsg = serializer.toAvro(rogerMsg);
                    logVerboseMessage("Here is the avro-serializable message before being sent to the remote plugin", inAvroMsg );
                } catch (SerializationException e) {
                    LOGGER.warn("Message {} was not able to be serialized to avro", rogerMsg, e);
                    eventManager.publishEvent(
                            new MessageCausedExceptionEvent(rogerMsg, e),
                            EventName.MSG_CAUSED_EXCEPTION.getEventKey()
                    );
                    // false tells the caller the message was not handled; the original message is
                    // left as it was.
                    return false;
                }

                // Now send to the remote plugin
                AvroMessage outAvroMsg = this.remotePlugin.handleMessage(inAvroMsg, pluginName);
                logVerboseMessage("Here is the avro-serializable message AFTER being returned from the remote plugin", outAvroMsg);

                try {
                    // The remote result is written back into the original message object, so the
                    // caller sees the changes in place. The result carries the provenance events
                    // that were sent, and fromAvro appends them again: those copies are dropped.
                    final int sentEvents = rogerMsg.getProvenanceEvents().size();
                    serializer.fromAvro(outAvroMsg, rogerMsg);
                    // For example, with 3 events sent and 6 in the list after fromAvro, entries 3
                    // to 5 are cleared, leaving the original 3; if the list holds 4, only entry 3
                    // is removed.
                    rogerMsg.getProvenanceEvents().subList(sentEvents,
                            Math.min(2 * sentEvents, rogerMsg.getProvenanceEvents().size())).clear();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Here is the ROGER message after the remote plugin modified it");
                        LOGGER.debug(rogerMsg.toStringVerbose());
                    }

                } catch (SerializationException e) {
                    LOGGER.warn("Message {} was not able to be deserialized from avro", rogerMsg, e);
                    eventManager.publishEvent(
                            new MessageCausedExceptionEvent(rogerMsg, e),
                            EventName.MSG_CAUSED_EXCEPTION.getEventKey()
                    );
                    return false;
                }

                // true means the remote reply was applied to the caller's message.
                return true;
            }

            case "hashCode":
                // Uses the proxy's identity hash, consistent with the identity-based equals below.
                return System.identityHashCode(o);

            case "equals":
                // A proxy equals only itself; the null and length checks keep a call with no
                // arguments from failing.
                return objects != null && objects.length == 1 && o == objects[0];

            default:
                LOGGER.error("method not found: " + methodName);
                // Any other method name, including the remaining methods declared on Object, is
                // logged and answered with null.
                return null;
        }
    }

    /**
     * The Avro form is logged through its own toString via the placeholder, and only when trace is
     * on.
     */
    private void logVerboseMessage(String info, AvroMessage msg) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(info + "\n{}", msg);
        }
    }


    /**
     * The ROGER message is logged with toStringVerbose, and a null message is logged as such
     * instead of throwing.
     */
    private void logVerboseMessage(String info, Message msg) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(info);

            if (msg != null) {
                LOGGER.trace(msg.toStringVerbose());
            } else {
                LOGGER.trace("Message is null");
            }
        }

    }

    public String getPluginName() {
        return pluginName;
    }
}
