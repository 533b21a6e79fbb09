/*
 * Turns every read on a client-side connection into a Message for the plugin's orchestrator, and
 * reports lost connectivity to the status monitor. channelRead drops responses when the plugin
 * closes on send. Otherwise it rejects channels the plugin did not establish, then fills in the
 * source, an optional reply destination, the timestamp, the payload, the TLS peer identity and an
 * audit record before handing the message off. Outbound writes pass through unchanged, and read
 * timeouts or I/O errors unregister the channel and close it.
 */
package com.bbn.roger.plugin.core.io.handler;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.JsonPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.plugin.core.io.client.TcpNettyClientPlugin;
import com.bbn.roger.plugin.io.ConnectionMode;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelPromise;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSession;
import javax.security.auth.Subject;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpClientHandler extends ChannelDuplexHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(TcpClientHandler.class);

  /**
   * Supplies the protocol, connection mode, channel bookkeeping and orchestrator that each read
   * and failure path consults.
   */
  private TcpNettyClientPlugin plugin;
  /**
   * Told about lost connectivity only from exceptionCaught.
   */
  private MessageStatusMonitor monitor;

  public TcpClientHandler(TcpNettyClientPlugin plugin, MessageStatusMonitor monitor) {
    this.plugin = plugin;
    this.monitor = monitor;
  }

  /**
   * Here we are receiving a message from one of the channels.
   *
   * <p>A new message is built from the response and handed to the orchestrator.
   *
   * @param ctx the context, which can be used to obtain the pipeline, etc
   * @param msg the netty data to be retrieved and (de)serialized
   * @throws Exception anything really in the deserialization process
   */
  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    // The handler consumes the buffer and never forwards it, so the finally block must release it
    // whichever path is taken, including the early return and the thrown rejection.
    try {
      // With close-on-send the plugin expects no replies, so the bytes are only logged as
      // upper-case hex (bytes 0x0a, 0xff become "0AFF") and discarded.
      if (plugin.getCloseOnSend()) {
        ByteBuf byteBuf = (ByteBuf) msg;
        byte[] payload = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(payload);

        String hexString = new String(Hex.encodeHex(payload)).toUpperCase();
        LOGGER.warn("Close on send was 'true', but we just received a response:"
            + "\n\tThe payload as a hex string: " + hexString
            + "\nDropping this message on the floor.");
        return;
      }

      Channel channel = ctx.channel();

      ChannelId channelId = channel.id();

      LOGGER.debug("Received a message from channel #{}", channelId);

      Message message = new Message();

      // One timestamp serves both as the create.timestamp metadata and as the start of the audit
      // record below.
      Long startTime = System.currentTimeMillis();

      InetSocketAddress socketAddress = (InetSocketAddress) channel.remoteAddress();

      // Only used to name the peer in the rejection message; the message's own source URIs are
      // built by addSource with the plugin's protocol as scheme.
      URI remoteURI = new URI(
          "tcp://" + socketAddress.getAddress().getHostAddress() + ":" + socketAddress.getPort());

      // The thrown exception propagates to exceptionCaught, which acts only on read timeouts and
      // I/O errors, so this rejection is logged and the channel stays open.
      if (!plugin.establishedConnectionTo(channel)) {
        throw new RuntimeException(
            "Received a response from an unidentified source: " + remoteURI.toString());
      }

      addSource(channel, message);

      // A reply destination is added in every connection mode except CONNECT_ON_START and
      // CONNECTION_PER_DESTINATION.
      if (!(plugin.getConnectionMode().equals(ConnectionMode.CONNECT_ON_START) || plugin
          .getConnectionMode().equals(ConnectionMode.CONNECTION_PER_DESTINATION))) {
        addReplyDestination(channel, message);
      }

      message.setMetadataValue("create.timestamp", startTime);

      // the message payload is either JSON or raw bytes
      setPayload(message, msg);

      // Finds the SslHandler under the name TlsClientOutboundHandler registers it with at connect
      // time. It then wraps the peer principal and peer certificates in a read-only Subject with
      // no private credentials.
      if (plugin.getProtocol().equals(TcpNettyClientPlugin.SupportedProtocols.TLS.toString())) {
        SslHandler sslHandler = (SslHandler) ctx.pipeline().get(HandlerNames.TLS_HANDLER.toString());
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

      LOGGER.debug(message.toStringVerbose());

      // Handoff happens last, so the orchestrator receives a fully populated message.
      plugin.getOrchestrator().messageReceived(message);
    } finally {
      if (msg instanceof ByteBuf) {
        ReferenceCountUtil.release(msg);
      }
    }
  }

  /**
   * Reading the buffer advances its reader index, so it must be read only once per message. A
   * JsonPayload is set directly, raw bytes are copied into the message's existing payload, and
   * anything else fails the read.
   */
  private void setPayload(Message message, Object msg) throws Exception {
    if (msg instanceof JsonPayload) {
      message.setPayload((Payload) msg);

    } else if (msg instanceof ByteBuf) {
      ByteBuf byteBuf = (ByteBuf) msg;

      byte[] payload = new byte[byteBuf.readableBytes()];
      byteBuf.readBytes(payload);

      message.getPayload().setBytes(payload);

    } else {
      throw new Exception("Cannot set payload to unknown message type");
    }
  }

  /**
   * Passes the outbound message along the pipeline unchanged.
   *
   * @param ctx the context, including the pipeline
   * @param msg the outgoing message
   * @param promise the promise to notify once the write is done
   * @throws Exception if the write fails
   */
  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
      throws Exception {
    // Left as a plain pass-through so outbound data reaches the encoders and TLS handler further
    // down the pipeline untouched.
    super.write(ctx, msg, promise);
  }

  /**
   * Only read timeouts and I/O errors count as lost connectivity. Then the destination URI is
   * looked up, the channel is dropped from the plugin, the monitor is told, and the channel is
   * closed; every other exception is just logged.
   */
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    LOGGER.error("Caught exception of type {}.", cause.getClass().getSimpleName(), cause);

    if (cause instanceof ReadTimeoutException || cause instanceof IOException) {
      LOGGER.error("Connectivity to the endpoint has been lost");
      Channel failedChannel = ctx.channel();
      URI dest = plugin.getDestinationAddress(failedChannel);

      plugin.removeChannel(failedChannel);
      monitor
          .connectivityLost(new AddressableEntity(dest), plugin.getType(), plugin.getName());

      ctx.channel().close();
    }
  }

  private void addSource(Channel channel, Message message) throws URISyntaxException {
    InetSocketAddress rogerAddress = (InetSocketAddress) channel.localAddress();
    InetSocketAddress peerAddress = (InetSocketAddress) channel.remoteAddress();
    String scheme = plugin.getProtocol();
    URI rogerUri = new URI(
        scheme + "://" + rogerAddress.getAddress().getHostAddress() + ":" + rogerAddress.getPort());
    URI peerUri = new URI(
        scheme + "://" + peerAddress.getAddress().getHostAddress() + ":" + peerAddress.getPort());
    RogerConnection source = new RogerConnection(rogerUri, peerUri);
    message.setSource(source);
  }

  /**
   * The plugin maps each channel to the address that replies should go back to.
   */
  private void addReplyDestination(Channel channel, Message message) {
    message.addDestination(plugin.getReturnAddress(channel));
  }
}
