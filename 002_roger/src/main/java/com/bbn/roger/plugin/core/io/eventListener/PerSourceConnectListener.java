/*
 * Handles the completion of a connect attempt for a per-source connection id, sends that id's
 * queued messages, and reports outcomes to the status monitor. It follows the same flow as the
 * per-destination listener but keys its shared maps and queue by ConnectionPerSourceId. It uses
 * the id's destination only to build the reported endpoint. Under the shared write lock, a
 * successful connect either sends one message and closes after five seconds, or sends the whole
 * queue and registers the channel in both maps. A close-future listener unregisters the channel,
 * and a failed or cancelled connect reports every queued message failed.
 */
package com.bbn.roger.plugin.core.io.eventListener;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.core.io.client.ConnectionPerSourceId;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChannelFutureListener for when a per-source network connection is completed.
 */
public class PerSourceConnectListener
        implements ChannelFutureListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerSourceConnectListener.class.getName());

    /**
     * Key for the shared structures; its getDest() supplies the endpoint reported to the monitor,
     * so ids with the same destination report the same endpoint.
     */
    private final ConnectionPerSourceId id;
    private final MessageStatusMonitor monitor;
    private final String name;
    /**
     * Inverse pair with channelToId, shared with the caller and filled only on the persistent (not
     * close-on-send) path.
     */
    private final Map<ConnectionPerSourceId, Channel> idToChannel;
    private final Map<Channel, ConnectionPerSourceId> channelToId;
    /**
     * Pending messages keyed by per-source id; every completed connect outcome removes this id's
     * entry.
     */
    private final Map<ConnectionPerSourceId, Queue<Message>> messageQueueMap;
    private final boolean closeOnSend;
    /**
     * When true, graceful closes unregister the channel without notifying the monitor.
     */
    private final boolean standAlone;
    private final ReentrantReadWriteLock connectionLock;


    public PerSourceConnectListener(ConnectionPerSourceId id,
                                    MessageStatusMonitor monitor,
                                    String name,
                                    Map<ConnectionPerSourceId, Channel> idToChannel,
                                    Map<Channel, ConnectionPerSourceId> channelToId,
                                    Map<ConnectionPerSourceId, Queue<Message>> messageQueueMap,
                                    boolean closeOnSend,
                                    boolean standAlone,
                                    ReentrantReadWriteLock connectionLock) {
        this.id = id;
        this.monitor = monitor;
        this.name = name;
        this.idToChannel = idToChannel;
        this.channelToId = channelToId;
        this.messageQueueMap = messageQueueMap;
        this.closeOnSend = closeOnSend;
        this.standAlone = standAlone;
        this.connectionLock = connectionLock;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        // Held across the whole handler so draining the queue and editing the maps are exclusive
        // for other holders of the same lock; finally releases it even if a callback throws.
        ReentrantReadWriteLock.WriteLock writeLock = connectionLock.writeLock();
        writeLock.lock();

        try {
            // Built before the outcome is checked so every branch, including the not-done warning,
            // can report the endpoint.
            AddressableEntity<URI> endpoint = new AddressableEntity<>(id.getDest());
            if (future.isDone()) {
                if (future.isSuccess()) {

                    Channel ch = future.channel();
                    // Fires on any close of the channel, including the delayed close on the
                    // close-on-send path.
                    ChannelFutureListener closeFutureListener = closeFuture -> onConnectionClosedGracefullyPerSource(ch, this.id, endpoint);

                    future.channel().closeFuture().addListener(closeFutureListener);

                    LOGGER.debug("Connection established to endpoint '{}'", endpoint);


                    // Example: with queue [m1, m2, m3], m1 is written and reported succeeded, m2
                    // and m3 are reported failed, and the queue entry is removed; the channel is
                    // not put in the maps. The queue must hold at least one message, since
                    // Queue.remove throws when empty.
                    if (closeOnSend) {
                        // The guard skips the address lookup and the cast to InetSocketAddress
                        // unless trace logging is enabled.
                        if (LOGGER.isTraceEnabled()) {
                            String remoteEndpoint = ((InetSocketAddress) future.channel().remoteAddress()).getAddress().toString();
                            LOGGER.trace("Sending message (close-on-send) {}", remoteEndpoint);
                        }

                        // If close-on-send is set, only send one message, and then close the connection.
                        Queue<Message> messageQueue = messageQueueMap.get(id);
                        // Only the head message is sent. The rest of the queue is reported as
                        // failed before the map entry is dropped below.
                        Message message = messageQueue.remove();
                        while (!messageQueue.isEmpty()) {
                            monitor.sendMessageFailed(messageQueue.remove(), PluginType.Client, name);
                        }

                        future.channel().writeAndFlush(message.getPayload().getBytes())
                                .addListener(new ChannelFutureListener() {
                                    @Override
                                    public void operationComplete(ChannelFuture future) throws Exception {
                                        // Whatever the write outcome, the channel is closed after
                                        // five seconds; success and cancellation differ only in
                                        // log level, and a failure logs its cause when one is
                                        // present.
                                        if (future.isDone()) {
                                            if (future.isSuccess()) {
                                                LOGGER.trace("Success - about to close connection (close-on-send)");
                                            } else if (future.isCancelled()) {
                                                LOGGER.info("Cancelled - about to close connection (close-on-send)");
                                            } else {
                                                if (future.cause() != null) {
                                                    LOGGER.error("Exception", future.cause());
                                                }
                                            }
                                            LOGGER.debug("Waiting five seconds to ensure that data has " +
                                                "been written before closing the connection...");
                                            Channel channel = future.channel();
                                            // The close is scheduled on the channel's own event
                                            // loop, so it runs on that channel's I/O thread after
                                            // 5000 ms and then triggers the close-future listener.
                                            channel.eventLoop().schedule(() -> { channel.close(); }, 5000, TimeUnit.MILLISECONDS);
                                        } else {
                                            LOGGER.error("Future isn't done! (close-on-send)");
                                        }
                                    }
                                });
                        // Reported as soon as the write is issued; it does not wait for the write
                        // listener above.
                        monitor.sendMessageSucceeded(message, PluginType.Client, name);
                        messageQueueMap.remove(this.id);
                    } else {
                        // Sending all pending messages
                        Queue<Message> messageQueue = messageQueueMap.get(this.id);
                        // Messages go out in queue order, and each is reported succeeded when its
                        // write is issued.
                        while (!messageQueue.isEmpty()) {
                            Message message = messageQueue.remove();
                            future.channel().writeAndFlush(message.getPayload().getBytes());
                            monitor.sendMessageSucceeded(message, PluginType.Client, name);
                        }
                        messageQueueMap.remove(id);
                        // Connectivity is confirmed only after the queue is empty, and the channel
                        // is then registered under this id in both directions.
                        monitor.connectivityConfirmed(endpoint, PluginType.Client, name);

                        // we need to add the connection to our endpoint and channel maps
                        this.idToChannel.put(id, future.channel());
                        this.channelToId.put(future.channel(), id);
                    }
                } else if (future.isCancelled()) {
                    // A cancelled attempt reports its queued messages failed and drops the queue.
                    LOGGER.warn("Unable to connect to '{}'; cancelled", endpoint);
                    Queue<Message> cancelledQueue = messageQueueMap.get(id);
                    while (!cancelledQueue.isEmpty()) {
                        monitor.sendMessageFailed(cancelledQueue.remove(), PluginType.Client, name);
                    }
                    messageQueueMap.remove(id);
                } else {
                    LOGGER.error("Unable to connect to '{}'", endpoint, future.cause());
                    // A failed connect reports connectivity lost with its cause, which the
                    // cancelled branch does not do, before failing each queued message.
                    monitor.connectivityLost(endpoint, PluginType.Client, name, future.cause());

                    Queue<Message> messageQueue = messageQueueMap.get(id);
                    while (!messageQueue.isEmpty()) {
                        Message message = messageQueue.remove();
                        monitor.sendMessageFailed(message, PluginType.Client, name);
                    }
                    messageQueueMap.remove(id);
                }
            } else {
                LOGGER.warn("Connection has not yet been established to {}", endpoint);
            }
        } finally {
            writeLock.unlock();
        }
    }


    /**
     * On graceful closing of a connection, removes the Channel and its id from the maps.
     *
     * @param ch       the associated Channel for the channel being closed.
     * @param id       the per-source id associated to the channel being closed
     * @param endpoint the endpoint associated to the channel being closed
     * @return true if the connection was removed from both maps
     */
    private boolean onConnectionClosedGracefullyPerSource(Channel ch, ConnectionPerSourceId id, AddressableEntity endpoint) {
        // Both maps must still hold the entries; a close-on-send channel was never registered, so
        // its close lands in the else branch.
        if (this.idToChannel.containsKey(id) && this.channelToId.containsKey(ch)) {
            // The two-argument remove deletes only when the key still maps to this exact value,
            // leaving a newer channel registered under the same id untouched.
            boolean removedFromChannelMap = this.channelToId.remove(ch, id);
            boolean removedFromEndpointMap = this.idToChannel.remove(id, ch);

            // Unlike the per-destination listener, the monitor is notified only when the
            // channel-map removal actually happened, and never in standalone mode.
            if (!this.standAlone && removedFromChannelMap) {
                LOGGER.debug("onConnectionClosedGracefully: endpoint = {}", endpoint);
                monitor.connectionClosedGracefully(endpoint, PluginType.Client, name);
            }
            LOGGER.trace("REMOVED FROM CHANNEL MAP: {}", removedFromChannelMap);
            LOGGER.trace("REMOVED FROM ENDPOINT MAP: {}", removedFromEndpointMap);

            // True only when both removals took effect.
            return removedFromChannelMap && removedFromEndpointMap;
        } else {
            LOGGER.debug("onConnectionClosed: connection has already been closed. endpoint = {}", endpoint);
            return false;
        }
    }
}
