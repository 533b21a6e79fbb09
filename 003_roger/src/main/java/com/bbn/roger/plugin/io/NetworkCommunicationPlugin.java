package com.bbn.roger.plugin.io;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.StartablePlugin;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.util.Set;

/**
 * Plugin NetworkCommunicationPlugin interface. Plugins carry out specific tasks
 * in the gateway system.
 */
public interface NetworkCommunicationPlugin extends StartablePlugin
{
    /**
     * Send a message to the correct receiver.
     *
     * @param m The message to be sent
     * @throws SendFailedException
     */
    void send(Message m) throws SendFailedException;

    /**
     * Used to signal that a connection has been reset. Most implementations
     * won't support this.
     *
     * @param idLocal the endpoint of the connection
     */
    default void triggerReconnect(AddressableEntity<?> idLocal)
    {

    }

    /**
     * Gets the name of the plugin.
     *
     * @return The name of the plugin.
     */
    String getName();

    /**
     * Gets the type of plugin that the given plugin implements
     *
     * @return The plugin types that this plugin implements.
     */
    PluginType getType();

    /**
     * Attributes that are required on a message
     *
     * @return Set of required attributes
     */
    Set<AttributeDescription> getRequiredMessageAttributes();

    /**
     * Attributes that this plugin will add to an outgoing message
     *
     * @return Set of outgoing attributes
     */
    Set<AttributeDescription> getGeneratedMessageAttributes();

    /**
     * Payload type required by this plugin. "Any" is acceptable by default
     */
    default Class<? extends Payload> getRequiredPayload()
    {
        // Payload is the root payload type, so by default every payload is accepted.
        return Payload.class;
    }

    /**
     * Payload type that this plugin will generate. ByteArrayPayload will be
     * assumed by default
     */
    default Class<? extends Payload> getGeneratedPayload()
    {
        // By default the plugin is taken to emit raw bytes; override when it produces another
        // payload type.
        return ByteArrayPayload.class;
    }

    /**
     * type of objects stored in registry
     */
    String getRegistryType();

    /**
     * Sets the value that getName() reports.
     */
    void setName(String name);

    /**
     * Registry holding objects of the kind named by getRegistryType().
     */
    void setRegistry(NetworkPluginRegistry registry);

    /**
     * Monitor this plugin reports message status to; setters are separate from start-up, so they
     * can be called before the plugin starts.
     */
    void setMessageStatusMonitor(MessageStatusMonitor monitor);
}
