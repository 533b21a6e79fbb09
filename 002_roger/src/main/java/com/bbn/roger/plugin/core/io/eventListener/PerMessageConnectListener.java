/*
 * Sends a single message over a freshly opened connection, closes the connection once the write
 * completes, and reports the result to the status monitor. Each instance is bound to one message,
 * and the connect outcome decides between writing it, logging a cancellation, or reporting the
 * send failed. The shared write lock is held for the handler's duration and released in finally.
 */
package com.bbn.roger.plugin.core.io.eventListener;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginType;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerMessageConnectListener
        implements ChannelFutureListener {
    private final Logger LOGGER = LoggerFactory.getLogger(PerMessageConnectListener.class.getName());

    private final Message message;
    private final String name;
    private final ReentrantReadWriteLock connectionLock;
    private final MessageStatusMonitor monitor;

    public PerMessageConnectListener(Message message, MessageStatusMonitor monitor, String name, ReentrantReadWriteLock connectionLock) {
        this.message = message;
        this.monitor = monitor;
        this.name = name;
        this.connectionLock = connectionLock;
    }


    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        ReentrantReadWriteLock.WriteLock writeLock = connectionLock.writeLock();
        writeLock.lock();

        try {

            if (future.isDone()) {
                if (future.isSuccess()) {
                    // The inner listener fires when the write future completes, whether it
                    // succeeded or not, and closes the channel at once with no delay.
                    future.channel()
                            .writeAndFlush(message.getPayload().getBytes())
                            .addListener(new ChannelFutureListener() {
                                @Override
                                public void operationComplete(ChannelFuture future) throws Exception {
                                    future.channel().close();
                                }
                            });
                    // Success is reported as soon as the write is issued, before its future
                    // completes.
                    monitor.sendMessageSucceeded(message, PluginType.Client, name);
                } else if (future.isCancelled()) {
                    LOGGER.warn("Unable to send message; cancelled {}", message);
                } else {
                    // The cause is the trailing argument, so SLF4J logs it as a throwable with its
                    // stack trace.
                    LOGGER.warn("Unable to send message {}", message, future.cause());
                    monitor.sendMessageFailed(message, PluginType.Client, name);
                }
            }
        } finally {
            writeLock.unlock();
        }

    }
}
