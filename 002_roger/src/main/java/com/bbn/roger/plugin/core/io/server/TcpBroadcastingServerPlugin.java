package com.bbn.roger.plugin.core.io.server;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.core.io.initializer.TcpBroadcastingServerInitializer;
import com.bbn.roger.plugin.core.io.parsing.ByteToMessageDecoderFactory;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.attribute.BasicReadAttributes;
import com.bbn.roger.plugin.io.attribute.BasicServerConfigAttributes;
import com.bbn.roger.plugin.io.attribute.BasicWriteAttributes;
import com.bbn.roger.plugin.routing.federation.FederateIdentity;
import com.bbn.roger.registry.NetworkPluginRegistry;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.Future;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Server plugin that registers for a FederateIdentity and then broadcasts to all currently
 * connected hosts. This plugin obeys the following configuration options:
 * <ul>
 * <li>the IP address of the machine hosting this plugin</li>
 * <li>the port to which this plugin should bind</li>
 * <li>the federate identity to register for</li>
 * </ul>
 * In addition, this implementation obeys the following optional configuration options:
 * <ul>
 * <li>number of threads for the worker event loop</li>
 * <li>the server socket backlog</li>
 * <li>whether to use TCP keep-alive, as a boolean.</li>
 * <li>whether to close the socket after sending a message. Default is false, in
 * which case the connection stays open.</li>
 * <li>the quiet period, in milliseconds, used when shutting down the event loops.</li>
 * <li>the timeout, in milliseconds, used when shutting down the event loops.</li>
 * </ul>
 */
@Plugin(author = "Alex Sample",
        description = "A TCP/TLS Netty server plugin that registers for a federate identity at " +
                "start-up, and broadcasts to all currently connected hosts.",
        dependencies = {
                "netty-all-4.1.6.Final.jar"
        }
)
public class TcpBroadcastingServerPlugin implements NetworkCommunicationPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(TcpBroadcastingServerPlugin.class);

    private static final String FED_IDENTITY_ATTR = "federate_identity";
    // These sets are shared by all instances and returned directly by the getters, so a change
    // made through a getter affects every instance.
    private static final Set<AttributeDescription> BROADCASTING_SERVER_CONFIG = new HashSet<>();
    private static final Set<AttributeDescription> BROADCASTING_SERVER_ATTRS_READ_FROM_MESSAGE =
            new HashSet<>();
    private static final Set<AttributeDescription> BROADCASTING_SERVER_ATTRS_WRITTEN_TO_MESSAGE =
            new HashSet<>();

    private FederateIdentity federateIdentity;
    private Orchestrator orchestrator;
    private NetworkPluginRegistry registry;
    private String name;
    private String hostname;
    private int port;
    private String protocol;
    private ByteToMessageDecoderFactory decoderFactory;
    private Class registryType = URI.class;

    // Optional configuration parameters
    private int numThreads = 0; // 0 means netty's default
    private int backlog = 128;
    private boolean keepAlive = false;
    private boolean closeOnSend = false;
    private long quietPeriod = 50;             // by default, wait 50 ms for event quiet
    private long eventLoopTimeout = 5000;      // by default, wait 5 sec max for event loop end

    // These two maps are kept as inverses of each other. Both are written on connect and cleared
    // on close and on stop.
    private Map<AddressableEntity, Channel> idToChannel = new ConcurrentHashMap<>();
    private Map<Channel, AddressableEntity> channelToId = new ConcurrentHashMap<>();
    private ServerBootstrap server;
    private ChannelFuture serverBoundFuture;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    // Read and written only under this object's monitor, through isStarted and setStarted.
    private boolean started = false;
    private Integer readTimeout = 0;
    private TimeUnit readTimeoutUnit = TimeUnit.SECONDS;

    static {
        // The configuration accepted is that of TcpNettyServerPlugin plus the required federate
        // identity.
        BROADCASTING_SERVER_CONFIG.addAll(TcpNettyServerPlugin.CONFIGURATION_ATTRIBUTES);
        BROADCASTING_SERVER_CONFIG.add(
                new AttributeDescription(FED_IDENTITY_ATTR, "The broadcast id to register for",
                        true, String.class, false));

        BROADCASTING_SERVER_ATTRS_READ_FROM_MESSAGE
                .addAll(Arrays.asList(BasicReadAttributes.ATTRIBUTES));

        BROADCASTING_SERVER_ATTRS_WRITTEN_TO_MESSAGE
                .addAll(Arrays.asList(BasicWriteAttributes.ATTRIBUTES));
    }


    @Override
    public void configure(Map<String, Object> configuration, PluginContext context)
            throws InsufficientConfigurationException {
        Objects.requireNonNull(context, "Plugin context cannot be null");
        this.orchestrator = context.getOrchestrator();
        Objects.requireNonNull(orchestrator, "Orchestrator cannot be null");
        this.decoderFactory = new ByteToMessageDecoderFactory(configuration, context);
        this.hostname = Objects.requireNonNull(
                (String) configuration.get(
                        BasicServerConfigAttributes.Attribute.SERVER_IP_ADDRESS_ATTR.toString()),
                "Server IP address cannot be null");
        // Unboxing means a missing port throws NullPointerException, and a non-Integer value
        // throws ClassCastException.
        this.port = (Integer) configuration.get(
                BasicServerConfigAttributes.Attribute.SERVER_PORT_ATTR.toString());

        // Use threads if defined in the attributes map
        if (configuration.containsKey(
                TcpNettyServerPlugin.OptionalArguments.NUMTHREADS.toString())) {
            this.numThreads =
                    (Integer) configuration
                            .get(TcpNettyServerPlugin.OptionalArguments.NUMTHREADS.toString());
        }
        // Use backlog if defined in the attributes map
        if (configuration.containsKey(TcpNettyServerPlugin.OptionalArguments.BACKLOG.toString())) {
            this.backlog = (Integer) configuration
                    .get(TcpNettyServerPlugin.OptionalArguments.BACKLOG.toString());
        }
        // Use keep-alive if defined in the attributes map
        if (configuration.containsKey(TcpNettyServerPlugin.OptionalArguments.KEEP_ALIVE.toString())) {
            this.keepAlive = (Boolean) configuration
                    .get(TcpNettyServerPlugin.OptionalArguments.KEEP_ALIVE.toString());
        }
        // Use close-on-send if defined in attributes map
        if (configuration.containsKey(TcpNettyServerPlugin.OptionalArguments.CLOSE_ON_SEND.toString())) {
            this.closeOnSend = (Boolean) configuration
                    .get(TcpNettyServerPlugin.OptionalArguments.CLOSE_ON_SEND.toString());
        }
        // Use a quiet period if defined in attributes map
        if (configuration.containsKey(TcpNettyServerPlugin.OptionalArguments.QUIET_PERIOD.toString())) {
            // The value must be a Long. An Integer in the map throws ClassCastException, and the
            // same applies to the timeout below.
            this.quietPeriod = (Long)
                    configuration.get(TcpNettyServerPlugin.OptionalArguments.QUIET_PERIOD.toString());
        }
        // Use an event loop timeout if defined in attributes map
        if (configuration.containsKey(TcpNettyServerPlugin.OptionalArguments.EVENTLOOP_TIMEOUT.toString())) {
            this.eventLoopTimeout = (Long)
                    configuration.get(
                            TcpNettyServerPlugin.OptionalArguments.EVENTLOOP_TIMEOUT.toString());
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(printConfiguration());
        }
        String fedIdString = (String) configuration.get(FED_IDENTITY_ATTR);
        federateIdentity = new FederateIdentity(fedIdString);

    }

    @Override
    public void initialize() throws RogerInstantiationException {
        this.server = new ServerBootstrap();
        LOGGER.info("Initialized");
    }

    @Override
    public void start() {
        // Create the event loop groups
        this.bossGroup = new NioEventLoopGroup();
        // A value of 0 keeps Netty's own default thread count for the worker group.
        this.workerGroup = (numThreads == 0 ? new NioEventLoopGroup() :
                new NioEventLoopGroup(numThreads));

        // Set up the bootstrapper
        this.server =
                this.server.group(bossGroup, workerGroup)
                        .channel(NioServerSocketChannel.class)
                        .option(ChannelOption.SO_BACKLOG, backlog)
                        .childOption(ChannelOption.SO_KEEPALIVE, keepAlive);

        this.server.childHandler(
                new TcpBroadcastingServerInitializer(this, orchestrator, decoderFactory));
        // Bind and start to accept incoming connections
        // NOTE: WHEN USING SYNC THROWS InterruptedException NOT CAUGHT HERE
        // A failed bind shuts both event loop groups down and is rethrown.
        try {
            this.serverBoundFuture = server.bind(hostname, port).syncUninterruptibly();
        } catch (Throwable t) {
            this.bossGroup.shutdownGracefully(this.quietPeriod, this.eventLoopTimeout,
                    TimeUnit.MILLISECONDS);
            this.workerGroup.shutdownGracefully(this.quietPeriod, this.eventLoopTimeout,
                    TimeUnit.MILLISECONDS);
            throw t;
        }
        LOGGER.info("Running at {}:{}", hostname, port);
        // Started is set only once the bind has completed. Registration follows it, so setRegistry
        // must be called before start, otherwise this throws NullPointerException.
        setStarted(true);

        // Register for the FederateIdentity specified in configuration
        registry.register(this, this.federateIdentity);
    }

    @Override
    public boolean isStarted() {
        synchronized (this) {
            return this.started;
        }
    }

    private void setStarted(boolean started) {
        synchronized (this) {
            this.started = started;
            // Wakes any thread waiting on this object's monitor for a change in the started state.
            this.notifyAll();
        }
    }

    @Override
    public void stop() {
        LOGGER.info("Shutting down server...");
        // The server channel is closed first, so no new connections are accepted while the event
        // loops shut down.
        if (serverBoundFuture != null) {
            // Report bind state before shutting down
            LOGGER.info(logServerBindState());

            // Wait until the server socket is closed
            serverBoundFuture.channel().close().syncUninterruptibly();
            LOGGER.info("...Server no longer bound");
        }

        // Ensure the event loop is asked to shutdown first
        Future<?> workerGroupTerminationFuture = null;
        Future<?> bossGroupTerminationFuture = null;
        // Both groups are asked to shut down before either is awaited, so their quiet periods and
        // timeouts run at the same time. With the defaults, the total wait is about 5000 ms rather
        // than 10000.
        if (this.workerGroup != null)
            workerGroupTerminationFuture =
                    this.workerGroup
                            .shutdownGracefully(this.quietPeriod, this.eventLoopTimeout,
                                    TimeUnit.MILLISECONDS);
        if (this.bossGroup != null)
            bossGroupTerminationFuture = this.bossGroup
                    .shutdownGracefully(this.quietPeriod, this.eventLoopTimeout,
                            TimeUnit.MILLISECONDS);

        // Wait until event loop is shut down
        if (workerGroupTerminationFuture != null) {
            workerGroupTerminationFuture.syncUninterruptibly();
            LOGGER.info("...Worker group terminated");
        }
        if (bossGroupTerminationFuture != null) {
            bossGroupTerminationFuture.syncUninterruptibly();
            LOGGER.info("...Boss group terminated");
        }

        // Unregister the plugin
        registry.unregister(this, this.federateIdentity);

        // Clear persisted data structures
        idToChannel.clear();
        // The maps are cleared only after both loops have terminated, so no close listener can
        // still be removing entries at the same time.
        channelToId.clear();

        // Update state and notify observers
        setStarted(false);

        // serverBoundFuture is kept after stop, so this second report shows the state after
        // shutdown.
        if (this.serverBoundFuture != null)
            LOGGER.info(logServerBindState());
    }

    @Override
    public void send(Message message) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending message: {}", message.toStringVerbose());
            LOGGER.debug("The message will be broadcast to {} destinations",
                    idToChannel.size());
        }
        // Iterate over each destination and send the message there.
        ChannelFuture writeFuture;
        // ConcurrentHashMap iteration is weakly consistent. Channels closed during the loop,
        // including by close-on-send, are removed by their close listeners without a
        // ConcurrentModificationException.
        for (Map.Entry<AddressableEntity, Channel> entry : idToChannel.entrySet()) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Sending to destination: {}", entry.getKey());
            Channel ch = entry.getValue();
            // With closeOnSend, each channel's write and close are awaited before the next channel
            // is sent to, so the broadcast becomes sequential and blocking.
            writeFuture = ch.writeAndFlush(message.getPayload().getBytes());
            if (closeOnSend) {
                writeFuture.syncUninterruptibly();
                ch.close().syncUninterruptibly();
            }
        }
    }

    @Override
    public String getRegistryType() {
        // Matches the FederateIdentity passed to registry.register in start and to unregister in
        // stop.
        return FederateIdentity.class.getName();
    }

    @Override
    public void setRegistry(NetworkPluginRegistry registry) {
        this.registry = registry;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public PluginType getType() {
        return PluginType.Server;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
        LOGGER.warn("This plugin does not use the message status monitor");
    }

    // A channel counts as new until onConnectionEstablished has recorded it in channelToId.
    public boolean isNewConnection(Channel ch) {
        return !channelToId.containsKey(ch);
    }

    // If the endpoint is already mapped, its channel is replaced here. The old channel stays in
    // channelToId until it closes.
    public ChannelFutureListener onConnectionEstablished(Channel ch, AddressableEntity endpoint) {
        channelToId.put(ch, endpoint);
        idToChannel.put(endpoint, ch);

        // Set up the close-gracefully listener
        ChannelFutureListener listener = f -> onConnectionClosedGracefully(ch, endpoint);
        // Remove the channel from the maps once it is closed
        ch.closeFuture().addListener(listener);

        return listener;
    }

    private boolean onConnectionClosedGracefully(Channel ch, AddressableEntity endpoint) {
        // The two-argument remove deletes an entry only if it still holds this exact pair. A stale
        // channel for an endpoint that has reconnected therefore does not remove the newer
        // mapping.
        boolean removedFromChannelMap = channelToId.remove(ch, endpoint);
        boolean removedFromEndpointMap = idToChannel.remove(endpoint, ch);
        return removedFromChannelMap && removedFromEndpointMap;
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return BROADCASTING_SERVER_CONFIG;
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return BROADCASTING_SERVER_ATTRS_READ_FROM_MESSAGE;
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return BROADCASTING_SERVER_ATTRS_WRITTEN_TO_MESSAGE;
    }

    /**
     * Reports whether the server channel is open
     *
     * @return a description of the server channel state
     */
    private String logServerBindState() {
        // Callers must ensure serverBoundFuture is non-null; both call sites in stop check this
        // first.
        Channel ch = serverBoundFuture.channel();
        return (ch.isOpen() ? "Server channel is OPEN" : "Server channel is CLOSED");

    }

    private String printConfiguration() {
        String numThreadsString = "\n\tNumber of threads: ";
        if (numThreads == 0)
            numThreadsString += "[netty-default]";
        else
            numThreadsString += numThreads;
        return "\n== Configuration ==" +
                "\n\tHostname: " + hostname +
                "\n\tPort: " + port +
                "\n\tProtocol: " + protocol +
                numThreadsString +
                "\n\tBacklog: " + backlog +
                "\n\tKeep-alive: " + keepAlive +
                "\n\tClose-on-send: " + closeOnSend;
    }

}
