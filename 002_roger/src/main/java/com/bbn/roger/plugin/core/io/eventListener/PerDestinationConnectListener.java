/*
 * Handles the completion of a connect attempt to one destination URI. It drains that destination's
 * queued messages and reports each outcome to the status monitor. The caller supplies shared maps
 * (id to channel, channel to id, id to pending queue) and a read-write lock, and this listener
 * changes the maps only while holding the write lock. On success it either sends one message and
 * closes the channel after a delay, or sends the whole queue and registers the channel in both
 * maps; a close-future listener later unregisters it. On failure or cancellation, every queued
 * message is reported failed and the queue entry is removed.
 */
package com.bbn.roger.plugin.core.io.eventListener;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginType;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.net.URI;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChannelFutureListener for when a per-destination network connection is completed.
 */
public class PerDestinationConnectListener
        implements ChannelFutureListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerDestinationConnectListener.class.getName());

    private final URI id;
    private final MessageStatusMonitor monitor;
    private final String name;
    /**
     * Shared with the caller and kept as the inverse of channelToId; both maps are filled only on
     * the persistent (not close-on-send) path.
     */
    private final Map<URI, Channel> idToChannel;
    private final Map<Channel,URI> channelToId;
    /**
     * Pending messages keyed by destination; the entry for id is removed on every completed
     * connect outcome, but left in place when the future is not yet done.
     */
    private final Map<URI,Queue<Message>> messageQueueMap;
    /**
     * When true the connection carries a single message and is then closed; when false it stays
     * open and is registered in both maps.
     */
    private final boolean closeOnSend;
    /**
     * When true, graceful closes still unregister the channel but are not reported to the monitor.
     */
    private final boolean standAlone;
    private final ReentrantReadWriteLock connectionLock;


    public PerDestinationConnectListener(URI id,
                                         MessageStatusMonitor monitor,
                                         String name,
                                         Map<URI,Channel> idToChannel,
                                         Map<Channel,URI> channelToId,
                                         Map<URI,Queue<Message>> messageQueueMap,
                                         boolean closeOnSend,
                                         boolean standAlone,
                                         ReentrantReadWriteLock connectionLock) {
        this.id = id;
        this.monitor = monitor;
        this.name = name;
        this.idToChannel =  idToChannel;
        this.channelToId = channelToId;
        this.messageQueueMap = messageQueueMap;
        this.closeOnSend = closeOnSend;
        this.standAlone = standAlone;
        this.connectionLock = connectionLock;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        // The write lock is held for the whole handler, so draining the queue and editing the maps
        // are exclusive with respect to other holders of the shared lock; finally releases it even
        // if a monitor call throws.
        ReentrantReadWriteLock.WriteLock writeLock = connectionLock.writeLock();
        writeLock.lock();
        try {
            AddressableEntity<URI> endpoint = new AddressableEntity<>(id);
            // The else branch only logs and leaves the queue untouched for this id.
            if (future.isDone()) {
                if (future.isSuccess()) {
                    Channel channel = future.channel();

                    // Runs on any close of the channel, including the delayed close-on-send close,
                    // to unregister it from both maps.
                    ChannelFutureListener closeFutureListener = closeFuture -> onConnectionClosedGracefullyPerDest(channel, id, endpoint);

                    channel.closeFuture().addListener(closeFutureListener);
                    LOGGER.debug("Connection established to endpoint '{}'", endpoint);

                    // Example: with three queued messages, the first is written and reported
                    // succeeded, the other two are reported failed, and the id's queue entry is
                    // dropped; the channel is never put in the maps here. The queue must hold at
                    // least one message, since Queue.remove throws when empty.
                    if (closeOnSend) {
                        // If close-on-send is set, only send one message, and then close the connection.
                        Queue<Message> messageQueue = messageQueueMap.get(id);
                        // Only the head message is sent. Any remaining queued messages are
                        // reported as failed before the map entry is removed below.
                        Message message = messageQueue.remove();
                        while (!messageQueue.isEmpty()) {
                            monitor.sendMessageFailed(messageQueue.remove(), PluginType.Client, name);
                        }

                        // The success report further down follows issuing this write; it does not
                        // wait for the write future.
                        channel.writeAndFlush(message.getPayload().getBytes())
                                .addListener(new ChannelFutureListener() {
                                    @Override
                                    public void operationComplete(ChannelFuture future) throws Exception {
                                        LOGGER.debug("Waiting five seconds to " +
                                                "ensure that data has been written before closing the connection...");
                                        // Closing is deferred 5000 ms on the channel's own event
                                        // loop, per the log message, and that close then fires the
                                        // close-future listener registered above.
                                        future.channel().eventLoop().schedule(() -> {
                                            future.channel().close();
                                        }, 5000, TimeUnit.MILLISECONDS);
                                    }
                                });
                        monitor.sendMessageSucceeded(message, PluginType.Client, name);
                        messageQueueMap.remove(id);
                    } else {
                        // Sending all pending messages
                        Queue<Message> messages = messageQueueMap.get(id);
                        // Messages are written in queue order, and each is reported succeeded once
                        // its write is issued, not when the write completes.
                        while (!messages.isEmpty()) {
                            Message message = messages.remove();
                            channel.writeAndFlush(message.getPayload().getBytes());
                            monitor.sendMessageSucceeded(message, PluginType.Client, name);
                        }
                        messageQueueMap.remove(id);
                        // Connectivity is confirmed only after the queue is drained, and the
                        // channel is then registered in both directions so the close listener can
                        // find it.
                        monitor.connectivityConfirmed(endpoint, PluginType.Client, name);
                        // we need to add the connection to our endpoint and channel maps
                        this.idToChannel.put(id, channel);
                        this.channelToId.put(channel, id);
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
                    // The cause is the trailing argument with no placeholder, so SLF4J logs it as
                    // a throwable with its stack trace.
                    LOGGER.error("Unable to connect to '{}'", endpoint, future.cause());
                    // Unlike the cancelled branch, a failed connect also reports connectivity lost
                    // with its cause before failing each queued message.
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
     * @param ch the associated Channel for the channel being closed.
     * @param id the destination URI associated to the channel being closed
     * @param endpoint the endpoint associated to the channel being closed
     * @return true if the connection was removed from both maps
     */
    private boolean onConnectionClosedGracefullyPerDest(Channel ch, URI id, AddressableEntity endpoint) {
        // Both lookups must hit; a close-on-send channel was never registered, so its close lands
        // in the else branch and returns false.
        if(this.idToChannel.containsKey(id) && this.channelToId.containsKey(ch)) {
            // The two-argument remove deletes an entry only if it still maps to this exact channel
            // or id, leaving a newer connection registered under the same id in place.
            boolean removedFromChannelMap = this.channelToId.remove(ch,id);
            boolean removedFromEndpointMap = this.idToChannel.remove(id,ch);

            // Standalone mode skips the monitor notification but the channel has already been
            // unregistered above.
            if(!this.standAlone) {
                LOGGER.debug("onConnectionClosedGracefully: endpoint = {}", endpoint);
                monitor.connectionClosedGracefully(endpoint, PluginType.Client, name);
            }
            LOGGER.trace("REMOVED FROM CHANNEL MAP: {}", removedFromChannelMap);
            LOGGER.trace("REMOVED FROM ENDPOINT MAP: {}", removedFromEndpointMap);
            // True only when both removals took effect.
            return removedFromChannelMap && removedFromEndpointMap;
        }else{
            LOGGER.debug("onConnectionClosed: connection has already been closed. endpoint = {}", endpoint);
            return false;
        }
    }
}
