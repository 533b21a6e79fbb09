/*
 * Server-side inbound handler that registers each newly accepted connection with the plugin and
 * converts every read into a Message for the orchestrator. A raw ByteBuf is copied into a fresh
 * Message, while a read already decoded into a Message by an earlier stage is reused. Either way,
 * the source, creation timestamp and audit record are added. The plugin supplies a close listener
 * through setChannelClosedListener, and exceptionCaught swaps it for one that reports teardown of
 * this peer before closing the channel.
 */
package com.bbn.roger.plugin.core.io.handler;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.server.TcpNettyServerPlugin;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServerHandler extends ChannelInboundHandlerAdapter implements
    DisruptionTolerantHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(TcpServerHandler.class);

  private final TcpNettyServerPlugin plugin;
  private final Orchestrator orchestrator;
  /**
   * Stays null until the plugin calls setChannelClosedListener, and exceptionCaught checks for
   * that case.
   */
  private ChannelFutureListener closeListener;

  public TcpServerHandler(TcpNettyServerPlugin plugin, Orchestrator orchestrator) {
    this.plugin = plugin;
    this.orchestrator = orchestrator;
  }

  @Override
  public void setChannelClosedListener(ChannelFutureListener listener) {
    LOGGER.trace("setChannelClosedListener");
    this.closeListener = listener;
  }

  /**
   * Registers a newly connected client with the plugin.
   *
   * @param ctx the context used
   * @throws Exception declared by the overridden method; errors here are logged
   */
  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    // Registration is skipped for channels the plugin already knows. A failure here is only
    // logged, and the channel stays open.
    try {

      Channel channel = ctx.channel();
      if (plugin.isNewConnection(channel)) {
        String scheme = plugin.getProtocol();
        // The peer is keyed by its remote address as a URI; exceptionCaught builds the same URI
        // for teardown.
        URI peerUri = HandlerUtils.buildPeerUri(scheme, channel);
        AddressableEntity<URI> peer = new AddressableEntity<>(peerUri);
        plugin.onConnectionEstablished(ctx, peer, this);
      }
    } catch (Exception e) {
      LOGGER.error("Caught exception", e);
    }
  }

  @SuppressWarnings("Duplicates")
  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    // Any failure while building or handing off the message closes the connection. The finally
    // block releases msg whatever its type; the release only has an effect on reference-counted
    // objects, such as a ByteBuf.
    try {
      Channel channel = ctx.channel();
      ChannelId channelId = ctx.channel().id();
      LOGGER.debug("Received a message from channel #{}", channelId);

      Long startTime = System.currentTimeMillis();

      Message message;

      // A Message produced by an earlier pipeline stage is reused, so its existing payload is kept
      // and only the source, timestamp and audit record are added.
      if (msg instanceof Message) {
        message = (Message) msg;
      } else {
        message = new Message();

        ByteBuf byteBuf = (ByteBuf) msg;
        byte[] payload = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(payload);

        message.getPayload().setBytes(payload);
      }

      addSource(channel, message);

      message.setMetadataValue("create.timestamp", startTime);

      message.recordProvenanceEvent(
          new PluginExecutionAuditRecord(plugin.getName(), startTime, System.currentTimeMillis()));

      // The guard avoids building the verbose string when debug logging is off.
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

  /**
   * Closing the channel would fire the saved listener. So it is removed first and replaced by one
   * that calls onConnectionTornDown with this peer's URI. The URI is computed before the close and
   * captured by the lambda.
   */
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    LOGGER.error("Caught an exception", cause);
    Channel channel = ctx.channel();
    if (closeListener == null) {
      LOGGER
          .error(
              "Close listener for connection was not saved, so we can't replace it with a more suitable one.");
    } else {
      channel.closeFuture().removeListener(closeListener);
      URI peerUri = HandlerUtils.buildPeerUri(plugin.getProtocol(), channel);
      AddressableEntity<URI> peer = new AddressableEntity<>(peerUri);
      channel.closeFuture().addListener(f -> plugin.onConnectionTornDown(channel, peer));
    }
    ctx.close();
  }

  /**
   * Source pairs this side's address with the peer's, both as URIs using the plugin's protocol as
   * scheme.
   */
  private void addSource(Channel channel, Message message)
      throws URISyntaxException, UnknownHostException, RogerInstantiationException {
    URI rogerUri = HandlerUtils.buildRogerUri(plugin.getProtocol(), channel);
    URI peerUri = HandlerUtils.buildPeerUri(plugin.getProtocol(), channel);
    RogerConnection source = new RogerConnection(rogerUri, peerUri);
    message.setSource(source);
  }
}
