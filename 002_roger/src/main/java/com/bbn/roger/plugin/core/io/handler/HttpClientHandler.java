package com.bbn.roger.plugin.core.io.handler;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.HttpMetadata;
import com.bbn.roger.message.HttpResponseMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.client.HttpNettyClientPlugin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler associated with the HttpClient plugin performs work based on response
 * messages it sees as follows:
 *
 * <ol>
 *   <li>Determine metadata from the response</li>
 *   <li>Send the response message to the orchestrator</li>
 * </ol>
 */
public class HttpClientHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

  /**
   * One handler serves one channel. originalMessage decides whether responses start a new IFP or
   * continue an existing one.
   */
  private HttpNettyClientPlugin plugin;
  private Orchestrator orchestrator;
  // non-null when this is a response to a message received at a client connection,
  // null when the IFP is under initiation
  private Message originalMessage;

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientHandler.class);

  public HttpClientHandler(HttpNettyClientPlugin plugin, Orchestrator orchestrator) {
    this.plugin = plugin;
    this.orchestrator = orchestrator;
  }

  public HttpClientHandler(HttpNettyClientPlugin plugin,
                           Orchestrator orchestrator, Message originalMessage) {
    this.plugin = plugin;
    this.orchestrator = orchestrator;
    this.originalMessage = originalMessage;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse response)
          throws Exception {

    LOGGER.debug("Response from remote connection: {}", response);
    Channel channel = ctx.channel();
    LOGGER.debug("Response came from channel: {}, remoteAddress={}",
            channel, channel.remoteAddress());

    // create a new response message;
    // if there is an original message, derive the response as its child,
    // otherwise start a new message
    Message message = (originalMessage == null) ? new Message() : originalMessage.createChildMessage();

    // set the message creation timestamp
    Long startTime = System.currentTimeMillis();
    // The same value is reused as the provenance start time below.
    message.setMetadataValue("create.timestamp", startTime);

    // confirm established connection
    if (!plugin.establishedConnectionTo(channel)) {
      InetSocketAddress socketAddress = (InetSocketAddress) channel.remoteAddress();
      // A mismatch is only logged; the response is still processed.
      LOGGER.error("Received a response from a source we are no longer connected to. "
              + "Perhaps some maps are out of sync, which could be bad. Maps:{}",
              plugin.printConnectionMaps());
    }

    addSource(channel, message);
    addReplyDestination(channel, message);
    // Runs after addReplyDestination, so clearing also drops the reply destination just added.
    // Mid-IFP continuations are routed by the orchestrator, not back to the peer.
    if (originalMessage != null) {
      message.clearDestinations();
    }

    // add subject if TLS
    if (plugin.getProtocol().equals(HttpNettyClientPlugin.SupportedProtocols.HTTPS.toString())) {
      // Needs an SslHandler registered under HandlerNames.TLS_HANDLER.
      addSubject(ctx, message);
    }

    addResponseStatus(message, response);
    addResponseHeaders(message, response.headers());

    // add payload to the message
    byte[] payload = new byte[response.content().readableBytes()];
    // Copied into a byte array because SimpleChannelInboundHandler releases the response once
    // channelRead0 returns.
    response.content().readBytes(payload);
    message.getPayload().setBytes(payload);

    // record provenance event
    message.recordProvenanceEvent(new PluginExecutionAuditRecord(plugin.getName(),
            startTime, System.currentTimeMillis()));

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Client received: {}", message.toStringVerbose());
      LOGGER.debug(response.toString());
    }

    // send response message to the orchestrator
    if (originalMessage == null) {
      LOGGER.info("Restarting response message from beginning of IFP");
      // No parent message, so the message enters the IFP from its start.
      orchestrator.messageReceived(message);
    } else {
      LOGGER.info("Restarting response message from mid IFP");
      LOGGER.info("Original Message:\n" + originalMessage.toString());
      LOGGER.info("New Message:\n" + message.toString());
      // Continues the parent's IFP at the node after the one that sent the request.
      orchestrator.messageGenerated(message, GeneratedMessageAction.CONTINUE_FROM_NEXT_NODE);
    }

  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    LOGGER.error("Exception for channel: {}, channel: {}", ctx, ctx.channel());
    LOGGER.error("Caught exception {}", cause.getMessage(), cause);
    cause.printStackTrace();
    // Plugin bookkeeping for the channel is cleaned up before the close.
    plugin.cleanup(ctx.channel());
    ctx.close();
  }

  /**
   * Sets the source for the given message based on the channel
   * @param channel the given channel
   * @param message the given message
   * @throws URISyntaxException thrown if source is not a valid URI
   */
  private void addSource(Channel channel, Message message)
          throws URISyntaxException {
    InetSocketAddress rogerAddress = (InetSocketAddress) channel.localAddress();
    InetSocketAddress peerAddress = (InetSocketAddress) channel.remoteAddress();
    String scheme = plugin.getProtocol();
    URI rogerUri = new URI(scheme + "://" + rogerAddress.getAddress().getHostAddress()
            + ":" + rogerAddress.getPort());
    // Without a remote address, the source peer becomes the "unknown" entity instead of a URI.
    URI peerUri = (peerAddress == null)
            ? null
            : new URI(scheme + "://" + peerAddress.getAddress().getHostAddress()
            + ":" + peerAddress.getPort());

    RogerConnection source;
    if (peerUri == null) {
      source = new RogerConnection(new AddressableEntity(rogerUri), new AddressableEntity("unknown"));
    } else {
      source = new RogerConnection(rogerUri, peerUri);
    }
    message.setSource(source);
  }

  private void addReplyDestination(Channel channel, Message message) {
    AddressableEntity replyDestination = plugin.getReturnAddress(channel);
    if (replyDestination != null) {
      message.addDestination(replyDestination);
    }
  }

  /**
   * Sets the message HTTP version and status code
   * @param message the given message
   * @param response the response message
   */
  private void addResponseStatus(Message message, FullHttpResponse response) {
    message.setMetadataValue(HttpMetadata.VERSION.toString(), response.protocolVersion().text());
    message.setMetadataValue(HttpResponseMetadata.HTTP_STATUS_CODE.toString(), response.status().code());
  }

  /**
   * Parses the response message and converts the headers to message metadata
   * @param message the given message
   * @param headers the header
   * @throws IOException thrown if the header is not valid
   */
  private void addResponseHeaders(Message message, HttpHeaders headers) throws IOException {
    // Records which header names were copied; it is stored as "http_headers".
    List<String> listOfHeaders = new ArrayList<>();

    // Copy the set of special proxy headers
    Set<String> setOfProxySpecificHeaders = new HashSet<>();
    // These hop-by-hop headers, and any named in Connection, are never copied into metadata. Keys
    // are lowercased before the check.
    setOfProxySpecificHeaders.add(HttpHeaderNames.CONNECTION.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.TE.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.TRANSFER_ENCODING.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.PROXY_AUTHENTICATE.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.PROXY_AUTHORIZATION.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.TRAILER.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.UPGRADE.toString());

    // Check the Connection header for other headers that should be removed
    if (headers.contains(HttpHeaderNames.CONNECTION.toString()) ) {
      String connection = headers.get(HttpHeaderNames.CONNECTION.toString());
      LOGGER.info("connection: {}", connection);
      // Tokens are split only on an exact ", "; "a,b" stays one token.
      String[] connectionParams = connection.split(", ");
      setOfProxySpecificHeaders.addAll(Arrays.asList(connectionParams));
    }

    // Add the response headers (excluding the proxy headers) as metadata to Message
    for (Map.Entry<String,String> header : headers ) {

      // Content-Type header is handled separately
      if (header.getKey().equals(HttpHeaderNames.CONTENT_TYPE.toString()) ){
        message.setMetadataValue(HttpHeaderNames.CONTENT_TYPE.toString(), header.getValue());
        listOfHeaders.add(HttpHeaderNames.CONTENT_TYPE.toString());

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Adding key '{}' (lower-case)", header.getKey().toLowerCase());
        }

        // MIME_Type is set only for values MetadataUtils accepts; Content-Type itself is always
        // kept.
        if (MetadataUtils.getInstance().isValidMimeType(header.getValue())) {
          message.setMetadataValue("MIME_Type", header.getValue());
        }
      } else if ( ! setOfProxySpecificHeaders.contains(header.getKey().toLowerCase()) ) {
        message.setMetadataValue(header.getKey(), header.getValue());
        listOfHeaders.add(header.getKey());
      }
    }

    // copyOf with String[].class stores a String[] rather than the Object[] that toArray()
    // returns.
    message.setMetadataValue("http_headers",
            Arrays.copyOf(listOfHeaders.toArray(), listOfHeaders.size(), String[].class));
  }

  /**
   * Extracts the subject from the given channel and adds it to the given message
   * @param ctx channel handler context to access the subject
   * @param message the message to add the subject
   * @throws SSLException thrown if can't access the subject from sslHandler
   */
  private void addSubject(ChannelHandlerContext ctx, Message message)
          throws SSLException {
    // Returns null if no handler has this name.
    final SslHandler sslHandler = (SslHandler) ctx.pipeline().
            get(HandlerNames.TLS_HANDLER.toString());

    SSLSession session = sslHandler.engine().getSession();
    Set<Principal> principals = new HashSet<>();
    // getPeerPrincipal throws SSLPeerUnverifiedException, an SSLException, if the peer was not
    // authenticated.
    principals.add(session.getPeerPrincipal());

    Set<Certificate> certs = new HashSet<>();
    certs.addAll(Arrays.asList(session.getPeerCertificates()));

    // The Subject is read-only and has no private credentials.
    message.setSubject(new Subject(true, principals, certs, new HashSet<>()));
  }



}
