/*
 * Watches exceptions on an HTTP client channel. When a read timeout arrives, it looks up that
 * channel's destination through the plugin and reports lost connectivity to the status monitor,
 * tagged with the plugin's type and name. The plugin and monitor are supplied at construction and
 * never replaced.
 */
package com.bbn.roger.plugin.core.io.handler;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.core.io.client.HttpNettyClientPlugin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports lost connectivity to the message status monitor when a read timeout occurs.
 */
public class HttpDisruptionDetectionHandler extends ChannelDuplexHandler {

  private final static Logger LOGGER =
          LoggerFactory.getLogger(HttpDisruptionDetectionHandler.class);

  private final MessageStatusMonitor monitor;
  private final HttpNettyClientPlugin plugin;

  public HttpDisruptionDetectionHandler(HttpNettyClientPlugin plugin, MessageStatusMonitor monitor) {
    this.monitor = monitor;
    this.plugin = plugin;
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    // Only read timeouts are reported. Any other exception is passed on to later handlers.
    if (cause instanceof ReadTimeoutException) {
      LOGGER.error("Caught a write timeout exception");
      Channel failedChannel = ctx.channel();
      URI dest = plugin.getDestinationAddress(failedChannel);
      // The destination URI is wrapped as an addressable entity so the monitor can tie the loss to
      // that peer. In this branch the exception is not passed to later handlers.
      monitor.connectivityLost(new AddressableEntity(dest),
              plugin.getType(), plugin.getName());
    } else {
      ctx.fireExceptionCaught(cause);
    }
  }
}
