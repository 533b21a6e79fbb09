/*
 * Reports the outcome of a connect attempt for one endpoint to the status monitor, without
 * touching any channel, map or message queue.
 */
package com.bbn.roger.plugin.core.io.eventListener;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports to the monitor whether a connection attempt to the endpoint succeeded or failed.
 */
public class TriggerReconnectListener implements ChannelFutureListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(TriggerReconnectListener.class);

    private MessageStatusMonitor monitor;
    private AddressableEntity endpoint;
    private PluginType pluginType;
    private String pluginName;
    private NetworkCommunicationPlugin plugin;

    /**
     * Keeps the monitor, endpoint, plugin type and plugin name that every branch of
     * operationComplete passes along.
     */
    public TriggerReconnectListener(MessageStatusMonitor monitor,
                                    AddressableEntity endpoint,
                                    PluginType pluginType,
                                    String pluginName,
                                    NetworkCommunicationPlugin plugin) {
        this.monitor = monitor;
        this.endpoint = endpoint;
        this.pluginType = pluginType;
        this.pluginName = pluginName;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        // Success confirms connectivity, and any other outcome reports connectivity lost; the
        // split between the last two branches only changes the log line, which logs the cause's
        // stack trace when a cause exists.
        if (future.isSuccess()) {
            LOGGER.debug("Connection established to endpoint {}", endpoint);
            monitor.connectivityConfirmed(endpoint, pluginType, pluginName);
        } else if (future.cause() != null) {
            LOGGER.error("Connection could not be established with endpoint {}", endpoint, future.cause());
            // This monitor call carries no cause, unlike the connect-failure reports of the
            // per-destination and per-source listeners.
            monitor.connectivityLost(endpoint, pluginType, pluginName);
        } else {
            LOGGER.error("Did not connect successfully (cancelled)");
            monitor.connectivityLost(endpoint, pluginType, pluginName);
        }
    }
}
