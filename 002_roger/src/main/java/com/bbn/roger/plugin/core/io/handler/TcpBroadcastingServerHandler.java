/*
 * Turns each inbound TCP read into a Message and passes it to the orchestrator. A read that is
 * already a Message is reused; anything else is treated as a ByteBuf whose readable bytes become
 * the payload. Each message gets a source connection built from the channel with the tcp scheme, a
 * create.timestamp and a provenance record, and the inbound object is released afterwards.
 * Channels that the plugin reports as new are registered by peer URI when they become active.
 */
package com.bbn.roger.plugin.core.io.handler;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.server.TcpBroadcastingServerPlugin;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpBroadcastingServerHandler extends ChannelInboundHandlerAdapter {
  private static final Logger LOGGER = LoggerFactory.getLogger(TcpBroadcastingServerHandler.class);

  private final TcpBroadcastingServerPlugin plugin;
  private final Orchestrator orchestrator;

  private static final String PROTOCOL = "tcp";

  public TcpBroadcastingServerHandler(TcpBroadcastingServerPlugin plugin,
      Orchestrator orchestrator) {
    this.plugin = plugin;
    this.orchestrator = orchestrator;
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    Channel channel = ctx.channel();

    // Registration is keyed by a peer URI that HandlerUtils builds with the tcp scheme.
    if (plugin.isNewConnection(channel)) {
      URI peerUri = HandlerUtils.buildPeerUri(PROTOCOL, channel);
      AddressableEntity<URI> peer = new AddressableEntity<>(peerUri);
      plugin.onConnectionEstablished(channel, peer);
    }
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    try {
      Channel channel = ctx.channel();
      ChannelId channelId = ctx.channel().id();
      LOGGER.debug("Received a message from channel #{}", channelId);

      Long startTime = System.currentTimeMillis();
      Message message;
      if (msg instanceof Message) {
        message = (Message) msg;
      } else {
        message = new Message();
        // An object that is neither a Message nor a ByteBuf fails this cast; Netty routes the
        // exception to exceptionCaught, which closes the channel.
        ByteBuf byteBuf = (ByteBuf) msg;
        byte[] payload = new byte[byteBuf.readableBytes()];

        byteBuf.readBytes(payload);
        message.getPayload().setBytes(payload);
      }

      addSource(channel, message);
      // startTime is taken before the payload copy, so the provenance record spans the copy, the
      // source lookup and this metadata step.
      message.setMetadataValue("create.timestamp", startTime);
      message.recordProvenanceEvent(
          new PluginExecutionAuditRecord(plugin.getName(), startTime, System.currentTimeMillis()));
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(message.toStringVerbose());
      }
      orchestrator.messageReceived(message);
    } finally {
      // The inbound object is released whether or not processing succeeds, because it is not
      // forwarded down the pipeline. ReferenceCountUtil.release does nothing for objects that are
      // not reference-counted.
      ReferenceCountUtil.release(msg);
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    LOGGER.error("Caught an exception", cause);
    ctx.close();
  }


  private void addSource(Channel channel, Message message)
      throws URISyntaxException, UnknownHostException, RogerInstantiationException {

    URI rogerUri = HandlerUtils.buildRogerUri(PROTOCOL, channel);
    URI peerUri = HandlerUtils.buildPeerUri(PROTOCOL, channel);

    RogerConnection source = new RogerConnection(rogerUri, peerUri);
    message.setSource(source);
  }
}
