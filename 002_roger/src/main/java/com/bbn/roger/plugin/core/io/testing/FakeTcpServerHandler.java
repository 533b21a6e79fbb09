package com.bbn.roger.plugin.core.io.testing;

import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.handler.HandlerNames;
import com.bbn.roger.plugin.core.io.server.TcpNettyServerPlugin;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSession;
import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeTcpServerHandler extends ChannelInboundHandlerAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger(FakeTcpServerHandler.class);

  /**
   * Read on every message for its protocol, which decides whether TLS peer details are extracted.
   */
  TcpNettyServerPlugin plugin;
  private Orchestrator orchestrator;
  /**
   * Maps an exact request string to the reply sent back; a request with no matching key makes
   * sendResponse throw.
   */
  private Map<String, String> responses;


  public FakeTcpServerHandler(TcpNettyServerPlugin plugin, Orchestrator orchestrator,
      Map<String, String> responses) {
    this.plugin = plugin;
    this.orchestrator = orchestrator;
    this.responses = responses;
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    // take message and give to orchestrator
    try {


      Message message = new Message();

      // This one start time serves as the create.timestamp metadata and as the audit record's
      // start, so the two agree.
      Long startTime = System.currentTimeMillis();
      // The casts rely on the channel using socket addresses, as TCP channels do; getHostName may
      // trigger a reverse name lookup.
      InetSocketAddress rogerSocketAddress = (InetSocketAddress) ctx.channel().localAddress();
      InetSocketAddress peerSocketAddress = (InetSocketAddress) ctx.channel().remoteAddress();

      URI rogerUri = new URI("tcp://" + rogerSocketAddress.getHostName() + ":" +
          rogerSocketAddress.getPort());

      URI peerUri = new URI("tcp://" + peerSocketAddress.getHostName() + ":" +
          peerSocketAddress.getPort());

      // set source and dest
      message.setSource(rogerUri, peerUri);

      message.setMetadataValue("create.timestamp", startTime);


      // extract message bytes

      ByteBuf byteBuf = (ByteBuf) msg;
      // grab bytes
      byte[] payload = new byte[byteBuf.readableBytes()];
      // Reading advances the buffer's reader index; the buffer itself is released in the finally
      // block.
      byteBuf.readBytes(payload);


      // now, let's set it as the payload
      message.getPayload().setBytes(payload);


      // now, if this was via TLS, set subject

      if (plugin.getProtocol().equals(TcpNettyServerPlugin.SupportedProtocols.TLS.toString())) {
        // The TLS handler is fetched by its registered pipeline name; null means the pipeline has
        // no handler under that name even though the protocol is TLS.
        SslHandler sslHandler = ((SslHandler) ctx.pipeline().get(HandlerNames.TLS_HANDLER
            .toString()));

        if (sslHandler == null) {
          throw new RuntimeException("Ssl handler should not be null");
        }
        SSLSession session = sslHandler.engine().getSession();

        Set<Principal> principals = new HashSet<>();
        // Both peer lookups throw SSLPeerUnverifiedException when the peer has not been
        // authenticated.
        principals.add(session.getPeerPrincipal());
        Set<Certificate> certs = new HashSet<>();
        certs.addAll(Arrays.asList(session.getPeerCertificates()));

        // The Subject is read-only, because the first argument is true, and it carries no private
        // credentials.
        message.setSubject(new Subject(true, principals, certs, new HashSet()));

      }


      message.recordProvenanceEvent(new PluginExecutionAuditRecord(FakeTcpServerHandler.class.getSimpleName(),
          startTime, System.currentTimeMillis()));

      // now, send to orchestrator
      orchestrator.messageReceived(message);

      // send message back to client
      sendResponse(new String(payload), ctx);

    } finally {
      // Releasing in finally frees the inbound buffer even if the orchestrator or the response
      // lookup throws, because the message is not passed further down the pipeline.
      ReferenceCountUtil.release(msg);
    }

  }

  /**
   * Sends the response to the request
   *
   * @param request the request
   * @param ctx the network context
   */
  private void sendResponse(String request, ChannelHandlerContext ctx) {
    // The match must be exact and uses the whole received buffer, so a read of "ping\n" does not
    // match the key "ping".
    if (!responses.containsKey(request)) {
      throw new RuntimeException("No response message matches string '" + request + "'");
    }

    LOGGER.info("Received '" + request + "', sending '" + responses.get(request) + "'");
    ctx.writeAndFlush(responses.get(request));

  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    LOGGER.error("Caught an exception. ", cause);
    // This also closes the connection after the exception channelRead throws when no response
    // matches.
    ctx.close();
  }
}
