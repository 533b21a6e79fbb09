/*
 * Netty calls initChannel once for each accepted socket and builds a new pipeline from the
 * constructor's fields. Handlers are appended in order. Inbound bytes pass TLS, then the frame
 * decoder, then the fake handler. Strings the handler writes go back through the StringEncoder and
 * then TLS.
 */
package com.bbn.roger.plugin.core.io.testing;

import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.handler.HandlerNames;
import com.bbn.roger.plugin.core.io.parsing.ByteToMessageDecoderFactory;
import com.bbn.roger.plugin.core.io.server.TcpNettyServerPlugin;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.ssl.SslContext;

import java.util.Map;

/**
 * Pipeline for each connection accepted by a TCP server in fake-response mode: optional TLS,
 * framing, a string encoder for the canned replies, then the fake server handler.
 */
public class FakeTcpServerInitializer extends ChannelInitializer<SocketChannel> {

  private final TcpNettyServerPlugin plugin;
  private final Orchestrator orchestrator;
  private final SslContext sslContext;
  private final ByteToMessageDecoderFactory decoderFactory;
  private final Map<String, String> responses;

  public FakeTcpServerInitializer(TcpNettyServerPlugin plugin, Orchestrator orchestrator,
      SslContext sslContext, ByteToMessageDecoderFactory decoderFactory,
      Map<String, String> responses) {
    this.plugin = plugin;
    this.orchestrator = orchestrator;
    this.sslContext = sslContext;
    this.decoderFactory = decoderFactory;
    this.responses = responses;
  }

  @Override
  protected void initChannel(SocketChannel ch) throws Exception {
    // A null SslContext means plain TCP. When it is present, TLS must come first so every later
    // handler sees decrypted bytes.
    if (sslContext != null) {
      ch.pipeline().addLast(HandlerNames.TLS_HANDLER.toString(),
          sslContext.newHandler(ch.alloc()));
    }
    // A new decoder is made for each channel because a Netty byte-to-message decoder holds
    // partial-frame state for its one connection.
    ch.pipeline().addLast(HandlerNames.FRAME_DECODER.toString(),
        decoderFactory.newInstance());
    ch.pipeline().addLast(HandlerNames.FRAME_ENCODER.toString(),
        new StringEncoder());
    // All connections receive the same responses map object.
    ch.pipeline().addLast(HandlerNames.TCP_SERVER_HANDLER.toString(),
        new FakeTcpServerHandler(plugin, orchestrator, responses));
  }
}
