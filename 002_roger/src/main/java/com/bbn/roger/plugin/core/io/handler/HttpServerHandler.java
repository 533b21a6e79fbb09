/*
 * Receives fully aggregated HTTP requests from a Netty pipeline and turns each one into a Message
 * that is handed to the orchestrator. Connections are registered with the server plugin at one of
 * two points. When mutual TLS auth is not REQUIRED, this happens in channelActive and the peer is
 * identified by a URI. When it is REQUIRED, this happens after a successful handshake and the peer
 * is identified by its certificate principal name. channelRead0 fills the message in a fixed
 * order: method, URI, headers, source, payload and, for HTTPS with mutual auth REQUIRED, the
 * subject. It then records a provenance entry and, if configured, writes an empty reply.
 * Keep-alive comes from the Connection header and decides both the reply headers and whether the
 * channel closes after the write.
 */
package com.bbn.roger.plugin.core.io.handler;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.HttpMultipartPostAttribute;
import com.bbn.roger.message.HttpMultipartPostEntry;
import com.bbn.roger.message.HttpMultipartPostFileUpload;
import com.bbn.roger.message.HttpMultipartPostRequestPayload;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.core.io.server.HttpNettyServerPlugin;
import com.bbn.roger.plugin.core.io.server.NettyServerPlugin;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServerHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
  private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerHandler.class);

  /**
   * When true, channelRead0 logs a warning and drops every request without writing any reply.
   */
  private boolean isProxy;

  private HttpNettyServerPlugin plugin;
  private Orchestrator orchestrator;
  /**
   * When false, successful requests get no reply from this handler, but the 400 and 405 error
   * replies are still written.
   */
  private boolean sendResponse;

  public HttpServerHandler(boolean isProxy, HttpNettyServerPlugin plugin,
      Orchestrator orchestrator, boolean sendResponse) {
    this.isProxy = isProxy;
    this.plugin = plugin;
    this.orchestrator = orchestrator;
    this.sendResponse = sendResponse;
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) {
    try {
      Channel channel = ctx.channel();

      // With mutual auth REQUIRED, registration is left to userEventTriggered, where the
      // certificate name is known. Here the peer is registered only when the plugin reports the
      // channel as new, and any failure closes the channel.
      if (plugin.isNewConnection(channel) && !plugin.getMutualAuth()
          .equals(NettyServerPlugin.MutualAuthOptions.REQUIRED.toString())) {
        String scheme = plugin.getProtocol();
        URI peerUri = HandlerUtils.buildPeerUri(scheme, channel);
        AddressableEntity<URI> peer = new AddressableEntity<>(peerUri);
        plugin.onConnectionEstablished(channel, peer, this);
      }
    } catch (Exception e) {
      LOGGER.error("Caught exception", e);
      ctx.close();
    }
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
    try {
      // Only handshake-completion events are acted on; other user events pass through this method
      // without effect.
      if (evt instanceof SslHandshakeCompletionEvent) {
        SslHandshakeCompletionEvent sslEvt = (SslHandshakeCompletionEvent) evt;

        // Any handshake outcome other than SUCCESS becomes an exception, so the catch below logs
        // it and closes the channel.
        if (!sslEvt.equals(SslHandshakeCompletionEvent.SUCCESS)) {
          throw new SSLHandshakeException("SSL handshake failed, closing channel");
        }

        if (plugin.getMutualAuth().equals(NettyServerPlugin.MutualAuthOptions.REQUIRED.toString())) {
          Channel channel = ctx.channel();

          // The TLS handler is found by its pipeline name. Each requireNonNull turns a missing
          // handler, session or principal into an exception, which the catch converts into closing
          // the channel.
          SslHandler sslHandler =
              Objects.requireNonNull((SslHandler) ctx.pipeline().get(HandlerNames.TLS_HANDLER.toString()),
                  "SSL Handler should not be null");

          SSLSession session =
              Objects.requireNonNull(sslHandler.engine().getSession(), "Session cannot be null");

          Principal localPrincipal = Objects.requireNonNull(session.getLocalPrincipal(),
              "Local principal cannot be null");

          Principal peerPrincipal = Objects.requireNonNull(session.getPeerPrincipal(),
              "Peer principal cannot be null");

          LOGGER.debug("SESSION INFO: {}", session);
          LOGGER.debug("PEER INFO: {}", peerPrincipal);
          LOGGER.debug("LOCAL INFO: {}", localPrincipal);

          LOGGER.debug("Local principal: " + localPrincipal.getName());
          LOGGER.info("Accepted a connection from: " + peerPrincipal.getName());

          // Under mutual auth the peer is named by its certificate principal rather than by a
          // network address.
          AddressableEntity<String> endpoint = new AddressableEntity<>(peerPrincipal.getName());

          plugin.onConnectionEstablished(channel, endpoint, this);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Exception occurred while trying to process SSL handshake.", e);
      ctx.close();
    }
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
    boolean keepAlive;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Received the following\n{}", request);
      LOGGER.debug("URI: {}", request.uri());
    }

    if (this.isProxy) {
      LOGGER.warn("Proxy not yet implemented");
      return;
    }

    // A request the codec could not parse gets 400, and keepAlive is false, so the channel closes
    // after the write.
    if (!request.decoderResult().isSuccess()) {
      LOGGER.error("Unable to decode HTTP request");
      sendResponse(ctx, HttpResponseStatus.BAD_REQUEST, false);
      return;
    }

    // Reject any TRACE requests.
    if (request.method().equals(HttpMethod.TRACE)) {
      LOGGER.error("TRACE requests are forbidden");
      // As with decode failures, the 405 reply is followed by closing the channel.
      sendResponse(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, false);
      return;
    }

    try {
      LOGGER.debug("RECEIVED HTTP REQUEST: {}", request);
      final Message message = new Message();
      // The same timestamp is stored as create.timestamp and used as the start time of the
      // provenance record below.
      Long timeCreated = System.currentTimeMillis();
      message.setMetadataValue("create.timestamp", timeCreated);

      addHttpMethod(request.method(), message);
      addRequestUri(request.uri(), message);
      // The returned set holds the hop-by-hop header names plus every token of the Connection
      // header. So "Connection: close" yields a set containing "close" and keepAlive becomes
      // false, while a request with no Connection header stays keep-alive.
      Set<String> proxySpecificHeaders = addHttpRequestHeaders(request.headers(), message);
      
      keepAlive = true;
      if (proxySpecificHeaders.contains("close")) {
        keepAlive = false;
      }

      // addSource also reports the request and its keep-alive state to the plugin, so it must run
      // after keepAlive is settled.
      addSource(ctx, message, keepAlive);
      addPayload(request, message);

      // addSubject reads peer certificates from the TLS session, so it only runs for HTTPS with
      // mutual auth REQUIRED.
      if (plugin.getProtocol().equals(HttpNettyServerPlugin.SupportedProtocols.HTTPS.toString())) {
        if (plugin.getMutualAuth().equals(NettyServerPlugin.MutualAuthOptions.REQUIRED.toString())) {
          addSubject(ctx, message);
        }
      }

      message.recordProvenanceEvent(
          new PluginExecutionAuditRecord(plugin.getName(), timeCreated, System.currentTimeMillis()));
      orchestrator.messageReceived(message);

      // The OK reply is written only after messageReceived returns; an exception from any earlier
      // step skips the reply and closes the channel.
      if (sendResponse) {
        sendResponse(ctx, HttpResponseStatus.OK, keepAlive);
      }

    } catch (Exception e) {
      LOGGER.error("Exception occurred while try to parse HTTP request.", e);
      ctx.close();
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    // No error response is written here; the channel is simply closed.
    LOGGER.error("Caught an exception. ", cause);
    ctx.close();
  }

  /**
   * Builds an HTTP/1.1 reply with a plain-text content type and an empty body. For keep-alive,
   * Content-Length is the body's readable byte count, which is 0, so the client knows the reply is
   * complete without waiting for a close.
   */
  private void sendResponse(ChannelHandlerContext ctx, HttpResponseStatus status,
      boolean keepAlive) {
    FullHttpResponse response =
        new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");

    if (keepAlive) {
      // Add 'Content-Length' header only for a keep-alive connection.
      response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());

      // Add keep alive header
      response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Sending the following response:\n {}", response);
    }

    ChannelFuture future = ctx.writeAndFlush(response);

    // Without keep-alive, the CLOSE listener closes the channel once the write completes, which
    // also tells the client where the reply ends.
    if (!keepAlive) {
      future.addListener(ChannelFutureListener.CLOSE);
    }
  }

  /**
   * Sets the message source and reports the peer and keep-alive flag to the plugin. Under mutual
   * auth REQUIRED, both ends are named by their TLS principal names. Otherwise they are named by
   * URIs that HandlerUtils builds from the channel, using the plugin's protocol as the scheme.
   */
  private RogerConnection addSource(ChannelHandlerContext ctx, Message message, boolean keepAlive)
      throws URISyntaxException, SSLPeerUnverifiedException, RogerInstantiationException {
    if (this.plugin.getMutualAuth().equals(NettyServerPlugin.MutualAuthOptions.REQUIRED.toString())) {
      SslHandler sslHandler =
          Objects.requireNonNull(
              (SslHandler) ctx.pipeline().get(HandlerNames.TLS_HANDLER.toString()),
              "SSL Handler cannot be null");

      SSLSession session =
          Objects.requireNonNull(sslHandler.engine().getSession(), "Session cannot be null");

      Principal peerPrincipal =
          Objects.requireNonNull(session.getPeerPrincipal(), "Peer principal cannot be null");

      Principal localPrincipal =
          Objects.requireNonNull(session.getLocalPrincipal(), "Local principal cannot be null");

      // A null principal name throws here, and channelRead0's catch then closes the channel
      // without a reply.
      String peerName =
          Objects.requireNonNull(peerPrincipal.getName(), "Peer principal name cannot be null");

      String localName =
          Objects.requireNonNull(localPrincipal.getName(), "Local principal name cannot be null");

      AddressableEntity<String> peer = new AddressableEntity<>(peerName);
      AddressableEntity<String> local = new AddressableEntity<>(localName);
      RogerConnection source = new RogerConnection(local, peer);

      message.setSource(source);

      this.plugin.onRequestProcessed(ctx.channel(), peer, keepAlive);

      return source;
    } else {
      Channel channel = ctx.channel();
      URI rogerUri = HandlerUtils.buildRogerUri(this.plugin.getProtocol(), channel);
      URI peerUri = HandlerUtils.buildPeerUri(this.plugin.getProtocol(), channel);

      RogerConnection source = new RogerConnection(rogerUri, peerUri);
      AddressableEntity peer = new AddressableEntity(peerUri);
      message.setSource(source);

      this.plugin.onRequestProcessed(channel,  peer, keepAlive);

      return source;
    }
  }

  private void addHttpMethod(HttpMethod method, Message message) {

    message.setMetadataValue(HttpRequestMetadata.HTTP_METHOD.toString(), method.name());

  }

  private void addRequestUri(String uri, Message message) {
    // A null or empty URI leaves HTTP_REQUEST_URI unset instead of failing the request.
    if (uri == null || uri.equals("")) {
      LOGGER.warn("HTTP request URI was empty or null; could not add it to the message metadata");
    } else {
      message.setMetadataValue(HttpRequestMetadata.HTTP_REQUEST_URI.toString(), uri);
    }
  }

  /**
   * Copies request headers into message metadata under lower-case keys and stores the kept names,
   * in header order, as the http_headers string array. Hop-by-hop headers and headers named in the
   * Connection value are skipped. Content-Type is tested first, so it is kept even if Connection
   * names it.
   */
  private Set<String> addHttpRequestHeaders(HttpHeaders headers, Message message) throws IOException {
    LOGGER.debug("ADDING HTTP REQUEST HEADERS");
    List<String> listOfHeaders = new ArrayList<>();
    Set<String> setOfProxySpecificHeaders = new HashSet<>();
    setOfProxySpecificHeaders.add(HttpHeaderNames.CONNECTION.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.TE.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.TRANSFER_ENCODING.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.PROXY_AUTHENTICATE.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.PROXY_AUTHORIZATION.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.TRAILER.toString());
    setOfProxySpecificHeaders.add(HttpHeaderNames.UPGRADE.toString());
    // Host is in the skip set, so it is never copied into the metadata.
    setOfProxySpecificHeaders.add(HttpHeaderNames.HOST.toString());
    // add any headers mentioned in the connection header to the set of proxy-specific headers
    if (headers.contains(HttpHeaderNames.CONNECTION.toString())) {
      String connection = headers.get(HttpHeaderNames.CONNECTION.toString());
      LOGGER.debug("connection: {}", connection);
      // Tokens are split on a comma followed by one space: "keep-alive, Upgrade" gives
      // "keep-alive" and "Upgrade". Tokens are added as written, while the keys below are
      // lower-cased before the lookup.
      String[] connectionParams = connection.split(", ");
      setOfProxySpecificHeaders.addAll(Arrays.asList(connectionParams));
    }
    for (Map.Entry<String, String> header : headers) {
      if (header.getKey().equalsIgnoreCase(HttpHeaderNames.CONTENT_TYPE.toString())) {
        message.setMetadataValue(HttpHeaderNames.CONTENT_TYPE.toString(), header.getValue());
        listOfHeaders.add(HttpHeaderNames.CONTENT_TYPE.toString());

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Adding key '{}' (lower-case)", header.getKey().toLowerCase());
        }
        // checks to see if the content type contains a valid MIME type for metadata
        // in case it's something application specific like 'application/interface'
        if (MetadataUtils.getInstance().isValidMimeType(header.getValue())) {
          message.setMetadataValue("MIME_Type", header.getValue());
        }
      } else if (!setOfProxySpecificHeaders.contains(header.getKey().toLowerCase())) {
        message.setMetadataValue(header.getKey().toLowerCase(), header.getValue());
        listOfHeaders.add(header.getKey().toLowerCase());
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Adding key '{}' (lower-case)", header.getKey().toLowerCase());
        }
      }
    }
    // toArray returns Object[]; copyOf with String[].class produces the String[] stored under
    // http_headers, which is an empty array when no header was kept.
    message.setMetadataValue("http_headers",
        Arrays.copyOf(listOfHeaders.toArray(), listOfHeaders.size(), String[].class));
    return setOfProxySpecificHeaders;
  }

  /**
   * Attaches a read-only Subject holding the peer principal and all peer certificates, with an
   * empty set of private credentials. getPeerCertificates throws SSLPeerUnverifiedException if the
   * peer was not authenticated, and channelRead0 then closes the channel.
   */
  private void addSubject(ChannelHandlerContext ctx, Message message) throws SSLException {
    SslHandler sslHandler = (SslHandler) ctx.pipeline().get(HandlerNames.TLS_HANDLER.toString());
    SSLSession session = sslHandler.engine().getSession();
    Set<Principal> principals = new HashSet<>();
    principals.add(session.getPeerPrincipal());
    Set<Certificate> certs = new HashSet<>();

    certs.addAll(Arrays.asList(session.getPeerCertificates()));

    message.setSubject(new Subject(true, principals, certs, new HashSet<Object>()));
  }

  /**
   * Multipart POST bodies are decoded into attributes and file uploads. Every other request,
   * including multipart content sent with a method other than POST, has its raw body bytes copied
   * into the message's existing payload. HTTP_IS_MULTIPART_POST records which path ran.
   */
  private void addPayload(FullHttpRequest request, Message message)  {

    String contentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE);

    LOGGER.debug("*** content-type: {}", contentType);

    if (request.method().equals(HttpMethod.POST) && isMultipart(contentType)) {
      HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(),
          request, Charset.defaultCharset());

      try {
        message.setMetadataValue(HttpRequestMetadata.HTTP_IS_MULTIPART_POST.toString(), true);
        HttpMultipartPostRequestPayload payload = parseMultipartPostBody(decoder, contentType);
        message.setPayload(payload);
      } finally {
        // destroy runs even when parsing throws, for example when the boundary is missing.
        decoder.destroy();
      }
    } else {
      message.setMetadataValue(HttpRequestMetadata.HTTP_IS_MULTIPART_POST.toString(), false);
      // Reading advances the buffer's reader index; SimpleChannelInboundHandler releases the
      // request itself after channelRead0 returns.
      byte[] payload = new byte[request.content().readableBytes()];
      request.content().readBytes(payload);
      message.getPayload().setBytes(payload);
    }
  }

  /**
   * Walks the decoded parts in order. Attributes keep their name and value. File uploads keep
   * their name, transfer encoding, content type, filename and a copy of their bytes. Other part
   * types are logged and dropped. An IOException on one part skips only that part, and the
   * boundary is resolved first, so a Content-Type without boundary= fails before any part is read.
   */
  private HttpMultipartPostRequestPayload parseMultipartPostBody(HttpPostRequestDecoder decoder,
                                                                 String contentType) {
    String boundary = getBoundary(contentType);

    LOGGER.debug("Multi-part request contents:\n");

    List<HttpMultipartPostEntry> entries = new ArrayList<>();

    while (decoder.hasNext()) {
      InterfaceHttpData multipartFormEntry = decoder.next();

      try {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.info("\tname: {}, type: {}\n",
              multipartFormEntry.getName(),
              multipartFormEntry.getHttpDataType());
        }

        if (multipartFormEntry.getHttpDataType().equals(InterfaceHttpData.HttpDataType.Attribute)) {
          Attribute multipartFormAttribute = (Attribute) multipartFormEntry;

          entries.add(
              new HttpMultipartPostAttribute(multipartFormAttribute.getName(),
                                             multipartFormAttribute.getValue()));
        } else if (multipartFormEntry.getHttpDataType().equals(InterfaceHttpData.HttpDataType.FileUpload)) {
          FileUpload multipartFormFileUpload = (FileUpload) multipartFormEntry;

          // The bytes are copied out because the part is released in the finally block below.
          byte [] data = new byte[multipartFormFileUpload.getByteBuf().readableBytes()];
          multipartFormFileUpload.getByteBuf().readBytes(data);

          entries.add(
              new HttpMultipartPostFileUpload(multipartFormFileUpload.getName(),
                                              multipartFormFileUpload.getContentTransferEncoding(),
                                              multipartFormFileUpload.getContentType(),
                                              multipartFormFileUpload.getFilename(),
                                              data));
        } else {
          LOGGER.info("Attribute '{}' is not handled", multipartFormEntry.getHttpDataType());
        }
      } catch (IOException e) {
        LOGGER.error("Failed to parse an entry in multi-part form.", e);
      } finally {
        // released here, so the decoder's destroy must not release it again
        decoder.removeHttpDataFromClean(multipartFormEntry);
        multipartFormEntry.release();
      }
    }

    return new HttpMultipartPostRequestPayload(entries, boundary);
  }

  private boolean isMultipart(String contentType) {
    // Pattern.matches must match the whole string, so the surrounding .* make this a substring
    // test. For example, "multipart/form-data; boundary=xyz" matches, and null returns false.
    if (contentType != null && Pattern.matches(".*multipart.*", contentType)) {
      return true;
    }
    return false;
  }

  private String getBoundary(String contentType) {
    // For "multipart/form-data; boundary=xyz", the split gives "multipart/form-data; " and "xyz",
    // and "xyz" is returned. The RuntimeException ends up in channelRead0's catch, which closes
    // the channel.
    String[] results = contentType.split("boundary=");
    if (results.length < 2) {
      throw new RuntimeException(
              "Unexpected content-type: '" + contentType + "'. Was expecting a multipart form.");
    }
    return results[1];
  }
}
