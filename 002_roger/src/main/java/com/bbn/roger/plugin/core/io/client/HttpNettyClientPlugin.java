/*
 * Sends routed messages as HTTP or HTTPS requests over Netty, opening connections under one of
 * three strategies: a new connection per message, one shared connection per destination URI, or
 * one per source and destination pair. The lifecycle runs configure, then initialize, then start.
 * configure reads the options and builds the registry key, initialize builds the SslContext when
 * the protocol is https, and start registers the plugin and creates the event loop, Bootstrap and
 * channel initializer. send splits a message into one copy per destination, builds a plain or
 * multipart request and hands it to the writer for the configured mode. Each mode keeps a pair of
 * maps between channels and connection ids, which the lookup methods read for replies and which
 * the channel close listener clears through cleanup.
 */
package com.bbn.roger.plugin.core.io.client;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.HttpMultipartPostAttribute;
import com.bbn.roger.message.HttpMultipartPostEntry;
import com.bbn.roger.message.HttpMultipartPostFileUpload;
import com.bbn.roger.message.HttpMultipartPostRequestPayload;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.core.io.initializer.HttpClientInitializer;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.ConnectionMode;
import com.bbn.roger.plugin.io.ReceiveCapablePlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.plugin.io.attribute.BasicClientConfigAttributes;
import com.bbn.roger.plugin.io.attribute.BasicReadAttributes;
import com.bbn.roger.plugin.io.attribute.BasicWriteAttributes;
import com.bbn.roger.plugin.io.attribute.HttpConfigAttributes;
import com.bbn.roger.plugin.io.attribute.HttpRequestAttributes;
import com.bbn.roger.plugin.io.attribute.HttpResponseAttributes;
import com.bbn.roger.plugin.io.attribute.TlsConfigAttributes;
import com.bbn.roger.registry.NetworkIdentity;
import com.bbn.roger.registry.NetworkIdentityBuilder;
import com.bbn.roger.registry.NetworkIdentityBuilderImpl;
import com.bbn.roger.registry.NetworkIdentityRegistry;
import com.bbn.roger.registry.NetworkPluginRegistry;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestEncoder;
import io.netty.handler.codec.http.multipart.MemoryFileUpload;
import io.netty.handler.ssl.SslContext;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP/HTTPS client plugin; keyStorePath, trustStorePath and configureTls are not declared here,
 * so they come from NettyClientPlugin. setMessageStatusMonitor must be called before start,
 * because the initializer captures the monitor and every send path reports to it.
 */
@Plugin(
author = "Jordan Smith",
description = "A HTTP/HTTPS Netty client plugin. This plugin can be configured "
    + "with a number of different connection strategies, including one connection "
    + "per source and one connection per message. It support HTTPS with or without"
    + " mutual authentication.",
dependencies = "netty-all-4.1.6.Final.jar")
public class HttpNettyClientPlugin
  extends NettyClientPlugin
  implements EventListener, ReceiveCapablePlugin {

  /**
   * Option keys specific to this client. toString gives the literal key that configure looks up
   * and that the attribute descriptions advertise.
   */
  public enum OptionalArguments {
    NUM_THREADS("num_threads"),
    INTERFACE("interface"),
    QUIET_PERIOD("quiet_period"),
    EVENTLOOP_TIMEOUT("eventloop_timeout"),
    IGNORE_SOURCE_PORT_WHEN_DETERMINING_UNIQUENESS(
        "ignore_source_port_when_determining_uniqueness"),
    READ_TIMEOUT("write_timeout");

    private String name;

    OptionalArguments(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return this.name;
    }
  }

  /**
   * Protocol names the identity builder accepts. The https value decides whether configure reads
   * TLS options and whether initialize builds an SslContext.
   */
  public enum SupportedProtocols {
    HTTP("http"),
    HTTPS("https");

    private String name;

    SupportedProtocols(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return this.name;
    }
  }

  private static final Logger LOGGER =
      LoggerFactory.getLogger(HttpNettyClientPlugin.class);

  /**
   * Built once in the static block and shared by all instances; the getters return these sets
   * directly rather than copies.
   */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;
  private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE;
  private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE;
  
  /**
   * One-shot metadata flag: sendReceive sets it, and connectSynchronously removes it and, if it
   * was present, passes the message to the initializer.
   */
  private static final String ENABLE_SEND_RECEIVE_METADATA = "enableSendReceive";

  /**
   * Built in configure from the options. initialize, start, stop and getProtocol dereference it,
   * so configure must run first.
   */
  private NetworkIdentity registryKey;
  /**
   * Compared by string with ConnectionMode values in send, cleanup and the channel lookup methods;
   * any value other than per-message or per-destination takes the per-source branch in send.
   */
  private String connectionMode = ConnectionMode.CONNECTION_PER_SOURCE.toString();
  /**
   * Zero, the default, makes start use Netty's default thread count, and printConfiguration prints
   * it as [netty-default].
   */
  private int numThreads;
  private PluginContext pluginContext;
  private Orchestrator orchestrator;
  private NetworkIdentityRegistry registry;
  private boolean started = false;
  private EventLoopGroup workerGroup;
  private Bootstrap client;
  private HttpClientInitializer initializer;
  private SslContext sslContext;
  /**
   * Passed to the initializer in start; defaults to 8192 unless max frame length is configured.
   */
  private int maxFrameLength = 8192;
  /**
   * Local interface address. When set, connectSynchronously binds each outgoing socket to it.
   */
  private String host = null;
  /**
   * When true, no registry is used: setRegistry only warns, and start and stop skip register and
   * unregister.
   */
  private boolean standAlone = false;

  /**
   * Both durations are in milliseconds and are passed to shutdownGracefully in stop.
   */
  private long quietPeriod = 50L;
  private long eventLoopTimeout = 5000L;
  /**
   * Per-source mode: these two maps are filled together when a connection opens and emptied
   * together in cleanup, so each channel maps to exactly one key and back.
   */
  private Map<Channel, ConnectionPerSourceId> channelToConnectionPerSourceId =
      new ConcurrentHashMap<>();
  private Map<ConnectionPerSourceId, Channel> clientPluginConnectionToChannel =
      new ConcurrentHashMap<>();
  /**
   * Static, so connection-per-message ids are unique across all instances; incrementAndGet makes
   * the first id 1.
   */
  private static final AtomicLong GENERATOR = new AtomicLong(0L);
  /**
   * Per-message mode: every connection gets a fresh id, so a channel never serves two messages'
   * entries.
   */
  private Map<Channel, ConnectionPerMessageId> channelToMessage =
      new ConcurrentHashMap<>();
  private Map<ConnectionPerMessageId, Channel> messageToChannel =
      new ConcurrentHashMap<>();
  /**
   * Per-destination mode, keyed only by URI. The reverse entry stores the source of the message
   * that opened the channel, so getReturnAddress gives that first source even for later messages
   * from other sources on the same channel.
   */
  private Map<URI, Channel> destinationToConnection = new ConcurrentHashMap<>();
  private Map<Channel, ConnectionPerSourceId> connectionToDestination =
      new ConcurrentHashMap<>();
  private MessageStatusMonitor monitor;
  private String name;
  private boolean ignoreSourcePortWhenDeterminingUniqueness = false;
  /**
   * Seconds. start passes it to the initializer; 0 means no timeout.
   */
  private long readTimeout = 0;

  static {
    // Configuration attributes are the union of basic client, TLS and HTTP attributes plus this
    // class's own options. Being a set, an attribute repeated across groups appears once.
    CONFIGURATION_ATTRIBUTES = new HashSet<>();
    CONFIGURATION_ATTRIBUTES.addAll(
        Arrays.asList(BasicClientConfigAttributes.ATTRIBUTES));
    CONFIGURATION_ATTRIBUTES.addAll(
        Arrays.asList(TlsConfigAttributes.ATTRIBUTES));
    CONFIGURATION_ATTRIBUTES.addAll(
        Arrays.asList(HttpConfigAttributes.ATTRIBUTES));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.NUM_THREADS.toString(),
        "The number of worker threads available to the client.", false, Integer.class,
        false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
        OptionalArguments.IGNORE_SOURCE_PORT_WHEN_DETERMINING_UNIQUENESS.toString(),
        "If true, the client doesn't use the source port when determining whether the connection "
            + "is unique. Note: This is only relevant if you're using connection per source mode.",
        false, Boolean.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.INTERFACE.toString(),
        "The interface on which the client will bind.", false, String.class, false));
    CONFIGURATION_ATTRIBUTES
        .add(new AttributeDescription(OptionalArguments.QUIET_PERIOD.toString(),
            "Ensure that no tasks are submitted in this time period before shutting down.", false,
            Long.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.EVENTLOOP_TIMEOUT.toString(),
        "The maximum amount of time to wait before shutting down (Overrides quiet period).", false,
        Long.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.READ_TIMEOUT.toString(),
        "If specified, this plugin will time out if "
            + "the time limit passes without acknowledgement from the server. The default is 0, "
            + "no timeout.", false, Integer.class, false));
    // Attributes this plugin reads from outgoing messages: basic read attributes plus the HTTP
    // request ones.
    ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();
    ATTRIBUTES_READ_FROM_MESSAGE
        .addAll(Arrays.asList(BasicReadAttributes.ATTRIBUTES));
    ATTRIBUTES_READ_FROM_MESSAGE
        .addAll(Arrays.asList(HttpRequestAttributes.HTTP_REQUEST_ATTRIBUTES));
    // Attributes this plugin writes onto messages: basic write attributes plus the HTTP response
    // ones.
    ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();
    ATTRIBUTES_WRITTEN_TO_MESSAGE
        .addAll(Arrays.asList(BasicWriteAttributes.ATTRIBUTES));
    ATTRIBUTES_WRITTEN_TO_MESSAGE
        .addAll(Arrays.asList(HttpResponseAttributes.HTTP_RESPONSE_ATTRIBUTES));
  }

  /**
   * Validates the context, derives the registry key from the options, then overrides defaults for
   * each optional key present. Each value is cast straight to its expected type, so a wrongly
   * typed option fails with a ClassCastException.
   */
  @Override
  public void configure(Map<String, Object> options, PluginContext context)
      throws InsufficientConfigurationException {
    if (context == null) {
      throw new InsufficientConfigurationException("Plugin context cannot be null",
          new String[0]);
    }
    if (context.getOrchestrator() == null) {
      throw new InsufficientConfigurationException("Orchestrator cannot be null", new String[0]);
    }
    this.pluginContext = context;
    this.orchestrator = context.getOrchestrator();
    // The identity builder is limited to the names in SupportedProtocols, so only http and https
    // keys can be built.
    Set<String> supportedProtocols = new HashSet<>(SupportedProtocols.values().length);
    for (SupportedProtocols s : SupportedProtocols.values()) {
      supportedProtocols.add(s.toString());
    }

    NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();
    builder.readAttributesFromConfig(options, supportedProtocols);
    try {
      // A key that cannot be built is rethrown as a configuration failure with the original cause
      // kept.
      registryKey = builder.getResult();
    } catch (RogerInstantiationException e) {
      LOGGER.error("Unable to instantiate registry key", e);
      throw new InsufficientConfigurationException("Unable to instantiate key", e);
    }

    // TLS options are read only for https keys. initialize relies on the same protocol check to
    // decide whether to build the SslContext.
    if (registryKey.getProtocol().equals(SupportedProtocols.HTTPS.toString())) {
      configureTls(options);
    }

    if (options
        .containsKey(BasicClientConfigAttributes.OptionalArguments.CONNECTION_MODE_ATTR.toString())) {
      this.connectionMode =
          (String) options.get(BasicClientConfigAttributes.OptionalArguments.CONNECTION_MODE_ATTR.toString());
    }

    if (options.containsKey(OptionalArguments.NUM_THREADS.toString())) {
      numThreads = (Integer) options.get(OptionalArguments.NUM_THREADS.toString());
    }

    if (options.containsKey(HttpConfigAttributes.OptionalArguments.MAX_FRAME_LENGTH.toString())) {
      this.maxFrameLength =
          (Integer) options.get(HttpConfigAttributes.OptionalArguments.MAX_FRAME_LENGTH.toString());
    }

    if (options.containsKey(OptionalArguments.INTERFACE.toString())) {
      this.host = (String)
          options.get(OptionalArguments.INTERFACE.toString());
    }

    if (options.containsKey(BasicClientConfigAttributes.OptionalArguments.STANDALONE_MODE_ATTR.toString())) {
      this.standAlone =
          (Boolean)
              options.get(BasicClientConfigAttributes.OptionalArguments.STANDALONE_MODE_ATTR.toString());
    }

    if (options.containsKey(OptionalArguments.QUIET_PERIOD.toString())) {
      this.quietPeriod = (Long) options.get(
          OptionalArguments.QUIET_PERIOD.toString());
    }

    if (options.containsKey(OptionalArguments.EVENTLOOP_TIMEOUT.toString())) {
      this.eventLoopTimeout = (Long)
          options.get(OptionalArguments.EVENTLOOP_TIMEOUT.toString());
    }

    if (options.containsKey(
        OptionalArguments.IGNORE_SOURCE_PORT_WHEN_DETERMINING_UNIQUENESS.toString())) {
      ignoreSourcePortWhenDeterminingUniqueness = true;
    }

    if (options.containsKey(OptionalArguments.READ_TIMEOUT.toString())) {
      readTimeout = (Integer)
          options.get(OptionalArguments.READ_TIMEOUT.toString());
    }

    // Checked first so the configuration string is not built when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(printConfiguration());
    }
  }

  /**
   * Tells the framework that this plugin is registered under URI-type keys.
   */
  @Override
  public String getRegistryType() {
    return URI.class.getName();
  }

  /**
   * Outside stand-alone mode, only a NetworkIdentityRegistry is accepted, because start and stop
   * call its register and unregister with the identity key.
   */
  @Override
  public void setRegistry(NetworkPluginRegistry reg) {
    if (!standAlone) {
      if (!(reg instanceof NetworkIdentityRegistry)) {
        throw new RuntimeException(
            "Registry must be of type: " + NetworkIdentityRegistry.class.getName());
      }
      this.registry = (NetworkIdentityRegistry) reg;
    } else {
      LOGGER.warn("In stand-alone mode, there is no registry. Doing nothing...");
    }
  }

  /**
   * Builds the TLS context for https and clears it for http. start hands the result to the
   * initializer, so a null context means plain connections.
   */
  @Override
  public void initialize() throws RogerInstantiationException {
    // setup the HTTPS context for the client
    if (registryKey.getProtocol().equals(SupportedProtocols.HTTPS.toString())) {
      try {
        // The trust store variant is chosen only when a trust store path was configured.
        if (trustStorePath != null) {
          sslContext =
              buildSslContextWithTrustStore(keyStorePath);
        } else {
          sslContext = buildSslContextWithoutTrustStore(keyStorePath);
        }
      } catch (Exception e) {
        // Any TLS setup failure is rethrown unchecked, carrying only the original message text.
        throw new RuntimeException(e.getMessage());
      }
    } else { // HTTP
      sslContext = null;
    }
  }

  /**
   * Registers the plugin unless it is stand-alone, then builds the shared Bootstrap. All
   * connections opened later use this single initializer and event loop group.
   */
  @Override
  public void start() {
    LOGGER.info("REGISTRY KEY {}", registryKey.toString());
    if (!standAlone) {
      if (registry == null) {
        throw new RuntimeException("Registry cannot be null");
      }
      registry.register(this, registryKey);
    }

    // For example, num_threads 4 gives a 4-thread group, and 0 or unset lets Netty choose the
    // count.
    workerGroup = (numThreads > 0) ? new NioEventLoopGroup(numThreads) : new NioEventLoopGroup();
    client = new Bootstrap();
    client.group(workerGroup).channel(NioSocketChannel.class);

    // The initializer gets this plugin so its handlers can call back into the lookup methods and
    // cleanup. monitor must already be set here.
    initializer = HttpClientInitializer.newBuilder()
        .setMaxFrameLength(this.maxFrameLength)
        .setOrchestrator(orchestrator)
        .setSslContext(sslContext)
        .setPlugin(this)
        .setWriteTimeout(this.readTimeout, TimeUnit.SECONDS)
        .setMessageStatusMonitor(this.monitor)
        .build();
    client.handler(initializer);

    // Set last, so isStarted reports true only after the Bootstrap and initializer exist.
    setStarted(true);
    LOGGER.info("Started.");
  }

  /**
   * Blocks until the event loop group has shut down, waiting up to eventLoopTimeout after
   * quietPeriod. It assumes start already ran, because workerGroup and registry are dereferenced.
   */
  @Override
  public void stop() {

    workerGroup.shutdownGracefully(quietPeriod, eventLoopTimeout,
        TimeUnit.MILLISECONDS).syncUninterruptibly();

    if (!standAlone) {
      registry.unregister(this, registryKey);
    }

    // Only the per-source maps are cleared here.
    clientPluginConnectionToChannel.clear();
    channelToConnectionPerSourceId.clear();
    setStarted(false);
    LOGGER.info("Stopped http client.");
  }

  /**
   * Synchronized on this, so it reads the flag under the same monitor setStarted uses.
   */
  @Override
  public boolean isStarted() {
    synchronized (this) {
      return this.started;
    }
  }

  /**
   * notifyAll wakes any thread waiting on this object's monitor for the started state to change.
   */
  private void setStarted(boolean started) {
    synchronized (this) {
      this.started = started;
      this.notifyAll();
    }
  }

  /**
   * Marks the message so that the connection opened for it is handed the original message, then
   * sends it normally. The flag is consumed only in connectSynchronously, so a write to an
   * existing connection ignores it.
   */
  @Override
  public void sendReceive(Message originalMessage) throws SendFailedException {
    if (!ConnectionMode.CONNECTION_PER_MESSAGE.toString().equals(connectionMode)) {
      LOGGER.error("The Send Receive goal can only be handled using the Connection per Message "
          + "connection mode");
    }
    originalMessage.setMetadataValue(ENABLE_SEND_RECEIVE_METADATA, true);
    send(originalMessage);
  }

  /**
   * Sends one request per destination. Each destination gets its own copy of the message holding
   * only that destination, so later metadata edits don't touch the caller's message.
   */
  @Override
  public void send(Message originalMessage) throws SendFailedException {
    String method =
        (String) originalMessage.getMetadata(HttpRequestMetadata.HTTP_METHOD.toString());
    if (method == null) {
      LOGGER.warn("No method (e.g. GET or POST) in message metadata..." +
          "assuming GET method");
      method = "GET";
    }
    for (AddressableEntity destWrapper : originalMessage.getDestinations()) {
      Message message = new Message(originalMessage);
      message.clearDestinations();
      message.addDestination(destWrapper);
      Object destObj = destWrapper.getEntity();
      URI dest = null;
      // Destinations may be URIs or network identities. Anything else, or an identity whose URI
      // cannot be built, leaves dest null and is skipped rather than failing the whole send.
      if (URI.class.isInstance(destObj)) {
        dest = (URI) destWrapper.getEntity();
      } else if (NetworkIdentity.class.isInstance(destObj)) {
        NetworkIdentity niDest = (NetworkIdentity) destObj;
        try {
          dest = niDest.getURI();
        } catch (URISyntaxException e) {
          LOGGER.error("Unable to create URI from network identity: {}", niDest, e);
        }
      }
      if (dest == null) {
        LOGGER.error("Skipping destination with no usable address: {}", destObj);
        continue;
      }
      // The Host value is host and port joined by a colon, for example "example.org" with port
      // 8080 gives "example.org:8080".
      message.setMetadataValue(HttpHeaderNames.HOST.toString(), dest.getHost()
          + ":" + dest.getPort());
      // http_headers holds header names, and addRequestHeaders looks up each value under the same
      // metadata key. The Host name is appended only if absent, so ["content-type"] becomes
      // ["content-type", "host"] and a second pass adds nothing.
      String[] headers =
          (String[]) message.getMetadata("http_headers");
      if (headers == null) {
        headers = new String[0];
      }
      List<String>headersL = new ArrayList<>();
      headersL.addAll(Arrays.asList(headers));
      if(!headersL.contains(HttpHeaderNames.HOST.toString())) {
        headersL.add(HttpHeaderNames.HOST.toString());
      }
      message.setMetadataValue(
          "http_headers",
          headersL.toArray(new String[headersL.size()]));

      DefaultFullHttpRequest request;
      // The request target comes from the request URI metadata and falls back to "/" when absent.
      if(message.getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString()) != null) {
        request = new DefaultFullHttpRequest(
            HttpVersion.HTTP_1_1, HttpMethod.valueOf(method),
            (String) message.getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString()));
      } else {
        request = new DefaultFullHttpRequest(
            HttpVersion.HTTP_1_1, HttpMethod.valueOf(method), "/");
      }
      // add the http headers
      addRequestHeaders(message, request);
      LOGGER.debug("SENDING MESSAGE: {}", message);
      LOGGER.debug("SENDING MESSAGE: {}", request);
      // The multipart encoder may turn the request into a chunked one, so it is passed to each
      // writer, which writes it after the request headers.
      if (message.getPayload() instanceof HttpMultipartPostRequestPayload) {
        try {
          HttpPostRequestEncoder encoder =
              new HttpPostRequestEncoder(request, true);
          HttpRequest newRequest = buildMultipartPostRequestBody(message, encoder);

          if (connectionMode.equals(ConnectionMode.CONNECTION_PER_MESSAGE.toString())) {
            sendConnectionPerMessage_multipart(message, newRequest, dest, encoder);
          } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION.toString())) {
            sendConnectionPerDestination_multipart(message, newRequest, dest, encoder);
          } else {
            sendConnectionPerSource_multipart(message, newRequest, dest, encoder);
          }
        } catch (HttpPostRequestEncoder.ErrorDataEncoderException e) {
          throw new SendFailedException(e);
        }
      } else {
        // The body is written into the full request before dispatch, so writers send a complete
        // request in one write.
        buildHttpRequestBody(message, request);
        if (connectionMode.equals(ConnectionMode.CONNECTION_PER_MESSAGE.toString())) {
          sendConnectionPerMessage(message, request, dest);
        } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION.toString())) {
          sendConnectionPerDestination(message, request, dest);
        } else {
          sendConnectionPerSource(message, request, dest);
        }
      }
    } // end for (destinations)
  }

  @Override
  public void eventReceived(String[] topic, Object event) {
    // Events are not handled by this client.
  }

  // **************** PRIVATE METHODS **********************

  private HttpRequest buildMultipartPostRequestBody(Message message,
      HttpPostRequestEncoder encoder) throws SendFailedException {
    // Adds each multipart entry to the encoder, file uploads held in memory with their bytes
    // copied and plain attributes as form fields, then finalizes the request. Any failure,
    // including an entry of unknown type, surfaces as SendFailedException.
    try {

      LOGGER.debug("BUILD MULTIPART POST REQUEST BODY");

      HttpMultipartPostRequestPayload payload =
          (HttpMultipartPostRequestPayload) message.getPayload();

      for (HttpMultipartPostEntry entry : payload.getContent()) {
        if (entry instanceof HttpMultipartPostFileUpload) {
          HttpMultipartPostFileUpload rogerFileUpload =
              (HttpMultipartPostFileUpload) entry;
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending multi-part http post request built from internal file upload:\n{}",
                rogerFileUpload.toString());
          }
          // The declared size is the data length, so the in-memory upload is sized exactly to the
          // bytes copied in next.
          FileUpload nettyFileUpload =
              new MemoryFileUpload(rogerFileUpload.getName(),
                  rogerFileUpload.getFilename(),
                  rogerFileUpload.getContentType(),
                  rogerFileUpload.getContentTransferEncoding(),
                  Charset.defaultCharset(),
                  rogerFileUpload.getData().length);
          nettyFileUpload.setContent(Unpooled.copiedBuffer(rogerFileUpload.getData()));
          encoder.addBodyHttpData(nettyFileUpload);

        } else if (entry instanceof HttpMultipartPostAttribute) {
          HttpMultipartPostAttribute attr = (HttpMultipartPostAttribute) entry;
          encoder.addBodyAttribute(attr.getName(), attr.getValue());
        } else {
          throw new SendFailedException("Invalid payload body");
        }
      }
      // Marks the request as complete
      return encoder.finalizeRequest();
    } catch (Exception e) {
      throw new SendFailedException(e);
    }
  }

  /**
   * String payloads are encoded with the platform default charset, and byte payloads are copied as
   * is.
   */
  private void buildHttpRequestBody(Message message,
      FullHttpRequest request) {
    LOGGER.info("BUILD HTTP REQUEST BODY");
    if (message.getPayload() instanceof StringPayload) {
      LOGGER.trace("Sending charsequence for string payload: {}", message.getPayload());
      request.content().writeCharSequence(((StringPayload) message.getPayload()).getContent(),
          Charset.defaultCharset());
      // Content-Length is the number of bytes written, which can exceed the character count: for
      // example "héllo" is 5 characters but 6 bytes in UTF-8. An existing Content-Length header is
      // left untouched.
      if (!request.headers().contains(HttpRequestMetadata.HTTP_CONTENT_LENGTH.toString())) {
        request.headers().add(
            HttpRequestMetadata.HTTP_CONTENT_LENGTH.toString(), request.content().writerIndex());
      }
    } else { // write bytes
      request.content().writeBytes(message.getPayload().getBytes());
    }
  }

  /**
   * Per-destination multipart send. The first message to a URI opens and records a connection, and
   * later messages to that URI reuse it whatever their source.
   */
  private synchronized void sendConnectionPerDestination_multipart(Message message,
      HttpRequest request, URI dest, HttpPostRequestEncoder encoder)
      throws SendFailedException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER
          .debug("Connection to '{}', establishing a new connection for each new destination",
              dest.toString());
    }

    if (!destinationToConnection.containsKey(dest)) {
      LOGGER.debug("Opening a new connection");
      try {
        Channel channel = connectSynchronously(dest, message);
        destinationToConnection.put(dest, channel);
        connectionToDestination.put(channel, new ConnectionPerSourceId(message.getSource()
            .getPeerId(), dest));
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Writing the following request:\n{}", request.toString());
        }
        // write only queues, so the headers and the chunked encoder go out in order on the single
        // flush that follows.
        channel.write(request);
        if (encoder.isChunked()) {
          channel.write(encoder);
        } // Multiple parts will end up being sent at this point
        // If the payload consists of a single stream.
        channel.flush();
        monitor.sendMessageSucceeded(message, PluginType.Client, name);
      } catch (Exception e) {
        throw new SendFailedException("Unable to send message. Caught exception: ", e);
      }
    } else { // reuse the old connection
      LOGGER.debug("Reusing an old connection");
      try {
        Channel channel = destinationToConnection.get(dest);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Writing the following request:\n{}",
              request.toString());
        }
        channel.write(request);
        if (encoder.isChunked()) {
          channel.write(encoder);
        } // Multiple parts will end up being sent at this point
        // If the payload consists of a single stream.
        channel.flush();
        LOGGER.debug("Done writing message");
        monitor.sendMessageSucceeded(message, PluginType.Client, name);
      } catch (Exception e) {
        throw new SendFailedException("Unable to send message. Caught exception: ", e);
      }
    }
  }

  /**
   * Opens a new connection for every message and records it under a fresh generated id, so replies
   * on that channel map back to this message's source.
   */
  private synchronized void sendConnectionPerMessage_multipart(Message message,
      HttpRequest request, URI dest, HttpPostRequestEncoder encoder)
      throws SendFailedException {
    LOGGER.warn("Connecting to '{}', establishing a new connection for each message",
        dest.toString());

    Channel ch = connectSynchronously(dest, message);

    LOGGER.info("Channel status: open = {}, active = {}, registered = {}, writable = {}",
        ch.isOpen(), ch.isActive(), ch.isRegistered(), ch.isWritable());
    LOGGER.debug("Storing the connection...");
    long id = GENERATOR.incrementAndGet();
    ConnectionPerMessageId conn = new ConnectionPerMessageId(
        message.getSource().getPeerId(), dest, id);

    messageToChannel.put(conn, ch);
    channelToMessage.put(ch, conn);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Writing the following request:\n{}", request.toString());
    }
    ch.write(request);
    if (encoder.isChunked()) {
      ch.write(encoder);
    } // Multiple parts will end up being sent at this point
    // If the payload consists of a single stream.
    ch.flush();
    monitor.sendMessageSucceeded(message, PluginType.Client, name);
  }

  /**
   * Per-source multipart send. The key is the source peer id plus the destination, and a
   * connection is opened only when no channel is recorded for that key.
   */
  private synchronized void sendConnectionPerSource_multipart(Message message,
      HttpRequest request, URI dest, HttpPostRequestEncoder encoder) throws SendFailedException {
    LOGGER.debug("SEND_DEFAULT_MULTIPART");
    ConnectionPerSourceId key = new ConnectionPerSourceId(
        message.getSource().getPeerId(), dest);
    if (!clientPluginConnectionToChannel.containsKey(key)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Connecting to: {}", key.getDest());
      }
      Channel ch = connectSynchronously(key.getDest(), message);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Channel status: open = {}, active = {}, registered = {}, writable = {}",
            ch.isOpen(), ch.isActive(), ch.isRegistered(), ch.isWritable());
        LOGGER.debug("Storing the connection...");
      }
      // Both directions are stored before writing, so a reply arriving on this channel can already
      // be matched to its key.
      clientPluginConnectionToChannel.put(key, ch);
      channelToConnectionPerSourceId.put(ch, key);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Writing the following request:\n{}",
            request.toString());
      }
      ch.write(request);
      if (encoder.isChunked()) {
        ch.write(encoder);
      } // Multiple parts will end up being sent at this point
      // If the payload consists of a single stream.
      ch.flush();
      monitor.sendMessageSucceeded(message, PluginType.Client, name);
    } else {
      try {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Writing the following request to an existing connection: {}",
              request.toString());
        }
        Channel ch = clientPluginConnectionToChannel.get(key);

        ch.write(request);
        if (encoder.isChunked()) {
          ch.write(encoder);
        } // Multiple parts will end up being sent at this point
        // If the payload consists of a single stream.
        ch.flush();
        monitor.sendMessageSucceeded(message, PluginType.Client, name);
      } catch (Exception e) {
        throw new SendFailedException("Unable to write to existing connection", e);
      }
    }
  }

  /**
   * Plain-request version of the per-destination path. Only the first message to a URI records the
   * source used for returned replies.
   */
  private synchronized void sendConnectionPerDestination(Message message, HttpRequest request,
      URI dest) throws SendFailedException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER
          .debug("Connection to '{}', establishing a new connection for each new destination",
              dest.toString());
    }

    if (!destinationToConnection.containsKey(dest)) {
      LOGGER.debug("Opening a new connection");
      try {
        Channel channel = connectSynchronously(dest, message);
        destinationToConnection.put(dest, channel);
        connectionToDestination.put(channel, new ConnectionPerSourceId(message.getSource()
            .getPeerId(), dest));
        // A failure to connect or write on the new channel is reported as SendFailedException, and
        // the monitor is told of success only after the write has been issued.
        channel.writeAndFlush(request);
        monitor.sendMessageSucceeded(message, PluginType.Client, name);
      } catch (Exception e) {
        throw new SendFailedException("Unable to send message. Caught exception: ", e);
      }
    } else { // reuse the old connection
      LOGGER.debug("Reusing an old connection");
      try {
        destinationToConnection.get(dest).writeAndFlush(request);
        LOGGER.debug("Done writing message");
        monitor.sendMessageSucceeded(message, PluginType.Client, name);
      } catch (Exception e) {
        throw new SendFailedException("Unable to send message. Caught exception: ", e);
      }
    }
  }

  /**
   * Plain-request version of the per-message path. Each call opens its own connection and stores
   * both map entries before writing.
   */
  private synchronized void sendConnectionPerMessage(Message message,
      HttpRequest request, URI dest) throws SendFailedException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Connecting to '{}', establishing a new connection for each message",
          dest.toString());
    }

    Channel ch = connectSynchronously(dest, message);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Channel status: open = {}, active = {}, registered = {}, writable = {}",
          ch.isOpen(), ch.isActive(), ch.isRegistered(), ch.isWritable());
      LOGGER.debug("Storing the connection...");
    }
    long id = GENERATOR.incrementAndGet();
    ConnectionPerMessageId conn = new ConnectionPerMessageId(message.getSource().getPeerId(),
        dest, id);
    messageToChannel.put(conn, ch);
    channelToMessage.put(ch, conn);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Writing the following request:\n{}", request.toString());
    }
    ch.writeAndFlush(request);
    monitor.sendMessageSucceeded(message, PluginType.Client, name);
  }

  /**
   * Send messages from the same source to the same destination over a shared connection.
   * @param message - message to be sent
   * @param request - HTTP request
   * @param dest - destination
   */
  private synchronized void sendConnectionPerSource(Message message, HttpRequest request,
      URI dest) throws SendFailedException {
    // Reuse depends on ConnectionPerSourceId equality, so two messages share a channel only when
    // both source peer id and destination match.
    ConnectionPerSourceId key =
        new ConnectionPerSourceId(message.getSource().getPeerId(), dest);

    if (!clientPluginConnectionToChannel.containsKey(key)) {
      connectAndWrite(request, key, message);
      monitor.sendMessageSucceeded(message, PluginType.Client, name);
    } else {
      try {
        writeToExistingConnection(request, key);
        monitor.sendMessageSucceeded(message, PluginType.Client, name);
      } catch (Exception e) {
        throw new SendFailedException("Unable to write to existing connection", e);
      }
    }
  }

  /**
   * Connect to the server and write the request.
   * @param request - the HTTP request data
   * @param clientPluginConnection - the client plugin connection object
   */
  protected synchronized void connectAndWrite(HttpRequest request,
      ConnectionPerSourceId clientPluginConnection, Message originalMessage) {
    // Opens the connection, records it in both per-source maps, then writes. Unlike the multipart
    // path it reports nothing to the monitor; the caller does that.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Connecting to: {}", clientPluginConnection.getDest());
    }
    Channel ch = connectSynchronously(clientPluginConnection.getDest(), originalMessage);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Channel status: open = {}, active = {}, registered = {}, writable = {}",
          ch.isOpen(), ch.isActive(), ch.isRegistered(), ch.isWritable());
      LOGGER.debug("Storing the connection...");
    }
    clientPluginConnectionToChannel.put(clientPluginConnection, ch);
    channelToConnectionPerSourceId.put(ch, clientPluginConnection);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Writing the following request:\n{}", request.toString());
    }
    ch.writeAndFlush(request);
  }

  /**
   * Blocks the calling thread until the connection is up; syncUninterruptibly rethrows a connect
   * failure unchecked. Callers hold this object's lock, so sends on this plugin wait for one
   * another during a connect.
   */
  protected synchronized Channel connectSynchronously(URI dest, Message originalMessage) {
    // removeMetadata returns the removed value, so a non-null result means the send-receive flag
    // was set. Removing it keeps it from affecting a later connection for the same message.
    if(null != originalMessage.removeMetadata(ENABLE_SEND_RECEIVE_METADATA)) {
      initializer.setNextChannelOriginalMessage(originalMessage);
    }
    Channel ch;
    if (host != null) {
      // Binding to port 0 on the configured interface lets the system choose the local port.
      ch = client
          .connect(new InetSocketAddress(dest.getHost(), dest.getPort()),
              new InetSocketAddress(host, 0))
          .syncUninterruptibly().channel();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Local address: {}, Remote address: {}",
            ch.localAddress().toString(), ch.remoteAddress().toString());
      }
    } else {
      ch = client.connect(dest.getHost(), dest.getPort()).syncUninterruptibly().channel();
    }
    // On close the channel's map entries are dropped through cleanup, so a later send to the same
    // key opens a fresh connection instead of writing to a dead one.
    ch.closeFuture()
        .addListener(new ChannelFutureListener() {
          @Override
          public void operationComplete(ChannelFuture future) throws Exception {
            LOGGER.trace("Channel future for channel {}, success={}, done={}", future.channel(),
                future.isSuccess(), future.isDone());
            if (future.isDone()) {
              cleanup(future.channel());
            }
          }
        });

    return ch;
  }


  /**
   * Looks up the channel recorded for the key and writes and flushes the request.
   * sendConnectionPerSource wraps any failure in SendFailedException.
   */
  protected synchronized void writeToExistingConnection(HttpRequest request,
      ConnectionPerSourceId key) throws Exception {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Writing the following request to an existing connection: {}",
          request.toString());
    }
    Channel ch = clientPluginConnectionToChannel.get(key);
    ch.writeAndFlush(request);
  }

  /**
   * Copies each named header from message metadata onto the request. Names without a metadata
   * value are logged and skipped. The name array must be non-null, which send guarantees before
   * calling.
   */
  private void addRequestHeaders(Message message, FullHttpRequest request)
      throws SendFailedException {

    String[] headers =
        (String[]) message.getMetadata("http_headers");
    for (String header : headers) {
      if (message.containsMetadata(header)) {
        Object value = message.getMetadata(header);
        LOGGER.trace("Adding http header: {} with value: {}", header, value);
        request.headers().add(header, value);
      } else {
        LOGGER.warn("Expected '{}' in message metadata, but couldn't find it!", header);
      }
    }
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return ATTRIBUTES_READ_FROM_MESSAGE;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return ATTRIBUTES_WRITTEN_TO_MESSAGE;
  }


  /**
   * Shows the channels held in the map for the current connection mode, for diagnostics.
   */
  public String printConnectionMaps() {
    if (connectionMode.equals(ConnectionMode.CONNECTION_PER_MESSAGE.toString())) {
      return channelToMessage.keySet().toString();
    } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION.toString())) {
      return connectionToDestination.keySet().toString();
    } else {
      return channelToConnectionPerSourceId.keySet().toString();
    }
  }

  /**
   * Tells channel handlers whether a channel was opened by this plugin, using the map for the
   * active mode.
   */
  @Override
  public boolean establishedConnectionTo(Channel channel) {
    if (connectionMode.equals(ConnectionMode.CONNECTION_PER_MESSAGE.toString())) {
      return channelToMessage.containsKey(channel);
    } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION.toString())) {
      return connectionToDestination.containsKey(channel);
    } else {
      return channelToConnectionPerSourceId.containsKey(channel);
    }
  }

  /**
   * Maps a channel back to the source its connection was opened for. An unknown channel makes the
   * lookup NPE, which is turned into a null return.
   */
  @Override
  public AddressableEntity getReturnAddress(Channel channel) {
    try {
      if (connectionMode.equals(ConnectionMode.CONNECTION_PER_MESSAGE.toString())) {
        return channelToMessage.get(channel).getSource();
      } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION.toString())) {
        return connectionToDestination.get(channel).getSource();
      } else {
        return channelToConnectionPerSourceId.get(channel).getSource();
      }
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Gives the destination URI recorded for a channel in the active mode's map.
   */
  @Override
  public URI getDestinationAddress(Channel channel) {
    if (connectionMode.equals(ConnectionMode.CONNECTION_PER_MESSAGE.toString())) {
      return channelToMessage.get(channel).getDest();
    } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION.toString())) {
      return connectionToDestination.get(channel).getDest();
    } else {
      return channelToConnectionPerSourceId.get(channel).getDest();
    }
  }

  /**
   * These accessors return snapshot copies, so callers cannot modify the live maps and later
   * changes don't appear in the copy.
   */
  public Map<ConnectionPerSourceId, Channel>
  getConnectionPerSourceIdToChannel_readOnly() {
    return new ConcurrentHashMap<>(clientPluginConnectionToChannel);
  }

  public Map<Channel, ConnectionPerSourceId>
  getChannelToConnectionPerSourceId_readOnly() {
    return new ConcurrentHashMap<>(channelToConnectionPerSourceId);
  }

  public Map<ConnectionPerMessageId, Channel>
  getMessageToChannel_readOnly() {
    return new ConcurrentHashMap<>(messageToChannel);
  }

  public Map<Channel, ConnectionPerMessageId>
  getChannelToMessage_readOnly() {
    return new ConcurrentHashMap<>(channelToMessage);
  }

  public Map<URI, Channel>
  getDestinationToConnection_readOnly() {
    return new ConcurrentHashMap<>(destinationToConnection);
  }

  public Map<Channel, ConnectionPerSourceId> getConnectionToDestination_readOnly() {
    return new ConcurrentHashMap<>(connectionToDestination);
  }

  /**
   * Protocol of the registry key, either http or https.
   */
  @Override
  public String getProtocol() {
    return registryKey.getProtocol();
  }

  /**
   * Rejects null because every send path calls the monitor without a null check.
   */
  public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
    if (monitor == null) {
      throw new RuntimeException("Message status monitor cannot be null");
    }
    this.monitor = monitor;
  }

  /**
   * Builds a readable summary for debug logging, showing [default] for unset store paths. It needs
   * registryKey, so it can run only after configure has built the key.
   */
  public String printConfiguration() {
    String keyFileString = (keyStorePath == null) ? "[default]" : keyStorePath;
    String trustStoreFileString = (trustStorePath == null) ? "[default]" : trustStorePath;
    String numThreadsString = "\n\tNumber of threads: ";
    if (numThreads == 0) {
      numThreadsString += "[netty-default]";
    } else {
      numThreadsString += numThreads;
    }
    return "\n== Configuration ==" + "\nRegistered for: "
        + registryKey.toString() + "\nKey file: " + keyFileString + "\n"
        + "Trust store file: " + trustStoreFileString + numThreadsString;
  }

  public String getName() {
    return name;
  }

  /**
   * Always reports this plugin as a client.
   */
  public PluginType getType() {
    return PluginType.Client;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Called from the channel close listener. It removes the closed channel from the active mode's
   * pair of maps, taking the key from the reverse map first so the forward entry can be removed
   * with it.
   */
  public void cleanup(Channel channel) {
    if (connectionMode.equals(ConnectionMode.CONNECTION_PER_SOURCE.toString())) {
      ConnectionPerSourceId id = channelToConnectionPerSourceId.remove(channel);
      LOGGER.debug("Removing connection with id: {}", id);
      clientPluginConnectionToChannel.remove(id);
    } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION.toString())) {
      ConnectionPerSourceId id = connectionToDestination.remove(channel);
      LOGGER.debug("Removing connection with id: {}", id);
      destinationToConnection.remove(id.getDest());
    } else {
      ConnectionPerMessageId id = channelToMessage.remove(channel);
      LOGGER.debug("Removing connection with id: {}", id);
      messageToChannel.remove(id);
    }
  }
}
