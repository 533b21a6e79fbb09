package com.bbn.roger.plugin.core.io.initializer;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.plugin.core.io.client.TcpNettyClientPlugin;
import com.bbn.roger.plugin.core.io.handler.HandlerNames;
import com.bbn.roger.plugin.core.io.handler.TcpClientHandler;
import com.bbn.roger.plugin.core.io.handler.TlsClientOutboundHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipeline for each outgoing TCP client channel. Framing comes from the plugin's decoder factory.
 */
public class TcpClientInitializer extends ChannelInitializer<SocketChannel> {
  private final TcpNettyClientPlugin plugin;
  private final SslContext sslContext;
  private final long readTimeout;
  private final TimeUnit readTimeoutUnit;
  private final MessageStatusMonitor monitor;

  private static final Logger LOGGER = LoggerFactory.getLogger(TcpClientInitializer.class);

  /**
   * Static function returning a new TcpClientInitializerBuilder.
   * @return a new TcpClientInitializerBuilder.
   */
  public static TcpClientInitializerBuilder newBuilder(){
    return new TcpClientInitializerBuilder();
  }

  /**
   * Constructor for TcpClientInitializer.
   * @param plugin {@link TcpNettyClientPlugin} used to create the frame decoder and the client handler
   * @param sslContext {@link SslContext} used to create the TLS handler
   * @param readTimeout The amount of time before the channel times out
   * @param readTimeoutUnit The unit matching readTimeout
   * @param monitor The {@link MessageStatusMonitor} used to keep track of the status of a message and the channel it
   * is being sent on.
   */
  public TcpClientInitializer(final TcpNettyClientPlugin plugin, final SslContext sslContext,
                              final long readTimeout, final TimeUnit readTimeoutUnit,
                              final MessageStatusMonitor monitor){
    this.plugin = plugin;
    this.sslContext = sslContext;
    this.readTimeout = readTimeout;
    this.readTimeoutUnit = readTimeoutUnit;
    this.monitor = monitor;
  }

  @Override
  protected void initChannel(final SocketChannel ch) throws Exception {
    // The timeout handler goes first, ahead of decoding. It closes the channel with an exception
    // when nothing is read within the period.
    if(readTimeout > 0){
      LOGGER.debug("Adding a write timeout handler with a timeout of {} {}", readTimeout, readTimeoutUnit);
      ch.pipeline().addLast(HandlerNames.READ_TIMEOUT_HANDLER.toString(),
          new ReadTimeoutHandler(readTimeout, readTimeoutUnit));
    }
    // Each channel gets a fresh decoder, because a ByteToMessageDecoder holds per-connection
    // state.
    ch.pipeline().addLast(HandlerNames.FRAME_DECODER.toString(),
      plugin.getDecoderFactory().newInstance());
    ch.pipeline().addLast(HandlerNames.FRAME_ENCODER.toString(),
      new ByteArrayEncoder());
    ch.pipeline().addLast(HandlerNames.TCP_CLIENT_HANDLER.toString(),
        new TcpClientHandler(plugin, monitor));
    // TLS is added after the client handler, and only when an SslContext is set.
    if(sslContext != null){
      ch.pipeline().addLast(HandlerNames.TLS_CLIENT_OUTBOUND_HANDLER.toString(),
          new TlsClientOutboundHandler(sslContext));
    }
  }

}
