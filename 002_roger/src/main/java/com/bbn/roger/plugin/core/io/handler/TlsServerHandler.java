/*
 * Server-side inbound handler for TLS connections whose identity rules depend on the plugin's
 * mutual-auth setting. When mutual auth is REQUIRED, a peer is registered only after a successful
 * handshake and is keyed by its certificate principal name. Otherwise it is registered on
 * activation and keyed by its address URI. Reads become Messages carrying that identity, plus a
 * Subject with the peer's certificates under mutual auth. exceptionCaught swaps the plugin's saved
 * close listener for a teardown callback that uses the same key.
 */
package com.bbn.roger.plugin.core.io.handler;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.server.NettyServerPlugin;
import com.bbn.roger.plugin.core.io.server.TcpNettyServerPlugin;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsServerHandler extends ChannelInboundHandlerAdapter implements
    DisruptionTolerantHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(TlsServerHandler.class);

  private final TcpNettyServerPlugin plugin;
  private final Orchestrator orchestrator;
  /**
   * Set by the plugin through setChannelClosedListener; while it is null, exceptionCaught can only
   * close the channel.
   */
  private ChannelFutureListener closeListener;

  public TlsServerHandler(TcpNettyServerPlugin plugin,
      Orchestrator orchestrator) {
    this.plugin = plugin;
    this.orchestrator = orchestrator;
  }

  @Override
  public void setChannelClosedListener(ChannelFutureListener listener) {
    LOGGER.trace("setChannelClosedListener");
    this.closeListener = listener;
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) {
    Channel channel = ctx.channel();
    try {
      // Under REQUIRED mutual auth the peer's identity is unknown until the handshake finishes, so
      // registration is left to userEventTriggered. Any failure here closes the channel.
      if (plugin.isNewConnection(channel)
          && !plugin.getMutualAuth().equals(NettyServerPlugin.MutualAuthOptions.REQUIRED.toString())) {
        URI peerUri = HandlerUtils.buildPeerUri(plugin.getProtocol(), channel);
        AddressableEntity<URI> endpoint = new AddressableEntity<>(peerUri);
        plugin.onConnectionEstablished(ctx, endpoint, this);
      }
    } catch (Exception e) {
      LOGGER.error("Caught exception", e);
      ctx.close();
    }
  }

  @SuppressWarnings("CatchMayIgnoreException")
  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
    // Only handshake completion events are handled, and any other event is ignored. A failed
    // handshake closes the channel, whatever the mutual-auth setting is.
    try {
      if (evt instanceof SslHandshakeCompletionEvent) {
        SslHandshakeCompletionEvent sslEvt = (SslHandshakeCompletionEvent) evt;
        if (sslEvt.equals(SslHandshakeCompletionEvent.SUCCESS)) {
          // On success, only REQUIRED mutual auth registers here; the other modes already
          // registered in channelActive.
          if (plugin.getMutualAuth().equals(NettyServerPlugin.MutualAuthOptions.REQUIRED.toString())) {
            SslHandler sslHandler = (SslHandler) ctx.pipeline()
                .get(HandlerNames.TLS_HANDLER.toString());

            if (Objects.isNull(sslHandler)) {
              throw new RuntimeException("Ssl handler should not be null");
            }

            // Each missing piece of session state throws, which lands in the catch below and
            // closes the channel instead of registering a peer without an identity.
            SSLSession session = Objects
                .requireNonNull(sslHandler.engine().getSession(), "Session cannot be null");
            Principal localPrincipal = Objects
                .requireNonNull(session.getLocalPrincipal(), "Local principal cannot be null");
            Principal peerPrincipal = Objects
                .requireNonNull(session.getPeerPrincipal(), "Peer principal cannot be null");

            LOGGER.debug("SESSION INFO: {}", session);
            LOGGER.debug("PEER INFO: {}", peerPrincipal);
            LOGGER.debug("LOCAL INFO: {}", localPrincipal);

            LOGGER.debug("Local principal: " + localPrincipal.getName());
            LOGGER.info("Accepted a connection from: " + peerPrincipal.getName());
            // The endpoint is keyed by the peer principal's name, a certificate subject, rather
            // than by address; exceptionCaught uses the same name for teardown.
            AddressableEntity<String> endpoint = new AddressableEntity<>(peerPrincipal.getName());
            plugin.onConnectionEstablished(ctx, endpoint, this);
          }
        } else {
          LOGGER.error("SSL handshake failed, closing channel");
          ctx.close();
        }
      }
    } catch (Exception e) {
      LOGGER.error("Exception occurred while trying to process SSL handshake.", e);
      ctx.close();
    }
  }

  @SuppressWarnings("Duplicates")
  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    // Every read is assumed to be a raw ByteBuf. Any failure, including a missing handler or
    // principal under mutual auth, is logged and closes the channel, and the finally block always
    // releases the buffer.
    try {
      ChannelId channelId = ctx.channel().id();
      LOGGER.debug("Received a message from channel #{}", channelId);
      Message message;

      message = new Message();

      Long startTime = System.currentTimeMillis();

      // The source is set before the payload is copied, so a missing principal under mutual auth
      // aborts the read before any bytes are consumed.
      addSource(ctx, message);

      message.setMetadataValue("create.timestamp", startTime);

      ByteBuf byteBuf = (ByteBuf) msg;
      byte[] payload = new byte[byteBuf.readableBytes()];
      byteBuf.readBytes(payload);

      message.getPayload().setBytes(payload);

      // Under REQUIRED mutual auth the message also carries a read-only Subject built from the
      // peer principal and peer certificates, with no private credentials.
      if (plugin.getMutualAuth().equals(NettyServerPlugin.MutualAuthOptions.REQUIRED.toString())) {
        SslHandler sslHandler = (SslHandler) ctx.pipeline().get(HandlerNames.TLS_HANDLER.toString());
        if (Objects.isNull(sslHandler)) {
          throw new RuntimeException("Ssl handler should not be null");
        }
        SSLSession session = sslHandler.engine().getSession();
        Set<Principal> principals = new HashSet<>();
        principals.add(session.getPeerPrincipal());
        Set<Certificate> certs = new HashSet<>();
        certs.addAll(Arrays.asList(session.getPeerCertificates()));
        Subject subject = new Subject(true, principals, certs, new HashSet<>());

        message.setSubject(subject);
      }

      message.recordProvenanceEvent(
          new PluginExecutionAuditRecord(plugin.getName(), startTime, System.currentTimeMillis()));

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(message.toStringVerbose());
      }

      orchestrator.messageReceived(message);

    } catch (Exception e) {
      LOGGER.error("Caught exception while trying to parse message", e);
      ctx.close();
    } finally {
      ReferenceCountUtil.release(msg);
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    LOGGER.error("Caught an exception. ", cause);
    // With no saved listener the channel is simply closed. Otherwise the saved listener is
    // replaced by a teardown callback whose peer key matches the key used at registration time.
    if (closeListener == null) {
      LOGGER
          .error(
              "Close listener for connection was not saved, so we can't replace it with a more suitable one.");
      ctx.close();
    } else {
      SslHandler sslHandler = (SslHandler) ctx.pipeline().get(HandlerNames.TLS_HANDLER.toString());
      // The principal name is the key under mutual auth; without an SslHandler it cannot be found,
      // so the channel closes with no teardown callback.
      if (plugin.getMutualAuth().equals(NettyServerPlugin.MutualAuthOptions.REQUIRED.toString())) {
        if (Objects.isNull(sslHandler)) {
          LOGGER
              .error(
                  "SSL handler should not be null, cannot find required info to enable disruption tolerance.");
          ctx.close();
          return;
        }
        SSLSession session = Objects
            .requireNonNull(sslHandler.engine().getSession(), "Session cannot be null");
        AddressableEntity<String> peer = new AddressableEntity<>(session.getPeerPrincipal().getName());
        Channel channel = ctx.channel();
        channel.closeFuture().removeListener(closeListener);
        // The peer name is read from the session before the close and captured by the lambda, so
        // the callback does not depend on session state after closing.
        channel.closeFuture().addListener(f -> plugin.onConnectionTornDown(channel, peer));

      } else {
        // Without REQUIRED mutual auth the peer is keyed by its address URI, the same key
        // channelActive registered it under.
        Channel channel = ctx.channel();
        URI peerUri = HandlerUtils.buildPeerUri(plugin.getProtocol(), channel);
        AddressableEntity<URI> peer = new AddressableEntity<>(peerUri);
        channel.closeFuture().removeListener(closeListener);
        channel.closeFuture().addListener(f -> plugin.onConnectionTornDown(channel, peer));
      }
      ctx.close();
    }
  }

  /**
   * Under REQUIRED mutual auth, both ends are identified by their certificate principal names
   * rather than their socket addresses. Each null check throws with a named message, and
   * channelRead catches that and closes the channel.
   */
  private void addSource(ChannelHandlerContext ctx, Message message)
      throws URISyntaxException, RogerInstantiationException, SSLPeerUnverifiedException {
    if (plugin.getMutualAuth().equals(NettyServerPlugin.MutualAuthOptions.REQUIRED.toString())) {
      SslHandler sslHandler = Objects.requireNonNull((SslHandler) ctx
              .pipeline().get(HandlerNames.TLS_HANDLER.toString()),
          "SSL Handler cannot be null");
      SSLSession session = Objects
          .requireNonNull(sslHandler.engine().getSession(), "Session cannot be null");
      Principal peerPrincipal = Objects
          .requireNonNull(session.getPeerPrincipal(), "Peer principal cannot be null");
      Principal localPrincipal = Objects
          .requireNonNull(session.getLocalPrincipal(), "Local principal cannot be null");

      String peerName = Objects
          .requireNonNull(peerPrincipal.getName(), "Peer principal name cannot be null");
      String localName = Objects
          .requireNonNull(localPrincipal.getName(), "Local principal name cannot be null");

      AddressableEntity<String> peer = new AddressableEntity<>(peerName);
      AddressableEntity<String> local = new AddressableEntity<>(localName);
      RogerConnection source = new RogerConnection(local, peer);
      message.setSource(source);

    } else {
      Channel channel = ctx.channel();
      String scheme = plugin.getProtocol();
      // Without mutual auth, the source is the pair of local and remote addresses as URIs, with
      // the plugin's protocol as scheme.
      URI rogerUri = HandlerUtils.buildRogerUri(scheme, channel);
      URI peerUri = HandlerUtils.buildPeerUri(scheme, channel);
      RogerConnection source = new RogerConnection(rogerUri, peerUri);
      message.setSource(source);
    }
  }
}
