/*
 * Builds the Netty pipeline for each outgoing HTTP client connection. initChannel adds, in order,
 * the HTTP codec, an aggregator that joins a response into one object of at most maxFrameLength
 * content bytes, a chunked writer, an optional read timeout, a disruption detector, the client
 * handler and, when TLS is configured, an outbound TLS handler. The one mutable field is the
 * message for the next channel's client handler: a caller sets it with
 * setNextChannelOriginalMessage before the connection is made, and initChannel passes it on and
 * then clears it.
 */
package com.bbn.roger.plugin.core.io.initializer;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.client.HttpNettyClientPlugin;
import com.bbn.roger.plugin.core.io.handler.HandlerNames;
import com.bbn.roger.plugin.core.io.handler.HttpClientHandler;
import com.bbn.roger.plugin.core.io.handler.HttpDisruptionDetectionHandler;
import com.bbn.roger.plugin.core.io.handler.TlsClientOutboundHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientInitializer extends ChannelInitializer<SocketChannel> {
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientInitializer.class);

  private final SslContext sslContext;
  private final Orchestrator orchestrator;
  private final HttpNettyClientPlugin plugin;
  /**
   * Largest aggregated HTTP content in bytes; the builder's default is 8 * 1024.
   */
  private final int maxFrameLength;
  /**
   * A value above zero adds a ReadTimeoutHandler, e.g. 30 with SECONDS raises a read timeout and
   * closes the channel after 30 seconds with no data read.
   */
  private final long readTimeout;
  private final TimeUnit readTimeoutUnit;
  private final MessageStatusMonitor monitor;

  //Original message handed to the HttpClientHandler of the next channel
  private Message nextChannelOriginalMessage;

  public static HttpClientInitializerBuilder newBuilder(){
    return new HttpClientInitializerBuilder();
  }

  /**
   * readTimeout and readTimeoutUnit set the read timeout. A value of 0 or less adds no
   * timeout handler.
   */
  public HttpClientInitializer(final SslContext sslContext,
                               final Orchestrator orchestrator,
                               final HttpNettyClientPlugin plugin,
                               final int maxFrameLength,
                               final long readTimeout,
                               final TimeUnit readTimeoutUnit,
                               final MessageStatusMonitor monitor){
    this.sslContext = sslContext;
    this.orchestrator = orchestrator;
    this.plugin = plugin;
    this.maxFrameLength = maxFrameLength;
    this.readTimeout = readTimeout;
    this.readTimeoutUnit = readTimeoutUnit;
    this.monitor = monitor;
  }

  /**
   * Used by a plugin to specify which message is used to handle the response message.
   * This value should be set AFTER this initializer is constructed, but BEFORE it is used
   * to create a channel.
   * @param nextChannelOriginalMessage the original message passed to the next channel's client handler
   */
  public void setNextChannelOriginalMessage(final Message nextChannelOriginalMessage){
    this.nextChannelOriginalMessage = nextChannelOriginalMessage;
  }

  @Override
  protected void initChannel(final SocketChannel ch) throws Exception {
    ch.pipeline().addLast(HandlerNames.HTTP_CLIENT_CODEC.toString(), new HttpClientCodec());
    ch.pipeline().addLast(HandlerNames.HTTP_AGGREGATOR.toString(),
        new HttpObjectAggregator(maxFrameLength){
          @Override
          protected void handleOversizedMessage(final ChannelHandlerContext ctx,
                                                final HttpMessage oversized) throws Exception {
            // The header may be absent, in which case the logged length is null; the base class
            // then handles the oversized message.
            LOGGER.error("Not processing oversized HttpMessage: "
                + "content-length (from header)={} (max content length allowed={})",
                oversized.headers().get(HttpHeaderNames.CONTENT_LENGTH),
                maxContentLength());
            super.handleOversizedMessage(ctx, oversized);
          }
        });
    ch.pipeline().addLast(HandlerNames.HTTP_CHUNKED_WRITE_HANDLER.toString(), new ChunkedWriteHandler());

    // Placed ahead of the detector and the client handler so its timeout exception passes through
    // them.
    if(readTimeout > 0){
        ch.pipeline().addLast(HandlerNames.READ_TIMEOUT_HANDLER.toString(), new ReadTimeoutHandler(readTimeout, readTimeoutUnit));
    }

    ch.pipeline().addLast(HandlerNames.HTTP_DISRUPTION_DETECTOR.toString(), new HttpDisruptionDetectionHandler(plugin, monitor));

    // Hands over whatever message was last set; if none was set since the previous channel, this
    // handler gets null.
    ch.pipeline().addLast(HandlerNames.HTTP_CLIENT_HANDLER.toString(),
        new HttpClientHandler(plugin, orchestrator, nextChannelOriginalMessage));
    // With a null context no TLS handler is added. Otherwise it is appended after the client
    // handler, so writes issued on the channel itself pass this handler before the others.
    if(sslContext != null){
      ch.pipeline().addLast(HandlerNames.TLS_CLIENT_OUTBOUND_HANDLER.toString(),
          new TlsClientOutboundHandler(sslContext));
    }
    //Erase the original message
    nextChannelOriginalMessage = null;
  }
}
