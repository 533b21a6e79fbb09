/*
 * Outbound handler that installs the TLS handler at connect time, when the peer address is known,
 * and then removes itself from the pipeline.
 */
package com.bbn.roger.plugin.core.io.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.ssl.SslContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsClientOutboundHandler extends ChannelOutboundHandlerAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger(TlsClientOutboundHandler.class);
  private SslContext sslContext;

  public TlsClientOutboundHandler(SslContext sslContext) {
    this.sslContext = sslContext;
  }

  @Override
  public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress,
      SocketAddress localAddress, ChannelPromise promise) throws Exception {

    Channel ch = ctx.channel();
    InetSocketAddress peer = (InetSocketAddress) remoteAddress;

    // The TLS handler goes first in the pipeline, so all other handlers see plaintext. The peer
    // host and port are passed to the engine, and the handler is named so that TcpClientHandler
    // can find it for peer certificates.
    ch.pipeline().addFirst(HandlerNames.TLS_HANDLER.toString(),
        sslContext.newHandler(ch.alloc(), peer.getAddress().getHostAddress(),
            peer.getPort()));

    LOGGER.info("Added a new tls handler...");

    // Removing itself means this runs once per channel; later connects on the same pipeline would
    // not add a second TLS handler.
    ch.pipeline().remove(HandlerNames.TLS_CLIENT_OUTBOUND_HANDLER.toString());

    // The connect is forwarded only after the TLS handler is in place, so encryption covers the
    // connection from its start.
    ctx.connect(remoteAddress, localAddress, promise);
  }
}
