/*
 * Acts as a client-type network plugin that keeps every message handed to send in an in-memory
 * list, which callers read back through getMessagesFromROGER. When started, it registers itself in
 * the network plugin registry under an identity that configure builds from the options. The host
 * must call setRegistry and configure before start, because start uses the registry and the
 * identity those calls store. Start and stop both change the flag through one synchronized setter,
 * which also wakes threads waiting on the instance.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.registry.NetworkIdentity;
import com.bbn.roger.registry.NetworkIdentityBuilder;
import com.bbn.roger.registry.NetworkIdentityBuilderImpl;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a basic implementation of a network client that adds Messages that are
 * sent to it by the ROGER to an internal list of messages which outside entities
 * may retrieve for the purposes of testing.
 */
public class ExampleClientPlugin implements NetworkCommunicationPlugin {

    /**
     * Nothing is ever added to this set or the next two, so the plugin declares no configuration,
     * required or generated attributes.
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES =
            new HashSet<AttributeDescription>();
    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES =
            new HashSet<AttributeDescription>();
    private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES =
            new HashSet<AttributeDescription>();
    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleClientPlugin.class);

    /**
     * This enum represents the subset of network protocols that this class actually
     * supports
     */
    public enum SupportedProtocols {
        /**
         * The lowercase string of each constant is what configure offers the identity builder as
         * an allowed protocol.
         */
        TCP("tcp"), TLS("tls"), HTTP("http"), HTTPS("https"), UDP("udp");

        private String name;

        private SupportedProtocols(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    private Boolean started = false;
    private NetworkPluginRegistry registry;
    private NetworkIdentity registryKey;
    private String name;

    private final List<Message> messagesFromROGER = new ArrayList<>();

    @Override
    public void configure(Map<String, Object> configurationOptions,
            PluginContext context) throws InsufficientConfigurationException {
        // Gathers the strings tcp, tls, http, https and udp as the set of protocols the builder
        // may accept while it reads the configuration map.
        final Set<String> supportedProtocols = new HashSet<>(SupportedProtocols.values().length);
        for (SupportedProtocols s : SupportedProtocols.values()) {
            supportedProtocols.add(s.toString());
        }
        final NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();
        try {
            builder.readAttributesFromConfig(configurationOptions, supportedProtocols);
            this.registryKey = builder.getResult();
        } catch (RogerInstantiationException e) {
            throw new InsufficientConfigurationException(e.getMessage(), e);
        }
    }

    /**
     * Sends a Message to the plugin to be stored in an internally accessible list
     *
     * @param message the Message to send
     */
    @Override
    public void send(Message message) {
        LOGGER.info("Sending message: {}", message);
        // Messages pile up in the order they arrive, and this class never removes any of them.
        messagesFromROGER.add(message);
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
    public PluginType getType() {
        return PluginType.Client;
    }

    @Override
    public void initialize() {
        LOGGER.info("initialized");
    }

    @Override
    public void start() {
        // Fails if setRegistry has not been called, and the key is only present after a successful
        // configure.
        registry.register(this, registryKey);
        this.setStarted(true);
        LOGGER.info("started");
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    private void setStarted(boolean started) {
        // notifyAll may only be called while holding this object's monitor, and it wakes any
        // thread waiting on the instance once the flag has changed.
        synchronized (this) {
            this.started = started;
            this.notifyAll();
        }
    }

    @Override
    public void stop() {
        this.setStarted(false);
        LOGGER.info("stopped");
    }

    @Override
    public String getRegistryType() {
        // Returns the fully qualified class name of java.net.URI as the registry type.
        return URI.class.getName();
    }

    @Override
    public void setRegistry(NetworkPluginRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
        // The monitor is discarded, so this plugin never reports message status to it.
        LOGGER.warn("This plugin is not disruption-tolerance compatible");
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Hands out the live list rather than a copy, so a caller holding it also sees messages sent
     * later.
     */
    public List<Message> getMessagesFromROGER() {
        return this.messagesFromROGER;
    }

}
