/*
 * Runs a Netty HTTP or HTTPS server as a plugin. configure reads the protocol, address, port and
 * optional tuning values into fields. initialize creates the bootstrap and, for HTTPS, the TLS
 * context. start binds the server with an initializer that is given this plugin, and stop shuts
 * the event loops down and clears connection state. onConnectionEstablished, onRequestProcessed
 * and a per-channel close listener keep three concurrent maps linking channels, endpoints and
 * keep-alive flags, and send uses those maps to write an HTTP response to each destination of a
 * message. configure must run before initialize, and initialize before start, because each reads
 * fields the previous one sets.
 */
package com.bbn.roger.plugin.core.io.server;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.HttpMetadata;
import com.bbn.roger.message.HttpResponseMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.core.io.handler.HttpServerHandler;
import com.bbn.roger.plugin.core.io.initializer.HttpServerInitializer;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.plugin.io.attribute.BasicReadAttributes;
import com.bbn.roger.plugin.io.attribute.BasicServerConfigAttributes;
import com.bbn.roger.plugin.io.attribute.BasicWriteAttributes;
import com.bbn.roger.plugin.io.attribute.HttpConfigAttributes;
import com.bbn.roger.plugin.io.attribute.HttpRequestAttributes;
import com.bbn.roger.plugin.io.attribute.HttpResponseAttributes;
import com.bbn.roger.plugin.io.attribute.TlsConfigAttributes;
import com.bbn.roger.registry.NetworkPluginRegistry;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.net.URI;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A http server that can be started and stopped.
 *
 * The plugin can receive messages from the http server, and send responses to the http server.
 *
 */
@Plugin(
        author = "Sam Placeholder",
        description = "A HTTP/HTTPS Netty server plugin.",
        dependencies = {"netty-all-4.1.6.Final.jar"}
)
public class HttpNettyServerPlugin extends NettyServerPlugin
        implements EventListener {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(HttpNettyServerPlugin.class);

    // Filled once by the static block and shared by every instance; the three attribute getters
    // return these sets directly rather than copies.
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();
    private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();

    // Charset name used to encode the "Forbidden" body built in eventReceived.
    private static final String UTF_8 = "UTF-8";
    // Inclusive bounds checked only when the max_framelength key is present; with no frame length
    // key at all, DEFAULT_MAX_FRAME_LENGTH is used.
    private static final int MINIMUM_ALLOWED_MAX_FRAME_LENGTH = 8192;
    private static final int DEFAULT_MAX_FRAME_LENGTH = 16384;
    private static final int MAX_MAX_FRAME_LENGTH = 16777215;

    static {
        CONFIGURATION_ATTRIBUTES.addAll(BasicServerConfigAttributes.getAllAttributes());
        CONFIGURATION_ATTRIBUTES.addAll(Arrays.asList(TlsConfigAttributes.ATTRIBUTES));
        CONFIGURATION_ATTRIBUTES.addAll(Arrays.asList(HttpConfigAttributes.ATTRIBUTES));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.IS_PROXY.toString(),
                "If this value is true, then the http server acts like a proxy. The default is false.",
                false, Boolean.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.NUM_THREADS.toString(),
                "The number of worker threads available to the server.",
                false, Integer.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.SEND_RESPONSE.toString(),
                "Whether to send a response immediately after receiving message, or relay response from upstream",
                false, Boolean.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.QUIET_PERIOD.toString(),
                "Ensure that no tasks are submitted in this time period before shutting down.",
                false, Long.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.EVENTLOOP_TIMEOUT.toString(),
                "The maximum amount of time to wait before shutting down (Overrides quiet period).",
                false, Long.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.MAX_FRAMELENGTH.toString(),
                "framelength must be between " + MINIMUM_ALLOWED_MAX_FRAME_LENGTH + " and "
                        + MAX_MAX_FRAME_LENGTH + ". Default is " + DEFAULT_MAX_FRAME_LENGTH,
                false, Integer.class, false));

        // The read set combines basic and HTTP response attributes, and the written set combines
        // basic and HTTP request attributes.
        ATTRIBUTES_READ_FROM_MESSAGE.addAll(Arrays.asList(BasicReadAttributes.ATTRIBUTES));
        ATTRIBUTES_READ_FROM_MESSAGE.addAll(Arrays.asList(HttpResponseAttributes.HTTP_RESPONSE_ATTRIBUTES));

        ATTRIBUTES_WRITTEN_TO_MESSAGE.addAll(Arrays.asList(BasicWriteAttributes.ATTRIBUTES));
        ATTRIBUTES_WRITTEN_TO_MESSAGE.addAll(Arrays.asList(HttpRequestAttributes.HTTP_REQUEST_ATTRIBUTES));

    }

    /**
     * This class supports the following protocols
     */
    public static enum SupportedProtocols {
        /**
         * toString returns the lowercase key, which configure and initialize compare against the
         * configured protocol string.
         */
        HTTP("http"),
        HTTPS("https");

        private String name;

        private SupportedProtocols(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // toString gives the exact key that configure looks up in the configuration map.
    public static enum OptionalArguments {
        IS_PROXY("is_proxy"),
        NUM_THREADS("num_threads"),
        SEND_RESPONSE("send_response"),
        QUIET_PERIOD("quiet_period"),
        EVENTLOOP_TIMEOUT("eventloop_timeout"),
        MAX_FRAMELENGTH("max_framelength");

        private String name;

        private OptionalArguments(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static enum RequiredArguments {
        PROTOCOL("protocol");

        private String name;

        RequiredArguments(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }


    private String protocol;
    private String hostname;
    private int port;
    private boolean isProxy;
    // Left at 0 when num_threads is absent, which makes start fall back to Netty's default worker
    // count.
    private int numThreads;
    // Read and written only under this object's monitor, through isStarted and setStarted.
    private boolean started = false;
    // Maps each open channel to its endpoint; an entry is added in onConnectionEstablished and
    // removed by the channel's close listener or cleared in stop.
    private Map<Channel, AddressableEntity> channelToId = new ConcurrentHashMap<>();
    /*
     * From endpoint to channel; a newer connection from the same endpoint
     * replaces the older entry.
     */
    private Map<AddressableEntity, Channel> idToChannel = new ConcurrentHashMap<>();
    // Holds the keep-alive flag from the latest request processed on each channel; send and
    // isKeepAlive read it.
    private Map<Channel, Boolean> channelToKeepAlive = new ConcurrentHashMap<>();
    private Orchestrator orchestrator;
    private NetworkPluginRegistry registry;
    // Reported by getRegistryType; becomes String.class when HTTPS requires mutual authentication,
    // and otherwise stays URI.class.
    private Class registryType = URI.class;
    private MessageStatusMonitor monitor;
    private ServerBootstrap server;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private SslContext sslContext;
    // 16384 unless one of the two frame length keys is set in configure.
    private int maxFrameLength = DEFAULT_MAX_FRAME_LENGTH;
    // Passed to the initializer as its send-response setting; false unless send_response is
    // configured.
    private boolean sendResponseImmediately = false;
    // In stand-alone mode no registry is kept, and connection callbacks skip all registry and
    // monitor calls.
    private boolean standAlone = false;
    // Both values are milliseconds, because every shutdownGracefully call passes
    // TimeUnit.MILLISECONDS.
    private long quietPeriod = 50L;
    private long eventLoopTimeout = 5000L;
    private String name;

    // Validates the plugin context and protocol, then copies the remaining entries. Each value is
    // cast to a fixed type, so a wrong type in the map raises ClassCastException; for example, an
    // Integer under quiet_period fails the Long cast.
    @Override
    public void configure(Map<String, Object> configuration, PluginContext pluginContext)
            throws InsufficientConfigurationException {
        if (pluginContext == null) {
            throw new InsufficientConfigurationException("Plugin context cannot be null");
        }

        if (pluginContext.getOrchestrator() == null) {
            throw new InsufficientConfigurationException("Orchestrator cannot be null");
        }

        this.orchestrator = pluginContext.getOrchestrator();

        /*
         * Copy the attributes required to configure the http server
         */
        protocol = (String) configuration.get(
                BasicServerConfigAttributes.Attribute.PROTOCOL_ATTR.toString());
        // The comparison is case-sensitive, so "HTTPS" or "Http" is rejected with
        // InsufficientConfigurationException.
        if (!(protocol.equals(SupportedProtocols.HTTP.toString()) ||
                protocol.equals(SupportedProtocols.HTTPS.toString()))) {
            throw new InsufficientConfigurationException(
                    "Unsupported protocol: '" + protocol + "'");
        }
        hostname = (String) configuration.get(
                BasicServerConfigAttributes.Attribute.SERVER_IP_ADDRESS_ATTR.toString());
        port = (Integer) configuration.get(
                BasicServerConfigAttributes.Attribute.SERVER_PORT_ATTR.toString());

        // configure TLS
        if (protocol.equals(SupportedProtocols.HTTPS.toString())) {
            // This runs before the check below, which reads the inherited mutualAuth value.
            configureTls(configuration);

            // When client certificates are required, endpoints are keyed by String instead of URI,
            // and getRegistryType reports that type.
            if (mutualAuth.equals(MutualAuthOptions.REQUIRED.toString())) {
                registryType = String.class;
            }
        }

        /*
         * Copy optional http attributes
         */
        if (configuration.containsKey(OptionalArguments.IS_PROXY.toString())) {
            isProxy = (Boolean) configuration.get(OptionalArguments.IS_PROXY.toString());
        }
        if (configuration.containsKey(OptionalArguments.NUM_THREADS.toString())) {
            numThreads = (Integer) configuration.get(OptionalArguments.NUM_THREADS.toString());
        }
        // Two keys can set the frame length. This one is applied first with no range check, and
        // max_framelength, if present, overrides it and is range-checked. For example, 4096 under
        // this key alone is kept, but 4096 under max_framelength throws.
        if (configuration.containsKey(HttpConfigAttributes.OptionalArguments.MAX_FRAME_LENGTH.toString())) {
            maxFrameLength = (Integer) configuration.get(
                    HttpConfigAttributes.OptionalArguments.MAX_FRAME_LENGTH.toString());
        }

        if (configuration.containsKey(OptionalArguments.SEND_RESPONSE.toString())) {
            sendResponseImmediately = (Boolean) configuration.get(OptionalArguments.SEND_RESPONSE.toString());
        }

        // standalone mode
        if (configuration.containsKey(BasicServerConfigAttributes.Attribute.STANDALONE_MODE_ATTR.toString())) {
            standAlone = (Boolean) configuration.get(
                    BasicServerConfigAttributes.Attribute.STANDALONE_MODE_ATTR.toString());
        }

        // quiet period
        if (configuration.containsKey(OptionalArguments.QUIET_PERIOD.toString())) {
            quietPeriod = (Long) configuration.get(OptionalArguments.QUIET_PERIOD.toString());
        }

        // event loop timeout
        if (configuration.containsKey(OptionalArguments.EVENTLOOP_TIMEOUT.toString())) {
            eventLoopTimeout = (Long) configuration.get(OptionalArguments.EVENTLOOP_TIMEOUT.toString());
        }

        // max frame length
        if (configuration.containsKey(OptionalArguments.MAX_FRAMELENGTH.toString())) {
            maxFrameLength = (Integer) configuration.get(OptionalArguments.MAX_FRAMELENGTH.toString());
            // Both bounds are inclusive: 8192 and 16777215 pass, while 8191 or 16777216 throws.
            if ((maxFrameLength < MINIMUM_ALLOWED_MAX_FRAME_LENGTH) ||
                    (maxFrameLength > MAX_MAX_FRAME_LENGTH)) {
                throw new InsufficientConfigurationException("Max frame length " + maxFrameLength
                        + " is not allowed. framelength must be between "
                        + MINIMUM_ALLOWED_MAX_FRAME_LENGTH + " and " + MAX_MAX_FRAME_LENGTH);
            }
        }

        // register this entity with the event manager, so that we can notify clients of middleware events
        pluginContext.getDefaultEventManager().registerListener(this,
                EventName.AUTHORIZATION_FAILURE.getEventKey());

        // The configuration string is built only when debug logging is enabled.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(this.printConfiguration());
        }
    }

    // Creates the bootstrap that start configures. For HTTPS it builds the context from user
    // credentials when a keystore path is set, and otherwise from a self-signed certificate; any
    // failure is wrapped in RogerInstantiationException. For HTTP, sslContext is cleared so the
    // initializer receives null.
    @Override
    public void initialize() throws RogerInstantiationException {
        server = new ServerBootstrap();

        if (protocol.equals(SupportedProtocols.HTTPS.toString())) {
            try {
                if (keyStorePath != null) {
                    LOGGER.info("Loading SSL context with a user-specified private key and certificate chain");
                    sslContext = buildSslContextWithCredentials();
                } else {
                    LOGGER.warn("Using a self-signed cert...");
                    sslContext = buildSslContextWithoutCredentials();
                }
            } catch (Exception ex) {
                throw new RogerInstantiationException(ex);
            }
        } else {
            // HTTP; no secure sockets
            sslContext = null;
        }
    }

    // Builds a server context from a freshly generated self-signed certificate. Client
    // certificates are required when mutualAuth is true and optional when it is false.
    private SslContext buildDefaultSslContext(boolean mutualAuth) throws CertificateException, SSLException {
        LOGGER.warn("Using a self-signed cert...");
        SelfSignedCertificate cert = new SelfSignedCertificate();

        SslContextBuilder builder = SslContextBuilder.forServer(cert.certificate(), cert.privateKey());

        if (mutualAuth) {
            builder.clientAuth(ClientAuth.REQUIRE);
        } else {
            builder.clientAuth(ClientAuth.OPTIONAL);
        }

        return builder.build();
    }

    // Must follow initialize, which creates the bootstrap configured here. The boss group accepts
    // connections, and the worker group handles the child channels set up by the initializer.
    @Override
    public void start() {
        bossGroup = new NioEventLoopGroup();
        // A numThreads of 0 (unset) or less falls back to Netty's default thread count.
        workerGroup = (numThreads > 0) ? new NioEventLoopGroup(numThreads) : new NioEventLoopGroup();

        // The LoggingHandler sits on the listening channel only; per-connection pipelines come
        // from the child handler set below.
        server.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .handler(new LoggingHandler(LogLevel.INFO));

        // The initializer receives this plugin instance together with the frame length,
        // orchestrator, send-response flag, proxy mode and TLS context.
        HttpServerInitializer initializer = HttpServerInitializer.newBuilder()
                .setMaxFrameLength(maxFrameLength)
                .setOrchestrator(orchestrator)
                .setSendResponse(sendResponseImmediately)
                .setPlugin(this)
                .setProxyMode(isProxy)
                .setSslContext(sslContext)
                .build();
        server.childHandler(initializer);

        // Blocks until bound; a bind failure shuts both event loop groups down and is rethrown
        // here, so started is set only for a listening server.
        try {
            // syncUninterruptibly rethrows the bind failure, for example a port that is already in
            // use.
            server.bind(hostname, port).syncUninterruptibly();
        } catch (Throwable t) {
            // These shutdown calls are not awaited before the original failure is rethrown.
            bossGroup.shutdownGracefully(quietPeriod, eventLoopTimeout, TimeUnit.MILLISECONDS);
            workerGroup.shutdownGracefully(quietPeriod, eventLoopTimeout, TimeUnit.MILLISECONDS);
            throw t;
        }
        LOGGER.info("Http server listening at {}:{}", hostname, port);
        setStarted(true);
    }

    // Waits for both groups to finish shutting down, then unregisters endpoints. unregister must
    // run before the maps are cleared, because it iterates idToChannel.
    @Override
    public void stop() {
        LOGGER.info("Shutting down http server...");
        bossGroup.shutdownGracefully(quietPeriod, eventLoopTimeout, TimeUnit.MILLISECONDS).syncUninterruptibly();
        workerGroup.shutdownGracefully(quietPeriod, eventLoopTimeout, TimeUnit.MILLISECONDS).syncUninterruptibly();
        unregister();
        channelToId.clear();
        idToChannel.clear();
        setStarted(false);
        LOGGER.info("Server has stopped.");
    }

    // Only runs outside stand-alone mode with a registry set, and skips any entity the registry no
    // longer contains.
    private void unregister() {
        // unregister all the currently connected endpoints
        if (!standAlone && registry != null) {
            for (Map.Entry<AddressableEntity, Channel> entry : idToChannel.entrySet()) {
                Object key = entry.getKey().getEntity();
                if (registry.contains(key)) {
                    registry.unregister(this, key);
                }
            }
        }
    }

    // The copy is taken under the same lock setStarted uses, so the caller sees the latest value
    // written by another thread.
    @Override
    public boolean isStarted() {
        boolean started;
        synchronized (this) {
            started = this.started;
        }
        return started;
    }

    // notifyAll wakes any thread waiting on this object's monitor for a change in the started
    // state.
    private void setStarted(boolean started) {
        synchronized (this) {
            this.started = started;
            this.notifyAll();
        }
    }

    /**
     * Sends a message over the network.
     * @param message
     */
    @Override
    public void send(Message message) throws SendFailedException {
        // Destinations are handled one at a time, each getting a lookup, response build, write and
        // optional close. An exception on a later destination leaves earlier ones already written,
        // and a missing version or status code throws on the first destination, before anything is
        // written.
        LOGGER.info("Sending response {}", message.toString());

        /*
         * Confirm that each destination has a known channel
         */
        for (AddressableEntity destWrapper : message.getDestinations()) {
            // A URI entity is rewrapped as the lookup key, so it matches only if AddressableEntity
            // equality follows the wrapped URI; other entities are looked up as given.
            Object destEntity = destWrapper.getEntity();
            AddressableEntity dest = (destEntity instanceof URI)
                    ? new AddressableEntity((URI) destEntity) : destWrapper;
            if (!idToChannel.containsKey(dest)) {
                throw new SendFailedException("Destination was not in map");
            }
            /*
             * Send the http response
             */
            Channel ch = idToChannel.get(dest);
            // Unboxes the flag recorded by onRequestProcessed for this channel.
            boolean keepAlive = channelToKeepAlive.get(ch);

            if (!message.containsMetadata(HttpMetadata.VERSION.toString())) {
                throw new SendFailedException("Response must have version field");
            } else if (!message.containsMetadata(HttpResponseMetadata.HTTP_STATUS_CODE.toString())) {
                throw new SendFailedException("No status code");
            }
            String version = (String) message.getMetadata(HttpMetadata.VERSION.toString());
            // The status must be stored as an Integer; for example, 403 maps to
            // HttpResponseStatus.FORBIDDEN.
            int status = (Integer) message.getMetadata(HttpResponseMetadata.HTTP_STATUS_CODE.toString());
            // The version string is parsed by Netty, for example "HTTP/1.1".
            FullHttpResponse response = new DefaultFullHttpResponse(
                    HttpVersion.valueOf(version), HttpResponseStatus.valueOf(status));
            addResponseHeaders(message, response);
            // Copies the payload bytes into the response's content buffer after the headers are
            // added.
            response.content().writeBytes(message.getPayload().getBytes());

            // writeAndFlush only queues the write, so the monitor reports success without waiting
            // for the write to complete.
            ch.writeAndFlush(response);
            monitor.sendMessageSucceeded(message, PluginType.Server, name);

            if (!keepAlive) {
                LOGGER.info("Closing connection");
                // The close is issued after the write on the same channel, so the response is
                // queued ahead of it.
                ch.close();
            } else {
                LOGGER.info("Keeping connection open");
            }
        }
    }

    /**
     * This method is invoked to send a failure notification to the client
     * when the following conditions occur:
     *      - Authorization incoming::failure
     */
    @Override
    public void eventReceived(String[] topic, Object event) {
        // Only the authorization-failure topic is handled. It builds an HTTP/1.1 403 reply with a
        // "Forbidden" body, addressed to the source peer of the rejected message, and passes it to
        // send. Any exception, including an unknown destination, is logged and not propagated.
        if (Arrays.equals(topic, EventName.AUTHORIZATION_FAILURE.getEventKey())) {
            LOGGER.info("Event handler");
            Message failure = (Message) event;

            Message response = new Message();
            response.setSource(failure.getSource());
            response.addDestination(failure.getSource().getPeerId());

            response.setMetadataValue(HttpMetadata.VERSION.toString(),
                    HttpVersion.HTTP_1_1.toString());
            response.setMetadataValue(HttpResponseMetadata.HTTP_STATUS_CODE.toString(), 403);
            // An empty header list lets addResponseHeaders add nothing without logging the
            // missing-metadata error.
            response.setMetadataValue("http_headers", new String[0]);
            try {
                LOGGER.info("Notifying the client of the following event: {}", response.toString());
                response.setPayload(new ByteArrayPayload("Forbidden".getBytes(UTF_8)));
                send(response);
            } catch (Exception e) {
                LOGGER.error("Failed to notify client of event {}", e);
            }
        }
    }

    // Each name listed under http_headers is also looked up as a metadata key, and its value
    // becomes a response header. For example, ["Content-Type"] with Content-Type="text/plain" adds
    // that header, while a listed name with no metadata is logged and skipped. When the list
    // itself is absent, no headers are added.
    private void addResponseHeaders(Message message, FullHttpResponse response) {
        String[] headers = (String[]) message.getMetadata("http_headers");

        if (headers == null) {
            LOGGER.error("Message is missing metadata for key '{}'", "http_headers");
            return;
        }

        for (String header : headers) {
            if (message.containsMetadata(header)) {
                response.headers()
                        .add(header, message.getMetadata(header));
            } else {
                LOGGER.warn("Expected {} in message metadata, but couldn't find it!", header);
            }
        }
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        // The shared static set is returned as is, so changes by a caller affect every instance.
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
        return protocol;
    }

    public SslContext getSslContext() {
        return sslContext;
    }

    public String getMutualAuth() {
        return mutualAuth;
    }

    /**
     * Tests whether we are already tracking this specific connection.
     *
     * @param ch For this channel
     * @return <code>true</code> if we have not already been tracking this
     *         connection.
     */
    public boolean isNewConnection(Channel ch) {
        // Only channelToId is consulted; the keep-alive map plays no part.
        return !channelToId.containsKey(ch);
    }

    public String getRegistryType() {
        // Returns the fully qualified class name, "java.net.URI" or "java.lang.String".
        return registryType.getName();
    }

    @Override
    public void setRegistry(NetworkPluginRegistry registry) {
        // In stand-alone mode the registry stays null, which matches the other methods skipping
        // registry calls there.
        if (!standAlone) {
            this.registry = registry;
        } else {
            LOGGER.warn("Server running in stand-alone mode, so there's no registry. Doing nothing...");
        }
    }

    /**
     * Notifies this plugin about a new incoming connection. The connection
     * may be http or https.
     *
     * @param ch The channel associated with the connection.
     */
    public ChannelFutureListener onConnectionEstablished(
            Channel ch, AddressableEntity endpoint, HttpServerHandler handler) {
        // Records the connection in both directions. A newer connection from the same endpoint
        // overwrites its idToChannel entry, while the older channel's channelToId entry remains
        // until that channel closes. The close listener is attached to the channel's close future
        // and also returned. Outside stand-alone mode, the endpoint entity is registered and
        // connectivity is reported, so setRegistry and setMessageStatusMonitor must have been
        // called first.
        LOGGER.debug("New connection on channel: {}, peer: {}", ch, endpoint);
        channelToId.put(ch, endpoint);
        idToChannel.put(endpoint, ch);
        ChannelFutureListener listener = future -> onConnectionClosedGracefully(ch, endpoint);

        ch.closeFuture().addListener(listener);

        if (!standAlone) {
            registry.register(this, endpoint.getEntity());
            monitor.connectivityConfirmed(endpoint, PluginType.Server, name);
        }

        return listener;
    }

    // Each request overwrites the channel's flag, so send follows the keep-alive of the latest
    // processed request.
    public void onRequestProcessed(Channel ch, AddressableEntity endpoint, boolean keepAlive) {
        LOGGER.debug("New request processed on channel: {}, peer: {}", ch, endpoint);
        Objects.requireNonNull(channelToKeepAlive, "Channel to keep-alive cannot be null");
        Objects.requireNonNull(ch, "Channel cannot be null");
        Objects.requireNonNull(keepAlive, "keep alive cannot be null");
        channelToKeepAlive.put(ch, keepAlive);
    }

    // The two-argument remove calls delete an entry only if it still pairs this channel with this
    // endpoint. For example, if endpoint E moved from channel A to channel B, closing A leaves E
    // to B in idToChannel, and this returns false. The result is true only when every removal, and
    // outside stand-alone mode the unregister, succeeded.
    private boolean onConnectionClosedGracefully(Channel ch, AddressableEntity endpoint) {
        LOGGER.debug("onConnectionClosedGracefully: endpoint = {}",endpoint);
        boolean removedFromChannelMap = channelToId.remove(ch, endpoint);
        boolean removedFromEndpointMap = idToChannel.remove(endpoint, ch);
        boolean removedFromKeepAliveMap = channelToKeepAlive.remove(ch) != null;

        boolean unregistered;
        if (!standAlone) {
            monitor.connectionClosedGracefully(endpoint, getName());
            unregistered = registry.unregister(this, endpoint.getEntity());
            return (removedFromChannelMap &&
                    removedFromEndpointMap &&
                    removedFromKeepAliveMap &&
                    unregistered);
        }

        return (removedFromChannelMap &&
                removedFromEndpointMap &&
                removedFromKeepAliveMap);
    }

    public boolean isKeepAlive(Channel ch) {
        // A channel with no recorded request counts as not keep-alive.
        if (channelToKeepAlive.containsKey(ch)) {
            return channelToKeepAlive.get(ch);
        }
        return false;
    }

    public String printConfiguration() {
        String header = "\n== Http server configuration ==";
        String required = "\nRequired configuration attributes:"
                + "\n\tProtocol: " + protocol
                + "\n\tHostname: " + hostname
                + "\n\tPort: " + port;
        String numThreadsString = "\n\tNumber of threads: ";
        // A thread count of 0 prints as "[netty-default]", and a null store path prints as
        // "[default]".
        if (numThreads == 0) {
            numThreadsString += "[netty-default]";
        } else {
            numThreadsString += numThreads;
        }
        String keyStorePathString = keyStorePath == null ? "[default]" : keyStorePath;
        String trustStorePathString = trustStorePath == null ? "[default]" : trustStorePath;
        String optional = "\nOptional configuration attributes:"
                + numThreadsString
                + keyStorePathString
                + trustStorePathString;

        return header + required + optional;
    }

    @Override
    public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
        // A monitor is required because send and the connection callbacks call it directly.
        if (monitor == null) {
            throw new RuntimeException("Message status monitor cannot be null");
        }
        this.monitor = monitor;
    }

    public String getName() {
        return name;
    }

    @Override
    public PluginType getType() {
        return PluginType.Server;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
