package com.bbn.roger.plugin.core.io.client.connectionManager;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.core.io.client.TcpNettyClientPlugin;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks outgoing connections per key for a client plugin. keyToChannel and channelToKey are kept
 * as inverse maps. A key present in messageQueueMap means a connect attempt is in flight and
 * messages are waiting for it.
 */
public abstract class ConnectionManager<K extends ConnectionKey> {

    private static final Logger LOGGER
            = LoggerFactory.getLogger(ConnectionManager.class.getName());

    /**
     * A map of messages that are waiting for a connection to open to their
     * relevant endpoints.
     */
    private final Map<K, Queue<Message>> messageQueueMap
            = new ConcurrentHashMap<>();

    /**
     * Maps keys representing connections to channels (ie, the channel to which
     * the connections were bound).
     */
    private final ConcurrentHashMap<K, Channel> keyToChannel
            = new ConcurrentHashMap<>();

    /**
     * Maps channels back to their keys.
     */
    private final ConcurrentHashMap<Channel, K> channelToKey
        = new ConcurrentHashMap<>();

    private final TcpNettyClientPlugin parentPlugin;

    /**
     * If true, close the connection after sending a message through it.
     */
    private boolean closeOnSend;

    private final boolean standAlone;

    protected ConnectionManager (TcpNettyClientPlugin parentPlugin,
                                 boolean closeOnSend, boolean standAlone) {
        this.parentPlugin = parentPlugin;
        this.closeOnSend = closeOnSend;
        this.standAlone = standAlone;
    }

    /**
     * Returns null when no key is mapped to the channel.
     */
    public K getKey(Channel channel) {
        return channelToKey.get(channel);
    }

    public boolean containsKeyForChannel(Channel channel) {
        return channelToKey.containsKey(channel);
    }

    /**
     * Removes all mappings associated with the specified channel.
     *
     * @param channel the channel for which to remove all information
     *
     * @throws NullPointerException if there is no mapping for the channel
     */
    public void removeChannel(Channel channel) {
        // If the channel has no mapping, nothing is removed from either map and requireNonNull
        // throws.
        K key = channelToKey.remove(channel);
        keyToChannel.remove(Objects.requireNonNull(key, "Key cannot be null"));
    }

    /**
     * Equal keys must mean one connection can be shared. Every lookup here goes through the key's
     * equals and hashCode.
     */
    public abstract K parseKey(Message message, AddressableEntity target);

    /**
     *
     * @param key the key for which to search
     * @return true if we have already seen this key or if there is a channel
     *         mapped to it
     */
    public boolean hasSeenKey(K key) {
        // True while a connect is pending (queue present) or a channel is mapped. False again once
        // a failed attempt is forgotten or a mapped channel closes.
        return messageQueueMap.containsKey(key) || keyToChannel.containsKey(key);
    }

    /**
     * Both directions are written so that getKey and getChannel stay inverse of each other.
     */
    public void storeChannel(K key, Channel channel) {
        keyToChannel.put(key, channel);
        channelToKey.put(channel, key);
    }

    public Channel getChannel(K key) {
        return keyToChannel.get(key);
    }

    /**
     * If there is no connection to the destination and there is no planned
     * connection, then create a new connection and attempt to send the message.
     *
     * @param message the message that you'd like to send
     * @param endpoint the message's destination
     */
    public void sendConnection(Message message, AddressableEntity endpoint,
                               MessageStatusMonitor monitor, Bootstrap client) {

        K key = parseKey(message, endpoint);

        // The endpoint's entity must be a URI; the cast throws otherwise.
        URI dest = (URI) endpoint.getEntity();

        // Branch order matters. A new connection is opened only when there is no reestablished
        // channel for the destination and no pending or open connection for the key.
        if(!parentPlugin.reconnectedEnpointsContains(dest) && !hasSeenKey(key)) {
            LOGGER.debug("Opening a new connection to {}", key);

            ConnectionListener listener
                    = new ConnectionListener(key, monitor, endpoint);

            // (1) Ensure that we'll be able to send any messages
            // (2) Send the message once the connection opens
            messageQueueMap.put(key, new ConcurrentLinkedQueue<>());
            messageQueueMap.get(key).add(message);

            LOGGER.debug("Sending message " + new String(message.getPayload().getBytes()),
                    key);

            // The queue is created before connecting because the listener reads this key's queue
            // as soon as the connect completes, so it must already exist.
            client.connect(dest.getHost(), dest.getPort())
                    .addListener(listener);
        } else if(messageQueueMap.containsKey(key)) {
            // A connect is still pending. The message waits in the queue, and the listener later
            // sends it or reports it failed.
            messageQueueMap.get(key).add(message);
        } else if(parentPlugin.reconnectedEnpointsContains(dest)) {
            LOGGER.debug("Reusing a recently reestablished connection");
            // Taking the channel out of the plugin's reconnected set and storing it under the key
            // sends later messages for this key through the last branch.
            Channel channel = parentPlugin.removeReconnectedEnpoint(dest);

            channel.writeAndFlush(message.getPayload()
                    .getBytes());
            // Success is reported once the write is issued; the write's own outcome is not
            // awaited.
            monitor.sendMessageSucceeded(message, PluginType.Client,
                    parentPlugin.getName());

            storeChannel(key, channel);
        } else {
            LOGGER.debug("Reusing an old connection");

            // Reached when the key has a mapped channel and no pending queue.
            Channel channel = getChannel(key);
            channel.writeAndFlush(message.getPayload()
                    .getBytes());
            monitor.sendMessageSucceeded(message, PluginType.Client,
                    parentPlugin.getName());
        }
    }

    /**
     * This class is responsible for keeping track of connections which the child class
     * starts. You should use it to notify the appropriate destination that a connectivity
     * event has occurred.
     */
    class ConnectionListener implements ChannelFutureListener{
        private final MessageStatusMonitor monitor;

        private final K key;

        private final AddressableEntity endpoint;

        public ConnectionListener(K key, MessageStatusMonitor monitor,
                AddressableEntity endpoint) {
            this.monitor = monitor;
            this.key = key;
            this.endpoint = endpoint;
        }

        /**
         * Called when the connection is established or attempted (unsuccessfully)
         * @param future the future that completed
         * @throws Exception
         */
        @Override
        public void operationComplete(final ChannelFuture future) throws Exception {
            // The plugin's connection write lock is held for the whole callback. Queue draining
            // and map updates therefore happen as one step for any code that takes the same lock.
            ReentrantReadWriteLock.WriteLock writeLock = parentPlugin.getConnectionLock().writeLock();
            writeLock.lock();
            try {
                Channel channel = future.channel();
                if (future.isDone()) {
                    if (future.isSuccess()) {

                        // Registered before anything else, so any later close of a successful
                        // channel runs the cleanup below.
                        ChannelFutureListener closeFutureListener
                                = closeFuture -> onConnectionClosedGracefully(channel, key,
                                endpoint);

                        channel.closeFuture().addListener(closeFutureListener);

                        LOGGER.debug("Connection established to endpoint '{}'",
                                endpoint);

                        if (closeOnSend) {

                            if (LOGGER.isTraceEnabled()) {
                                String remoteEndpoint
                                        = ((InetSocketAddress) future.channel().remoteAddress())
                                        .getAddress()
                                        .toString();

                                LOGGER.trace("Sending message (close-on-send) {}", remoteEndpoint);
                            }

                            Queue<Message> queue = messageQueueMap.get(key);
                            // Only the head message is sent on this connection. Any remaining
                            // queued messages are reported as failed.
                            Message msg = queue.remove();
                            while (!queue.isEmpty()) {
                                monitor.sendMessageFailed(queue.remove(), PluginType.Client,
                                        parentPlugin.getName());
                            }

                            future.channel()
                                    .writeAndFlush(msg.getPayload().getBytes())
                                    .addListener(new ChannelFutureListener() {
                                        @Override
                                        public void operationComplete(
                                                ChannelFuture future) throws Exception {
                                            if (future.isDone()) {
                                                if (future.isSuccess()) {
                                                    LOGGER.trace("Success - about to close connection (close-on-send)");
                                                } else if (future.isCancelled()) {
                                                    LOGGER.info(
                                                            "Cancelled - about to close connection (close-on-send)");
                                                } else if (future.cause() != null) {
                                                    LOGGER.error(
                                                            "Exception", future.cause());
                                                }
                                                LOGGER.debug("Waiting five seconds to ensure that data has been written before closing the connection...");
                                                // Closing fires the close listener registered above.
                                                // That listener finds no mapping for this channel
                                                // and returns false.
                                                future.channel().eventLoop().schedule(
                                                        () -> future.channel().close(), 5, TimeUnit.SECONDS);
                                            } else {
                                                LOGGER.error(
                                                        "Future isn't done! (close-on-send)");
                                            }
                                        }
                                    });
                            monitor.sendMessageSucceeded(msg,
                                    PluginType.Client, parentPlugin.getName());
                            // On this path the channel is never stored in the key maps. Removing
                            // the queue makes hasSeenKey false again, so the next send for this
                            // key opens a new connection.
                            messageQueueMap.remove(key);
                        } else {
                            // We've opened a new connection, and now it's time to send any
                            // messages that have been queued
                            Queue<Message> queue = messageQueueMap.get(key);
                            // Drains in queue order, so messages go out in the order
                            // sendConnection received them.
                            while (!queue.isEmpty()) {
                                Message m = queue.remove();
                                channel.writeAndFlush(m.getPayload().getBytes());

                                monitor.sendMessageSucceeded(m,
                                        PluginType.Client, parentPlugin.getName());
                            }

                            messageQueueMap.remove(key);

                            // Report that this connection can be used
                            monitor.connectivityConfirmed(endpoint, PluginType.Client,
                                    parentPlugin.getName());

                            // Mapped only after the queue is drained and removed. Later sends for
                            // this key then take the reuse branch.
                            keyToChannel.put(key, channel);
                            channelToKey.put(channel, key);
                        }
                    } else if (future.isCancelled()) {
                        LOGGER.warn("Unable to connect to '{}'; cancelled", key);
                        Queue<Message> cq = messageQueueMap.get(key);
                        while (!cq.isEmpty()) {
                            monitor.sendMessageFailed(cq.remove(), PluginType.Client,
                                    parentPlugin.getName());
                        }
                        messageQueueMap.remove(key);
                    } else {
                        // There should be something in the exception...
                        LOGGER.error("Unable to connect to '{}'", key, future.cause());

                        // We're not connected
                        monitor.connectivityLost(endpoint, PluginType.Client, parentPlugin
                                .getName(), future.cause());

                        // Every queued message is reported failed, not only the one that started
                        // the attempt.
                        Queue<Message> q = messageQueueMap.get(key);
                        while (!q.isEmpty()) {
                            Message m = q.remove();
                            monitor.sendMessageFailed(m, PluginType.Client,
                                    parentPlugin.getName());
                        }
                        // Forget the failed attempt so later sends can open a new connection
                        messageQueueMap.remove(key);
                    }
                } else {
                    LOGGER.warn("Connection has not yet been established to {}", key);
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Called whenever a connection is closed. Updates the corresponding
         * connection status bookkeeping variables so they don't become stale.
         *
         * @param ch the channel which has been closed
         * @param destKey key representing the destination from
         *                which we think we have disconnected
         * @param endpoint the endpoint that was used to make the connection
         *
         * @return true if we removed the destination from the connection status maps
         */
        private boolean onConnectionClosedGracefully(Channel ch, K destKey,
                                                     AddressableEntity endpoint) {
            // Both maps must still hold entries. Otherwise the channel was already removed, for
            // example by removeChannel.
            if(keyToChannel.containsKey(destKey) && channelToKey.containsKey(ch)) {
                // The two-argument remove drops an entry only if it still maps to this exact pair.
                // Closing an old channel therefore never removes a newer channel stored under the
                // same key.
                boolean removedFromChannelMap = channelToKey.remove(ch, destKey);
                boolean removedFromEndpointMap = keyToChannel.remove(destKey, ch);

                // Standalone mode sends no close notification, and none is sent if the channel
                // entry was already gone.
                if(!standAlone && removedFromChannelMap) {
                    LOGGER.debug("onConnectionClosedGracefully: endpoint = {}", endpoint);
                    monitor.connectionClosedGracefully(endpoint, PluginType.Client,
                            parentPlugin.getName());
                }

                LOGGER.trace("REMOVED FROM CHANNEL MAP: {}", removedFromChannelMap);
                LOGGER.trace("REMOVED FROM ENDPOINT MAP: {}", removedFromEndpointMap);

                return removedFromChannelMap && removedFromEndpointMap;
            } else {
                LOGGER.debug("onConnectionClosed: connection has already been closed. " +
                        "endpoint = {}", endpoint);
                return false;
            }
        }
    }
}
