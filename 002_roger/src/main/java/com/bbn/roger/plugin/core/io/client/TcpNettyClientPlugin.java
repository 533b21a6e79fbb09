/*
 * Sends message payloads over TCP or TLS to URI destinations using Netty, and the configured
 * connection mode decides how connections are opened, queued, reused and closed. The calls run in
 * this order: configure reads the network identity and options, setRegistry and
 * setMessageStatusMonitor supply collaborators, initialize builds the single TLS context when one
 * is needed, start registers the plugin, creates the event loop group and Bootstrap and may
 * connect at once, and stop tears this down. Channels are tracked in paired maps that are handed
 * to the connect listeners along with the static connectionLock. send, triggerReconnect,
 * removeChannel and removeReconnectedEnpoint change these maps under the write lock, and
 * establishedConnectionTo reads them under the read lock.
 */
package com.bbn.roger.plugin.core.io.client;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.disruption_tolerance.DisruptionToleranceCleanup;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.core.io.client.connectionManager.ConnectionManager;
import com.bbn.roger.plugin.core.io.client.connectionManager.DestinationCertConnectionKey;
import com.bbn.roger.plugin.core.io.eventListener.PerDestinationConnectListener;
import com.bbn.roger.plugin.core.io.eventListener.PerMessageConnectListener;
import com.bbn.roger.plugin.core.io.eventListener.PerSourceConnectListener;
import com.bbn.roger.plugin.core.io.initializer.TcpClientInitializer;
import com.bbn.roger.plugin.core.io.parsing.ByteToMessageDecoderFactory;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.ConnectionMode;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.plugin.io.attribute.BasicClientConfigAttributes;
import com.bbn.roger.plugin.io.attribute.BasicReadAttributes;
import com.bbn.roger.plugin.io.attribute.BasicWriteAttributes;
import com.bbn.roger.plugin.io.attribute.ByteToMessageDecoderAttributes;
import com.bbn.roger.plugin.io.attribute.TlsConfigAttributes;
import com.bbn.roger.registry.NetworkIdentity;
import com.bbn.roger.registry.NetworkIdentityBuilder;
import com.bbn.roger.registry.NetworkIdentityBuilderImpl;
import com.bbn.roger.registry.NetworkIdentityRegistry;
import com.bbn.roger.registry.NetworkPluginRegistry;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Alex Example, Sam Sample",
    description = "A TCP/TLS client plugin written using the Netty " +
        "framework. This plugin can be configured with multiple connection " +
        "strategies. It supports TLS with or without mutual authentication, and " +
        "disruption tolerance.",
    dependencies = "netty-all-4.1.6.Final.jar"
)
public class TcpNettyClientPlugin extends NettyClientPlugin {

  /**
   * Static, so one lock is shared by every instance of this plugin. It is also passed into each
   * connect listener, which ties the listeners into the same locking as this class.
   */
  public static final ReentrantReadWriteLock connectionLock =
      new ReentrantReadWriteLock();
  /**
   * Protocol strings that configure passes to the network identity builder as the only accepted
   * protocols. A protocol of "tls" turns on TLS configuration and SslContext building.
   */
  public enum SupportedProtocols {
    TCP("tcp"), TLS("tls");

    /**
     * The lowercase string that toString returns and that configuration and registry keys compare
     * against.
     */
    private String name;
    SupportedProtocols(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Optional configuration that this plugin supports.
   */
  public enum OptionalArguments {

    /**
     * The configuration keys this plugin reads in configure, on top of the basic client, TLS and
     * decoder attributes.
     */
    CLOSE_ON_SEND("close_on_send"),
    NUMTHREADS("num_threads"),
    KEEP_ALIVE("keep_alive"),
    CONNECTION_TIMEOUT("connection_timeout"),
    /**
     * The key string for this constant is "write_timeout", so configure reads the read timeout
     * from that key.
     */
    READ_TIMEOUT("write_timeout"),
    QUIET_PERIOD("quiet_period"),
    EVENTLOOP_TIMEOUT("eventloop_timeout"),
    /**
     * This is read only when the connection mode is CONNECT_ON_START; start schedules the first
     * connect after this many seconds.
     */
    CONNECTION_DELAY_SECONDS("connection_delay_seconds");

    private String name;

    private OptionalArguments(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(TcpNettyClientPlugin.class);

  // Config
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
  /**
   * Returned by getRequiredMessageAttributes and filled from BasicReadAttributes in the static
   * block.
   */
  private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();
  /**
   * Returned by getGeneratedMessageAttributes and filled from BasicWriteAttributes in the static
   * block.
   */
  private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();

  static {
    // Joins the shared client, TLS and decoder attribute descriptions with this plugin's own
    // options into the one set that getConfigurationAttributes returns.
    CONFIGURATION_ATTRIBUTES.addAll(Arrays.asList(BasicClientConfigAttributes.ATTRIBUTES));
    CONFIGURATION_ATTRIBUTES.addAll(Arrays.asList(TlsConfigAttributes.ATTRIBUTES));
    CONFIGURATION_ATTRIBUTES.addAll(Arrays.asList(ByteToMessageDecoderAttributes.DECODER_ATTRIBUTES));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
        OptionalArguments.CLOSE_ON_SEND.toString(),
        "If true, each connection will be closed immediately after sending" +
            " a message. The default is false.",
        false, Boolean.class, false
    ));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
        OptionalArguments.NUMTHREADS.toString(),
        "The number of worker threads used by the underlying Netty" +
            " instance. If not specified, Netty's default is used. We don't" +
            " recommend changing this setting, unless you know what you're doing.",
        false, Integer.class, false
    ));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
        OptionalArguments.KEEP_ALIVE.toString(),
        "Periodically send keep-alive packets. The default is false.",
        false, Boolean.class, false
    ));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
        OptionalArguments.CONNECTION_TIMEOUT.toString(),
        "If specified, this plugin will stop trying to connect after the" +
            " timeout expires. The default is one minute. We recommend" +
            " changing this setting if you are using disruption tolerance." +
            " If you are not using disruption tolerance, and you wish to" +
            " specify 'no timeout', set the value to '0'.",
        false, Integer.class, false
    ));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
        OptionalArguments.READ_TIMEOUT.toString(),
        "This plugin will consider the connection broken if no data is " +
            "received from the server within the read timeout window. " +
            "The default is 0, no timeout. (Useful if you're trying to " +
            "support disruption tolerance for something like CoT SA messages)",
        false, Integer.class, false
    ));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
        OptionalArguments.QUIET_PERIOD.toString(),
        "Ensure that no tasks are submitted in this time period before shutting down." +
            " Default: 50ms. We don't" +
            " recommend changing the default setting, unless you know what you're doing. ",
        false, Long.class, false
    ));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
        OptionalArguments.EVENTLOOP_TIMEOUT.toString(),
        "The maximum amount of time to wait before shutting down (Overrides quiet period)." +
            " Default: 5 seconds. We don't" +
            " recommend changing the default setting, unless you know what you're doing.",
        false, Long.class, false
    ));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            OptionalArguments.CONNECTION_DELAY_SECONDS.toString(),
            "In CONNECT_ON_START, mode, the number of seconds to wait befor connecting. " +
                    " Defaults to 0",
            false, Integer.class, false
    ));
    ATTRIBUTES_READ_FROM_MESSAGE.addAll(Arrays.asList(BasicReadAttributes.ATTRIBUTES));
    ATTRIBUTES_WRITTEN_TO_MESSAGE.addAll(Arrays.asList(BasicWriteAttributes.ATTRIBUTES));
  }

  // State
  private NetworkIdentity registryKey;
  /**
   * Built in configure from the same config and context, and handed out through getDecoderFactory.
   */
  private ByteToMessageDecoderFactory decoderFactory;
  private boolean closeOnSend = false;
  /**
   * A value of 0 makes start use the no-argument NioEventLoopGroup constructor, so Netty chooses
   * the thread count.
   */
  private Integer numThreads = 0;
  private boolean keepAlive = false;
  /**
   * Milliseconds; the default of 60 * 1_000 is 60000 ms, one minute. It is applied as
   * CONNECT_TIMEOUT_MILLIS only when it is greater than 0.
   */
  private Integer connectionTimeout = 60 * 1_000;
  /**
   * Handed to TcpClientInitializer with TimeUnit.SECONDS, so a value of 30 means 30 seconds
   * without incoming data.
   */
  private Integer readTimeout = 0;
  private Orchestrator orchestrator;
  private NetworkIdentityRegistry registry;
  private boolean started = false;
  private NioEventLoopGroup workerGroup;
  /**
   * Cache of TLS contexts by key store path. send fills it, and buildOrRetrieveSslContext reads it
   * only in CONNECTION_PER_DEST_AND_CERT mode.
   */
  private Map<String, SslContext> certPathToSslContext =
      new ConcurrentHashMap<>();
  /**
   * Cache of Bootstraps by SslContext. send fills it, and createOrRetrieveClientForSslContext
   * reads it only in CONNECTION_PER_DEST_AND_CERT mode.
   */
  private Map<SslContext, Bootstrap> sslContextToClient =
      new ConcurrentHashMap<>();
  /**
   * The single context used in every other mode. initialize sets it only for TLS, so for plain TCP
   * it stays null and the initializer is built with a null context.
   */
  private SslContext sslContext;
  /**
   * The single Bootstrap that start creates in every mode except CONNECTION_PER_DEST_AND_CERT;
   * getClient returns it.
   */
  private Bootstrap client;
  /**
   * Maps each host to every Bootstrap that has connected to it, so triggerReconnect can reconnect
   * through the same clients. Because it is a set multimap, connecting to a host again with the
   * same Bootstrap adds no duplicate.
   */
  private Multimap<String, Bootstrap> hostsToClients = Multimaps.synchronizedSetMultimap(HashMultimap.create());
  private ConnectionMode connectionMode = ConnectionMode.CONNECTION_PER_SOURCE;
  /**
   * Holds the messages that wait while a per-source connection is being opened. A key being
   * present means a connect is in flight for that source and destination pair.
   */
  private Map<ConnectionPerSourceId, Queue<Message>> perSourceConnectingQueue =
      new ConcurrentHashMap<>();
  /**
   * Holds the messages that wait while a per-destination connection is being opened. A key being
   * present stops a second connect to the same URI.
   */
  private Map<URI, Queue<Message>> perDestinationConnectingQueue =
      new ConcurrentHashMap<>();

  /**
   * Kept in step with channelToSourceId, so a send can find the channel for a pair and a close can
   * find the pair for a channel.
   */
  private Map<ConnectionPerSourceId, Channel> sourceIdToChannel =
      new ConcurrentHashMap<>();
  private Map<Channel, ConnectionPerSourceId> channelToSourceId =
      new ConcurrentHashMap<>();
  /**
   * Kept in step with channelToDestId in the same way, for the per-destination and
   * connect-on-start modes.
   */
  private Map<URI, Channel> destIdToChannel =
      new ConcurrentHashMap<>();
  private Map<Channel, URI> channelToDestId =
      new ConcurrentHashMap<>();
  /**
   * Created by configure only in CONNECTION_PER_DEST_AND_CERT mode; in every other mode it is
   * null.
   */
  private ConnectionManager<DestinationCertConnectionKey> destCertManager;
  /**
   * Holds channels that triggerReconnect reopened in modes other than per-destination and
   * connect-on-start. The next send to that URI removes the channel and adopts it.
   */
  private Map<URI, Channel> reconnectedEndpoints =
      new ConcurrentHashMap<>();
  private boolean standAlone = false;
  /**
   * Milliseconds passed to shutdownGracefully in stop.
   */
  private long quietPeriod = 50;
  /**
   * Milliseconds; the most that stop waits for shutdown, whatever the quiet period.
   */
  private long eventLoopTimeout = 5_000;
  /**
   * Whole seconds, since configure unboxes an Integer into this float.
   */
  private float connectionDelaySeconds = 0;

  /**
   * The initializer and the connect listeners take this value when they are built, so it must be
   * set before start.
   */
  private MessageStatusMonitor monitor;
  private String name;

  @Override
  public void configure(Map<String, Object> config, PluginContext ctx)
      throws InsufficientConfigurationException {
    // Both checks come before anything reads the context, so a missing context or orchestrator
    // fails with a configuration error and not a NullPointerException.
    if (ctx == null) {
      throw new InsufficientConfigurationException("Plugin context cannot be null", new String[0]);
    }
    if (ctx.getOrchestrator() == null) {
      throw new InsufficientConfigurationException("Orchestrator cannot be null", new String[0]);
    }
    this.orchestrator = ctx.getOrchestrator();
    this.decoderFactory = new ByteToMessageDecoderFactory(config, ctx);

    // Grab and validate the base network config
    Set<String> supportedProtocols = new HashSet<>(SupportedProtocols.values().length);
    for (SupportedProtocols s : SupportedProtocols.values()) {
      supportedProtocols.add(s.toString());
    }
    // The builder reads host, port and protocol from config and accepts only the protocols in
    // supportedProtocols. Any failure in getResult is rethrown as a configuration error.
    NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();
    builder.readAttributesFromConfig(config, supportedProtocols);
    try {
      this.registryKey = builder.getResult();
    } catch (RogerInstantiationException e) {
      throw new InsufficientConfigurationException(e.getLocalizedMessage(), e);
    }
    // TCP-specific settings
    if(registryKey.getProtocol().equals(SupportedProtocols.TLS.toString())) {
      configureTls(config);
    }
    // valueOf needs the exact enum constant name, such as "CONNECT_ON_START". Any other string
    // throws IllegalArgumentException.
    if (config.containsKey(BasicClientConfigAttributes.OptionalArguments.CONNECTION_MODE_ATTR.toString())) {
      this.connectionMode = ConnectionMode.valueOf(
          (String)config.get(BasicClientConfigAttributes.OptionalArguments.CONNECTION_MODE_ATTR.toString()));
      LOGGER.debug("Set connection mode to {}", this.connectionMode.name());
    }
    // Each option is cast to its declared type, so a value of the wrong type, such as an Integer
    // under quiet_period, throws ClassCastException.
    if (config.containsKey(OptionalArguments.NUMTHREADS.toString())) {
      this.numThreads = (Integer) config.get(OptionalArguments.NUMTHREADS.toString());
    }
    if (config.containsKey(OptionalArguments.KEEP_ALIVE.toString())) {
      this.keepAlive = (Boolean) config.get(OptionalArguments.KEEP_ALIVE.toString());
    }
    if (config.containsKey(OptionalArguments.CONNECTION_TIMEOUT.toString())) {
      this.connectionTimeout = (Integer) config.get(OptionalArguments.CONNECTION_TIMEOUT.toString());
    }
    if (config.containsKey(OptionalArguments.READ_TIMEOUT.toString())) {
      this.readTimeout = (Integer) config.get(OptionalArguments.READ_TIMEOUT.toString());
    }
    if (config.containsKey(OptionalArguments.CLOSE_ON_SEND.toString())) {
      this.closeOnSend = (Boolean) config.get(OptionalArguments.CLOSE_ON_SEND.toString());
    }
    if (config.containsKey(BasicClientConfigAttributes.OptionalArguments.STANDALONE_MODE_ATTR.toString())) {
      this.standAlone = (Boolean)
          config.get(BasicClientConfigAttributes.OptionalArguments.STANDALONE_MODE_ATTR.toString());
    }
    if (config.containsKey(OptionalArguments.QUIET_PERIOD.toString())) {
      this.quietPeriod =(Long) config.get(OptionalArguments.QUIET_PERIOD.toString());
    }
    if (config.containsKey(OptionalArguments.EVENTLOOP_TIMEOUT.toString())) {
      this.eventLoopTimeout =(Long) config.get(OptionalArguments.EVENTLOOP_TIMEOUT.toString());
    }
    if (config.containsKey(OptionalArguments.CONNECTION_DELAY_SECONDS.toString())) {
      this.connectionDelaySeconds =(Integer) config.get(OptionalArguments.CONNECTION_DELAY_SECONDS.toString());
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(printConfiguration());
    }
    // The manager keys each connection by the destination URI together with the message's cert
    // path. One destination reached with two different cert paths therefore gets two separate
    // connections.
    if(connectionMode == ConnectionMode.CONNECTION_PER_DEST_AND_CERT) {
      this.destCertManager = new ConnectionManager<DestinationCertConnectionKey>(this, closeOnSend, standAlone) {
        @Override
        public DestinationCertConnectionKey parseKey(Message message, AddressableEntity endpoint) {
          return new DestinationCertConnectionKey((URI) endpoint.getEntity(), message.getCertPath());
        }
      };
    }
  }

  @Override
  public String getRegistryType() {
    return URI.class.getName();
  }

  /**
   * standAlone comes from configure, so configure has to run first for stand-alone mode to skip
   * these checks.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void setRegistry(NetworkPluginRegistry registry) {
    if (!standAlone) {
      if (registry == null) {
        throw new IllegalArgumentException("Registry cannot be null");
      }
      if (!(registry instanceof NetworkIdentityRegistry)) {
        throw new IllegalArgumentException("Registry must be instance of " +
            NetworkIdentityRegistry.class.getName() +
            ". Was instead: " + registry.getClass().getName());
      }
      this.registry = (NetworkIdentityRegistry) registry;
    } else {
      LOGGER.warn("In stand-alone mode, there is no registry. Doing nothing...");
    }
  }

  /**
   * In CONNECTION_PER_DEST_AND_CERT mode nothing is built here, because send builds one context
   * for each message cert path. Every other TLS setup gets a single context from keyStorePath, and
   * any failure, including in cipher logging, becomes a RogerInstantiationException.
   */
  @Override
  public void initialize() throws RogerInstantiationException {
    if(registryKey.getProtocol().equals(SupportedProtocols.TLS.toString())
        && connectionMode != ConnectionMode.CONNECTION_PER_DEST_AND_CERT) {
      try {
        sslContext = buildOrRetrieveSslContext(keyStorePath);
        LOGGER.info(printSupportedCipherSuites());
      } catch (Exception e) {
        throw new RogerInstantiationException(e);
      }
    }
  }

  /**
   * The cache is consulted only in CONNECTION_PER_DEST_AND_CERT mode, and send is what stores into
   * it. When trustStorePath is set, the build uses the trust store variant.
   */
  private SslContext buildOrRetrieveSslContext(String keyStorePath) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
    if(connectionMode == ConnectionMode.CONNECTION_PER_DEST_AND_CERT && certPathToSslContext.containsKey(keyStorePath)) {
      LOGGER.debug("Reusing ssl context");
      return certPathToSslContext.get(keyStorePath);
    }
    LOGGER.debug("Creating new ssl context");

    SslContext sslContext;

    if (trustStorePath != null) {
      sslContext = buildSslContextWithTrustStore(keyStorePath);
    } else {
      sslContext = buildSslContextWithoutTrustStore(keyStorePath);
    }
    return sslContext;
  }

  /**
   * The event loop group has to exist before the Bootstrap is created, because
   * createOrRetrieveClientForSslContext attaches this.workerGroup to it.
   */
  @Override
  public void start() {
    if (!standAlone) {
      // A registry is required unless the plugin is stand-alone; start fails here before any
      // threads are created.
      if (registry == null) {
        throw new RuntimeException("Registry cannot be null");
      }
      registry.register(this, registryKey);
    }

    this.workerGroup = (numThreads == 0) ? (new NioEventLoopGroup()) : (new NioEventLoopGroup(numThreads));

    if(connectionMode != ConnectionMode.CONNECTION_PER_DEST_AND_CERT) {
      // getSslContext is null for plain TCP, so the Bootstrap's initializer gets no TLS context.
      this.client = createOrRetrieveClientForSslContext(getSslContext());
    }
    // CONNECT_ON_START opens the connection now, or after the configured delay
    if (connectionMode.equals(ConnectionMode.CONNECT_ON_START)) {
      LOGGER.debug("Connecting on start-up.");
      String protocol = registryKey.getProtocol();
      String host = registryKey.getHost();
      int port = registryKey.getPort();
      // With no delay, the connect starts on this thread; if it cannot be started, start returns
      // before setStarted, so isStarted stays false.
      if (connectionDelaySeconds == 0) {
        if (!connectOnStart(protocol, host, port)) {
          return;
        }
      } else {
        // With a delay, a Timer thread connects later. For example, a delay of 3 fires after 3000
        // ms, the plugin is already marked started, and a failure at that point is only logged.
        new Timer().schedule(new TimerTask() {
          @Override
          public void run() {
            connectOnStart(protocol, host, port);
          }
        }, (long) (connectionDelaySeconds) * 1000);
      }
    } else {
      LOGGER.debug("Not connecting on start-up. Connection Mode: {}", connectionMode.name());
    }

    this.setStarted(true);

    LOGGER.info("Started.");

  }

  /**
   * Returns true once the connect has been started and not when it succeeds; the
   * PerDestinationConnectListener deals with the result. A malformed URI or any other exception is
   * logged and gives false.
   */
  private boolean connectOnStart (String protocol, String host, int port) {
    try {
      URI dest = new URI(protocol + "://" + host + ":" + port);
      LOGGER.debug("Opening a new connection to {}", dest);
      PerDestinationConnectListener listener = new PerDestinationConnectListener(
          dest,
          monitor,
          name,
          destIdToChannel,
          channelToDestId,
          perDestinationConnectingQueue,
          closeOnSend,
          standAlone,
          connectionLock
      );
      // An empty queue is registered before connecting so that sends arriving during the connect
      // are queued rather than opening a second connection.
      perDestinationConnectingQueue.put(dest, new ConcurrentLinkedQueue<>());
      Bootstrap client = getClient();
      client.connect(dest.getHost(), dest.getPort())
          .addListener(listener);
      hostsToClients.put(dest.getHost(), client);
      return true;
    }
    catch (Exception e) {
        LOGGER.error("Unable to connect to {}:{}", host, port, e);
        return false;
    }
  }

  /**
   * Returns null in CONNECTION_PER_DEST_AND_CERT mode after logging a stack trace, and the single
   * shared Bootstrap in every other mode.
   */
  private Bootstrap getClient() {
    if(connectionMode == ConnectionMode.CONNECTION_PER_DEST_AND_CERT) {
      LOGGER.error("Cannot assume single client in CONNECTION_PER_DESTINATION_AND_CERT mode.", new Exception());
      return null;
    }
    else {
      return client;
    }
  }

  @NotNull
  private Bootstrap createOrRetrieveClientForSslContext(SslContext sslContext) {
    // Reuse happens only in CONNECTION_PER_DEST_AND_CERT mode; in other modes each call builds a
    // new Bootstrap.
    if(connectionMode == ConnectionMode.CONNECTION_PER_DEST_AND_CERT && sslContextToClient.containsKey(sslContext)) {
      LOGGER.debug("Reuising bootstrap client");
      return sslContextToClient.get(sslContext);
    }
    LOGGER.debug("creating new bootstrap client");

    Bootstrap newClient = new Bootstrap();
    newClient.group(this.workerGroup)
        .channel(NioSocketChannel.class)
        .option(ChannelOption.SO_KEEPALIVE, keepAlive);
    // Each channel that this Bootstrap opens runs this initializer, which gets the plugin, the
    // read timeout in seconds, the TLS context (null for plain TCP) and the monitor.
    TcpClientInitializer initializer= TcpClientInitializer.newBuilder()
        .setPlugin(this)
        .setReadTimeout(readTimeout, TimeUnit.SECONDS)
        .setSslContext(sslContext)
        .setMessageStatusMonitor(monitor)
        .build();

    newClient.handler(initializer);
    // A timeout of 0 or less leaves CONNECT_TIMEOUT_MILLIS unset on the Bootstrap.
    if (connectionTimeout > 0) {
      newClient.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeout);
    }

    return newClient;
  }

  @Override
  public void stop() {
    LOGGER.info("Shutting down...");
    if (this.workerGroup != null) {
      // waits until the quiet period has passed before shutting down all threads
      // the threads have 5 seconds to do so, by default
      final Future<?> future = this.workerGroup.shutdownGracefully(
          quietPeriod, eventLoopTimeout, TimeUnit.MILLISECONDS
      );
      // Blocks the calling thread until the group has terminated, at most about eventLoopTimeout
      // ms after the quiet period begins.
      future.syncUninterruptibly();
    }
    // Unregisters only when the registry still holds this key, so calling stop twice does not
    // unregister twice.
    if (!standAlone && registry != null && registry.contains(registryKey)) {
      registry.unregister(this, registryKey);
    }
    // The channel maps are cleared, but the connecting queues, hostsToClients and the SslContext
    // and Bootstrap caches keep their entries.
    this.channelToDestId.clear();
    this.destIdToChannel.clear();
    this.sourceIdToChannel.clear();
    this.channelToSourceId.clear();
    this.reconnectedEndpoints.clear();
    this.destCertManager = null;

    this.setStarted(false);

    LOGGER.info("Stopped.");
  }

  /**
   * Synchronized on this plugin, matching setStarted.
   */
  public boolean isStarted() {
    synchronized (this) {
      return started;
    }
  }

  /**
   * notifyAll wakes any thread that waits on this plugin's monitor for the started state to
   * change.
   */
  private void setStarted(Boolean started) {
    synchronized (this) {
      this.started = started;
      this.notifyAll();
    }
  }

  /**
   * The whole send runs under the shared write lock, so sends from all plugin instances are
   * serialized. A failure on one destination skips the remaining destinations of that message and
   * reaches the caller as a SendFailedException.
   */
  @Override
  public void send(Message message) throws SendFailedException {
    WriteLock writeLock = connectionLock.writeLock();
    writeLock.lock();
    try {
      // Destinations are handled in order, and each is cast to URI, which matches the registry
      // type reported by getRegistryType.
      for (AddressableEntity destWrapper : message.getDestinations()) {
        URI dest = (URI) destWrapper.getEntity();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Sending message to '{}'\nMessage Body: {}", dest, message);
        }
        if (connectionMode.equals(ConnectionMode.CONNECTION_PER_MESSAGE)) {
          //open a connection to the destination, send message, close connection
          sendConnectionPerMessage(message, dest);
        } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION) ||
            connectionMode.equals(ConnectionMode.CONNECT_ON_START)) {
          //if reconnected socket exists, reuse it, sending the message immediately
          //if socket doesn't exist, add to dest queue or create it and add to dest queue
          sendConnectionPerDestination(message, destWrapper);
        } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_SOURCE)) {
          //if reconnected socket exists for pair, reuse it, sending the message immediately
          //if socket doesn't exist, add to pair queue or create it and add to pair queue
          sendConnectionPerSource(message, destWrapper);
        } else {
          //connection manager handles it
          String certPath = message.getCertPath();
          SslContext sslContext = buildOrRetrieveSslContext(certPath);
          certPathToSslContext.put(certPath, sslContext);
          Bootstrap client = createOrRetrieveClientForSslContext(sslContext);
          sslContextToClient.put(sslContext, client);
          destCertManager.sendConnection(message, destWrapper, monitor, client);
          hostsToClients.put(dest.getHost(), client);
        }
        LOGGER.debug("Done sending");
      }
    } catch (SendFailedException e) {
      throw e;
    } catch (Exception e) {
      LOGGER.error("Couldn't open connection" + e);
      throw new SendFailedException("Couldn't open connection", e);
    }
    finally {
      writeLock.unlock();
    }
  }

  /**
   * Opens a new connection to the endpoint through each Bootstrap recorded for its host. If the
   * host was never connected to, nothing happens, and several Bootstraps give several connections
   * whose results overwrite each other in the maps.
   */
  @Override
  public void triggerReconnect(AddressableEntity<?> endpoint) {
    WriteLock writeLock = connectionLock.writeLock();
    writeLock.lock();
    try {
      final URI uri = (URI) endpoint.getEntity();
      // This listener runs when the connect completes and does not take connectionLock itself.
      ChannelFutureListener listener = (ChannelFuture future) -> {

        if (future.isSuccess()) {
          LOGGER.debug("Connection reestablished to endpoint {}", endpoint);

          final Channel channel = future.channel();
          monitor.connectivityConfirmed(endpoint, PluginType.Client, name);
          // The per-destination modes adopt the channel straight into their maps. Every other mode
          // leaves it in reconnectedEndpoints until the next send to the URI claims it.
          if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION)
              || connectionMode.equals(ConnectionMode.CONNECT_ON_START)) {
            channelToDestId.put(channel, uri);
            destIdToChannel.put(uri, channel);
          } else {
            reconnectedEndpoints.put(uri, future.channel());
          }

          // On close, the per-destination modes drop both mappings. In other modes, if the channel
          // was never claimed, removing it from reconnectedEndpoints is enough; if it was claimed,
          // the remove returns null and the channel is cleared from the maps of the mode that
          // adopted it.
          ChannelFutureListener closeFutureListener = (ChannelFuture closeFuture) -> {
            if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION)
                || connectionMode.equals(ConnectionMode.CONNECT_ON_START)) {
              LOGGER.debug("Closing reconnected channel in connection per dest/ connection on start");
              channelToDestId.remove(channel);
              destIdToChannel.remove(uri);
            } else if (reconnectedEndpoints.remove(uri) == null) {
              if (connectionMode.equals(ConnectionMode.CONNECTION_PER_MESSAGE)) {
                //pass, don't hold on to connections for longer than necessary
                LOGGER.debug("Closing reconnected channel in connection per message mode");
              } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_SOURCE)) {
                ConnectionPerSourceId id = channelToSourceId.remove(channel);
                sourceIdToChannel.remove(id);
              } else {
                destCertManager.removeChannel(channel);
              }
            }
            monitor.connectionClosedGracefully(endpoint, PluginType.Client, name);
          };
          channel.closeFuture().addListener(closeFutureListener);
        } else if (future.isCancelled()) {
          LOGGER.error("Did not connect successfully (cancelled)");
          monitor.connectivityLostPermanently(endpoint, DisruptionToleranceCleanup.CLEANUP_CACHE);
          monitor.connectivityLostPermanently(endpoint, DisruptionToleranceCleanup.CLEANUP_CONNECTIONS);
        } else {
          LOGGER.warn("Connection could not be reestablished with endpoint {}", endpoint);
          monitor.connectivityLost(endpoint, PluginType.Client, name);
        }
      };

      for (Bootstrap client : hostsToClients.get(uri.getHost())) {
        client.connect(uri.getHost(), uri.getPort())
            .addListener(listener);
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Reads the map without taking connectionLock.
   */
  public boolean reconnectedEnpointsContains(URI uri) {
    return reconnectedEndpoints.containsKey(uri);
  }

  /**
   * Returns the removed channel, or null if no reconnected channel was waiting for the URI.
   */
  public Channel removeReconnectedEnpoint(URI uri) {
    WriteLock writeLock = connectionLock.writeLock();
    writeLock.lock();
    Channel ret;
    try {
      ret = reconnectedEndpoints.remove(uri);
    } finally {
      writeLock.unlock();
    }
    return ret;
  }

  /**
   * Checks run in this order: open a new connection, queue behind a pending connect, adopt a
   * reconnected channel, or reuse the mapped channel. A pending connect is checked before a
   * reconnected channel, so it takes priority.
   */
  private void sendConnectionPerDestination(Message message, AddressableEntity<?> endpoint) {
    final URI dest = (URI) endpoint.getEntity();
    if (!reconnectedEndpoints.containsKey(dest) && !perDestinationConnectingQueue.containsKey(dest) && !destIdToChannel.containsKey(dest)) {
      LOGGER.debug("Opening a new connection to {}", dest);

      PerDestinationConnectListener listener = new PerDestinationConnectListener(
          dest,
          monitor,
          name,
          destIdToChannel,
          channelToDestId,
          perDestinationConnectingQueue,
          closeOnSend,
          standAlone,
          connectionLock
      );

      perDestinationConnectingQueue.put(dest, new ConcurrentLinkedQueue<>());
      perDestinationConnectingQueue.get(dest).add(message);

      Bootstrap client = getClient();

      client.connect(dest.getHost(), dest.getPort())
          .addListener(listener);
      hostsToClients.put(dest.getHost(), client);
    } else if (perDestinationConnectingQueue.containsKey(dest)) {
      perDestinationConnectingQueue.get(dest).add(message);
    } else if (reconnectedEndpoints.containsKey(dest)) {
      LOGGER.debug("Reusing a recently reestablished connection");
      // The reconnected channel moves into the destination maps, so later sends to this URI take
      // the last branch.
      Channel channel = reconnectedEndpoints.remove(dest);
      channel.writeAndFlush(message.getPayload().getBytes());
      // Success is reported once writeAndFlush has been called, without waiting for the write to
      // complete.
      monitor.sendMessageSucceeded(message, PluginType.Client, name);
      destIdToChannel.put(dest, channel);
      channelToDestId.put(channel, dest);
    } else {
      LOGGER.debug("Reusing an old connection");
      Channel channel = destIdToChannel.get(dest);
      channel.writeAndFlush(message.getPayload().getBytes());
      monitor.sendMessageSucceeded(message, PluginType.Client, name);
    }
  }

  private void sendConnectionPerSource(Message message, AddressableEntity<?> endpoint) throws SendFailedException {
    final URI dest = (URI) endpoint.getEntity();
    // The key pairs the source peer id with the destination, so two sources sending to the same
    // URI get separate connections.
    final ConnectionPerSourceId id =
        new ConnectionPerSourceId(message.getSource().getPeerId(), dest);

    if (!reconnectedEndpoints.containsKey(dest) && !perSourceConnectingQueue.containsKey(id) && !sourceIdToChannel.containsKey(id)) {
      final PerSourceConnectListener listener = new PerSourceConnectListener(
          id,
          monitor,
          name,
          sourceIdToChannel,
          channelToSourceId,
          perSourceConnectingQueue,
          closeOnSend,
          standAlone,
          connectionLock
      );

      LOGGER.debug("Opening a new connection");
      perSourceConnectingQueue.put(id, new ConcurrentLinkedQueue<>());
      perSourceConnectingQueue.get(id).add(message);

      Bootstrap client = getClient();

      client.connect(dest.getHost(), dest.getPort())
          .addListener(listener);
      hostsToClients.put(dest.getHost(), client);

    } else if (perSourceConnectingQueue.containsKey(id)) {
      perSourceConnectingQueue.get(id).add(message);
    } else if (reconnectedEndpoints.containsKey(dest)) {
      LOGGER.debug("Reusing a recently reestablished connection");
      Channel channel = reconnectedEndpoints.remove(dest);
      channel.writeAndFlush(message.getPayload().getBytes());
      monitor.sendMessageSucceeded(message, PluginType.Client, name);
      sourceIdToChannel.put(id, channel);
      channelToSourceId.put(channel, id);
    } else {
      LOGGER.debug("Reusing an old connection");
      Channel channel = sourceIdToChannel.get(id);
      // Logs the channel's state at trace level before reusing it, because this branch writes
      // without checking whether the channel is still open.
      LOGGER.trace(
          "CONNECTION STATUS isOpen: {}, isWritable: {}, isActive: {}, isRegistered: {}",
          channel.isOpen(), channel.isWritable(), channel.isActive(), channel.isRegistered()
      );

      channel.writeAndFlush(message.getPayload().getBytes());

      monitor.sendMessageSucceeded(message, PluginType.Client, name);
    }
  }

  @SuppressWarnings("BooleanExpressionComplexity")
  private void sendConnectionPerMessage(Message message, final URI dest) throws SendFailedException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Connecting to '{}', establishing a new connection for each message", dest);
    }

    // A reconnected channel is used for exactly one message: the write completes, success is
    // reported, and then the channel is closed.
    Channel reconnectedChannel = reconnectedEndpoints.remove(dest);

    if (reconnectedChannel != null) {
      ChannelFuture writeFuture = reconnectedChannel.writeAndFlush(message.getPayload().getBytes());
      monitor.sendMessageSucceeded(message, PluginType.Client, name);
      // Waits for the write to finish so that the close below does not cut it short.
      writeFuture.syncUninterruptibly();
      reconnectedChannel.close();
    } else {
      // The listener receives the message itself, since no queue is involved in this mode.
      PerMessageConnectListener listener = new PerMessageConnectListener(message, monitor, name, connectionLock);
      getClient().connect(dest.getHost(), dest.getPort()).addListener(listener);
      hostsToClients.put(dest.getHost(), getClient());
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

  public String getProtocol() {
    return registryKey.getProtocol();
  }

  public Boolean getCloseOnSend() {
    return this.closeOnSend;
  }

  public ByteToMessageDecoderFactory getDecoderFactory() {
    return this.decoderFactory;
  }

  public SslContext getSslContext() {
    // Returns null in CONNECTION_PER_DEST_AND_CERT mode after logging a stack trace, because there
    // each cert path has its own context.
    if(connectionMode == ConnectionMode.CONNECTION_PER_DEST_AND_CERT) {
      LOGGER.error("Cannot assume single ssl connection in CONNECTION_PER_DESTINATION_AND_CERT mode.", new Exception());
      return null;
    }
    else {
      return sslContext;
    }
  }

  public Orchestrator getOrchestrator() {
    return orchestrator;
  }

  /**
   * Holds the read lock so the check does not overlap a write-locked send, reconnect or removal.
   * Every mode not named here, including per-message mode, goes to destCertManager.
   */
  public boolean establishedConnectionTo(Channel channel) {
    ReadLock readLock = connectionLock.readLock();
    readLock.lock();
    boolean ret;
    try {
      if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION) ||
          connectionMode.equals(ConnectionMode.CONNECT_ON_START)) {
        ret = channelToDestId.containsKey(channel);
      } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_SOURCE)) {
        ret = channelToSourceId.containsKey(channel);
      } else {
        ret = destCertManager.containsKeyForChannel(channel);
      }
    }
    finally {
      readLock.unlock();
    }
    return ret;
  }

  @Override
  public AddressableEntity getReturnAddress(Channel channel) {
    // Only per-source mode records which source owns a channel; every other mode logs a warning
    // and returns null.
    if (connectionMode.equals(ConnectionMode.CONNECTION_PER_SOURCE)) {
      return channelToSourceId.get(channel).getSource();
    } else {
      LOGGER.warn(
          "This client plugin is operating in one connection per destination mode. Because multiple sources may " +
              "have sent messages to a given destination, it is impossible to determine which source should receive "
              +
              "this response message without analyzing the contents of the message. No attempt to determine the source "
              +
              "will be made."
      );
      return null;
    }
  }

  /**
   * Resolves the channel's destination from whichever map the current mode maintains, with
   * destCertManager handling every mode not named.
   */
  public URI getDestinationAddress(Channel channel) {
    if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION) ||
        connectionMode.equals(ConnectionMode.CONNECT_ON_START)) {
      return this.channelToDestId.get(channel);
    } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_SOURCE)) {
      return channelToSourceId.get(channel).getDest();
    } else {
      DestinationCertConnectionKey k = destCertManager.getKey(channel);
      return k.getDestination();
    }
  }

  /**
   * The channel must still be tracked in the per-destination or per-source modes; otherwise
   * requireNonNull throws a NullPointerException, for example when the same channel is removed
   * twice.
   */
  public void removeChannel(final Channel channel) {
    WriteLock writeLock = connectionLock.writeLock();
    writeLock.lock();
    try {
      if (connectionMode.equals(ConnectionMode.CONNECTION_PER_DESTINATION) ||
          connectionMode.equals(ConnectionMode.CONNECT_ON_START)) {
        URI id = channelToDestId.remove(channel);
        destIdToChannel.remove(Objects.requireNonNull(id, "Connection per destination id cannot be null"));
      } else if (connectionMode.equals(ConnectionMode.CONNECTION_PER_SOURCE)) {
        final ConnectionPerSourceId id = channelToSourceId.remove(channel);
        sourceIdToChannel.remove(Objects.requireNonNull(id, "Connection per source id cannot be null"));
      } else {
        destCertManager.removeChannel(channel);
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * These return snapshot copies: changing a copy does not affect the plugin, and a copy does not
   * follow later changes.
   */
  Map<ConnectionPerSourceId, Channel> getConnectionPerSourceIdToChannel_readOnly() {
    return new ConcurrentHashMap<>(this.sourceIdToChannel);
  }

  Map<Channel, ConnectionPerSourceId> getChannelToConnectionPerSourceId_readOnly() {
    return new ConcurrentHashMap<>(this.channelToSourceId);
  }

  Map<URI, Channel> getDestinationToConnection_readOnly() {
    return new ConcurrentHashMap<>(this.destIdToChannel);
  }

  Map<Channel, URI> getConnectionToDestination_readOnly() {
    return new ConcurrentHashMap<>(this.channelToDestId);
  }

  public ConnectionMode getConnectionMode() {
    return this.connectionMode;
  }

  /**
   * Null store paths are shown as "[default]" and a thread count of 0 as "[netty-default]".
   */
  private String printConfiguration() {
    final String keyFileString = (keyStorePath == null) ? "[default]" : keyStorePath;
    final String trustStoreFileString = (trustStorePath == null) ? "[default]" : trustStorePath;
    String numThreadsString = "\n\tNumber of threads: ";
    if (numThreads == 0) {
      numThreadsString = numThreadsString + "[netty-default]";
    } else {
      //User provided value
      numThreadsString = numThreadsString + numThreads;
    }

    return "\n== Configuration ==\n" +
        "Registered for: " + registryKey.toString() + "\n" +
        "Key store file: " + keyFileString + "\n" +
        "Trust store file: " + trustStoreFileString +
        numThreadsString + "\n" +
        "Keep-alive: " + keepAlive + "\n" +
        "Connection timeout: " + connectionTimeout + "\n" +
        "Close-on-send: " + closeOnSend;

  }

  /**
   * initialize calls this after it sets sslContext, and it lists the suites in the order the
   * SslContext returns them.
   */
  private String printSupportedCipherSuites() {
    if (!registryKey.getProtocol().equals(SupportedProtocols.TLS.toString())) {
      return "TLS not enabled";
    }

    StringBuilder builder = new StringBuilder();
    builder.append("\nThis client's supported ciphers (in order of preference):");

    for (String cipher : this.getSslContext().cipherSuites()) {
      builder.append("\n\t").append(cipher);
    }
    return builder.toString();
  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
    // The monitor is required because start and the send paths pass it straight into initializers
    // and listeners.
    if (monitor == null) {
      throw new IllegalArgumentException("Message status monitor cannot be null");
    }
    this.monitor = monitor;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public PluginType getType() {
    return PluginType.Client;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the static lock, which is the same object for every instance.
   */
  public ReentrantReadWriteLock getConnectionLock() {
    return connectionLock;
  }

}
