package com.bbn.roger.plugin.core.io.connectionless;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.core.io.handler.UdpHandler;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.plugin.io.attribute.BasicClientConfigAttributes;
import com.bbn.roger.registry.Ipv4Subnet;
import com.bbn.roger.registry.NetworkIdentity;
import com.bbn.roger.registry.NetworkIdentityBuilder;
import com.bbn.roger.registry.NetworkIdentityBuilderImpl;
import com.bbn.roger.registry.NetworkIdentityRegistry;
import com.bbn.roger.registry.NetworkPluginRegistry;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP-Based {@code NetworkCommunicationPlugin} for ROGER
 */
@Plugin(
        author = "Sam Example",
        description = "UDP Plugin",
        dependencies = {"netty-all-4.1.6.Final.jar"}
)
public class UdpNettyPlugin implements NetworkCommunicationPlugin {
    private static final Logger LOGGER
            = LoggerFactory.getLogger(UdpNettyPlugin.class);

    /**
     * The set of configuration attributes
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

    /**
     * The set of message attributes that will be read during lifetime of message
     */
    private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();

    /**
     * The set of message attributes that will be written during lifetime of message
     */
    private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();

    /**
     * This plugin's name
     */
    private String name;

    /**
     * The group for processing data sent to this plugin (server)
     */
    private EventLoopGroup group;

    /**
     * Optional configuration attributes
     */
    public enum OptionalArguments {
        /**
         * Each constant's toString is the configuration map key that configure looks up.
         */
        IP_ADDRESS("local_ip_address"),
        PORT("local_port"),
        QUIET_PERIOD("quiet_period"),
        EVENTLOOP_TIMEOUT("eventloop_timeout"),
        SO_RCVBUF("so_rcvbuf"),
        SO_SNDBUF("so_sndbuf"),
        USING_CUSTOM_KEY("using_custom_key"),
        STREAMING("streaming");

        private String name;

        OptionalArguments(String name) {
            this.name = name;
        }

        public String toString() {
            return this.name;
        }
    }

    static {
        // Basic client attributes plus this plugin's own. The read and written message attribute
        // sets stay empty.
        CONFIGURATION_ATTRIBUTES.addAll(Arrays.asList(BasicClientConfigAttributes.ATTRIBUTES));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.USING_CUSTOM_KEY.toString(),
                "Set to true if you don't want to register for everything",
                false, Boolean.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.SO_RCVBUF.toString(),
                "The maximum allowable size for a received datagram (default: 2048). A larger " +
                        "packet size will reduce fragmentation, but may be dropped by routers upstream and/or increase latency.",
                false, Integer.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.SO_SNDBUF.toString(),
                "The maximum allowable size for a sent datagram (default: 2048). A larger " +
                        "packet size will reduce fragmentation, but may be dropped by routers upstream and/or increase latency.",
                false, Integer.class, false));

        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.STREAMING.toString(),
                "If true, all messages received by this plugin will be labeled as " +
                        "'streaming', and should not be logged by metrics.", false,
                Boolean.class, false));
    }

    /**
     * Quiet period and timeout passed to {@code shutdownGracefully}, both in
     * {@code TIME_UNIT}
     */
    private long quietPeriod = 50;

    // Defaults are a 50 ms quiet period and a 5000 ms timeout, both in TIME_UNIT.
    private long eventLoopTimeout = 5000;

    private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;

    /**
     * The channel that binds to a port
     */
    private Channel bindChannel;

    /**
     * The internet address for the plugin (server)
     */
    private String inetAddr = "127.0.0.1";

    /**
     * The port that the plugin (server) listens to
     */
    private int port = 0;

    /**
     * {@code True} if this plugin is started
     */
    private boolean started = false;


    /**
     * {@code True} if this plugin is in standalone mode
     */
    private boolean standAlone = false;


    /**
     * The registry where the endpoint will be register to
     */
    private NetworkIdentityRegistry registry;

    /**
     * The orchestrator from the context in which this plugin will be run
     */
    private Orchestrator orchestrator;

    /**
     * The event manager
     */
    private EventManager eventManager;

    /**
     * The message status monitor
     */
    private MessageStatusMonitor monitor;


    /**
     * The send buffer size for the Bootstrap options
     */
    private int sendBufSize = 2048;


    /**
     * The receive buffer size for the Bootstrap options
     */
    private int recvBufSize = 2048;


    /**
     * The NetworkIdentity for the UDPNettyPlugin
     */
    private NetworkIdentity identity;

    private boolean usingKey;

    /**
     * If true, all messages received by this plugin will be labeled as
     * 'streaming', and should not be logged by metrics.
     */
    private boolean isStreaming = false;

    /**
     * Configure this plugin
     *
     * @param config configuration Map for optional configuration attributes
     * @param context the plugin's execution context
     * @throws InsufficientConfigurationException
     */
    @Override
    public void configure(Map<String, Object> config,
                          final PluginContext context)
        throws InsufficientConfigurationException {
        // Read first because it decides whether an identity is built below. The value must be a
        // Boolean.
        if (config.containsKey(BasicClientConfigAttributes.OptionalArguments.STANDALONE_MODE_ATTR.toString())) {
            this.standAlone = (boolean) config.get(BasicClientConfigAttributes.OptionalArguments.STANDALONE_MODE_ATTR.toString());
        }

        /*
        * With 'using_custom_key' set to true, the identity is read from the
        * configuration; otherwise the plugin registers for every UDP subnet and port.
        * */
        try {
            if(!this.standAlone) {
                // The value must be a Boolean; a non-Boolean throws ClassCastException.
                if(config.containsKey(OptionalArguments.USING_CUSTOM_KEY.toString())
                        && (Boolean) config.get(OptionalArguments.USING_CUSTOM_KEY.toString())) {
                    LOGGER.debug("Using custom key");
                    NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();
                    Set<String> supportedProtocols = new HashSet<>();

                    supportedProtocols.add("udp");
                    // Only the udp protocol is accepted when reading the identity from
                    // configuration.
                    builder.readAttributesFromConfig(config, supportedProtocols);

                    this.identity = builder.getResult();
                } else {
                    LOGGER.debug("Using default key");
                    // Matches any IPv4 address and every port from 0 through 65535.
                    this.identity = new NetworkIdentityBuilderImpl()
                            .setProtocol("udp")
                            .setSubnet(Ipv4Subnet.getWildcardSubnet())
                            .setPortRange(0, 65535)
                            .getResult();
                }
            }
        } catch(RogerInstantiationException e)
        {
            // Builder failures surface as configuration errors.
            throw new InsufficientConfigurationException(e.getLocalizedMessage(), e);
        }

        if (config.containsKey(OptionalArguments.QUIET_PERIOD.toString())) {
            // Casting an Object to long requires a Long value. An Integer such as 50 throws
            // ClassCastException, and so does an Integer for eventloop_timeout.
            this.quietPeriod = (long) config.get(OptionalArguments.QUIET_PERIOD.toString());
        }

        if (config.containsKey(OptionalArguments.EVENTLOOP_TIMEOUT.toString())) {
            this.eventLoopTimeout = (long) config.get(OptionalArguments.EVENTLOOP_TIMEOUT.toString());
        }

        if (config.containsKey(OptionalArguments.IP_ADDRESS.toString())) {
            this.inetAddr = (String) config.get(OptionalArguments.IP_ADDRESS.toString());
        }

        if (config.containsKey(OptionalArguments.PORT.toString())) {
            // Requires an Integer value, and so do so_sndbuf and so_rcvbuf; a Long throws
            // ClassCastException.
            this.port = (int) config.get(OptionalArguments.PORT.toString());
        }

        if (config.containsKey(OptionalArguments.SO_SNDBUF.toString())) {
            this.sendBufSize = (int) config.get(OptionalArguments.SO_SNDBUF.toString());
        }

        if (config.containsKey(OptionalArguments.SO_RCVBUF.toString())) {
            this.recvBufSize = (int) config.get(OptionalArguments.SO_RCVBUF.toString());
        }

        if (config.containsKey(OptionalArguments.STREAMING.toString())) {
            this.isStreaming = (boolean) config.get(OptionalArguments.STREAMING.toString());
        }


        // The orchestrator is handed to UdpHandler in start, so configure must run before start.
        this.orchestrator = context.getOrchestrator();
        this.eventManager = context.getDefaultEventManager();
    }


    /**
     * Initialize this plugin
     *
     * @throws RogerInstantiationException
     */
    @Override
    public void initialize() throws RogerInstantiationException {

    }

    /**
     * Start this plugin; Bind to a port
     */
    @Override
    public void start() {
        /*
        * Given that this is a UDP connection, when a packet is received,
        * FixedRecvByteBufAllocator allocates a buffer with recvBufSize size.
        * However, this does NOT guarantee that the entire received packet will
        * fit in that buffer.
        * */

        group = new NioEventLoopGroup();
        Bootstrap client = new Bootstrap();
        client.group(group)
                .channel(NioDatagramChannel.class)
                .handler(new UdpHandler(orchestrator, isStreaming, this))
                .option(ChannelOption.SO_RCVBUF, recvBufSize)
                .option(ChannelOption.RCVBUF_ALLOCATOR,
                        new FixedRecvByteBufAllocator(recvBufSize))
                .option(ChannelOption.SO_SNDBUF, sendBufSize)
                .option(ChannelOption.SO_BROADCAST, true);

        // Blocks until bound, and a bind failure throws here. Port 0 lets the operating system
        // pick a free port. send writes through this channel, so datagrams leave from this
        // address.
        try {
            this.bindChannel = client.bind(inetAddr, port).syncUninterruptibly().channel();
        } catch (Throwable t) {
            group.shutdownGracefully(quietPeriod, eventLoopTimeout, TIME_UNIT);
            throw t;
        }

        if(!standAlone) {
            // registry is set only by setRegistry outside standalone mode, and it must be set
            // before start.
            registry.register(this, identity);
        }
        setStarted(true);

        LOGGER.info("UDP plugin has bound to '{}:{}'", inetAddr, port);
    }

    /**
     * Setter with a synch method to set the start-state of this plugin
     *
     * @param started {@code true} if the plugin is started
     */
    private void setStarted(Boolean started)
    {
        // notifyAll wakes any thread waiting on this plugin's monitor for the started state to
        // change.
        synchronized (this) {
            this.started = started;
            notifyAll();
        }
    }


    /**
     * Stop this plugin from running
     */
    @Override
    public void stop() {
        //this closes the channel automatically
        this.group.shutdownGracefully(quietPeriod, eventLoopTimeout, TIME_UNIT);
        // shutdownGracefully does not wait for termination, so started becomes false while the
        // event loop may still be shutting down. The group exists only after start.
        setStarted(false);
        LOGGER.info("UDP plugin has stopped.");
    }

    /**
     * Returns if this plugin is started or not
     *
     * @return state
     */
    @Override
    public boolean isStarted() {
        return this.started;
    }

    /**
     * Send a message (attached with payload) to the destinations
     *
     * @param msg the message to be sent
     * @throws SendFailedException
     */
    @Override
    public void send(Message msg) throws SendFailedException {
        // One datagram per destination, and each write blocks until it completes. Each destination
        // entity must be a URI with a host and port.
        for(AddressableEntity destWrapper : msg.getDestinations()) {
            URI dest = (URI) destWrapper.getEntity();

            // The payload is copied for every packet because Netty releases a buffer once it is
            // written.
            bindChannel.writeAndFlush(new DatagramPacket(
                    Unpooled.copiedBuffer(msg.getPayload().getBytes()),
                    new InetSocketAddress(dest.getHost(), dest.getPort())
            )).syncUninterruptibly();
        }
    }

    /**
     * Returns a set of messageAttributes that will be read during the lifetime of
     * a message.
     *
     * @return Set of {@link AttributeDescription} that describes required message attributes
     */
    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return this.ATTRIBUTES_READ_FROM_MESSAGE;
    }

    /**
     * Returns a set of messageAttributes that will be written during the lifetime of
     * a message.
     *
     * @return Set of {@link AttributeDescription} that describes generated message attributes
     */
    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return this.ATTRIBUTES_WRITTEN_TO_MESSAGE;
    }

    /**
     * Returns a set of configuration attributes that the UDP plugin can be configured with.
     *
     * @return Set of {@link AttributeDescription} that describes configuration attributes
     */
    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return this.CONFIGURATION_ATTRIBUTES;
    }

    /**
     * Returns the class name of the registry type that plugin uses
     *
     * @return the registry type
     */
    @Override
    public String getRegistryType() {
        // Matches the URI cast that send applies to destination entities.
        return URI.class.getName();
    }

    /**
     * Set the registry that plugin register endpoints to
     *
     * @param registry the registry endpoints register to
     */
    @Override
    public void setRegistry(NetworkPluginRegistry registry) {

        // standAlone is set only by configure, so configure must run first for standalone mode to
        // skip the registry type check.
        if(!this.standAlone) {
            // This plugin requires a NetworkIdentityRegistry
            if (!(registry instanceof NetworkIdentityRegistry)) {
                throw new RuntimeException("Registry must be instance of UriNetworkPluginRegistry");
            }

            this.registry = (NetworkIdentityRegistry) registry;
        }
        else
        {
            LOGGER.warn("In stand-alone mode, there is no registry. Doing nothing...");
        }
    }

    /**
     * Return plugin type; Client, Server, or Both
     *
     * @return {@link PluginType}
     */
    @Override
    public PluginType getType() {
        return PluginType.Client;
    }

    /**
     * Set the {@link MessageStatusMonitor} that tracks the status of messages
     *
     * @param msm the message status monitor to be set
     */
    @Override
    public void setMessageStatusMonitor(MessageStatusMonitor msm) {

        // Rejecting null here means monitor is non-null whenever it has been set.
        if(msm == null)
        {
            throw new RuntimeException("Message status monitor cannot be null");
        }

        this.monitor = msm;
    }

    /**
     * Returns this plugin name
     *
     * @return the name
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Set this plugin name
     *
     * @param name the name to be set to
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }
}
