/*
 * Runs a TCP or TLS server on Netty and hands its connections to the surrounding plugin framework.
 * configure copies a config map into fields, initialize builds an SSL context when the protocol is
 * TLS, start binds a boss and worker event loop group with a pipeline initializer, and stop
 * unbinds, drains the groups and forgets every connection. The calls must come in that order,
 * because initialize creates the bootstrap that start uses and both read the protocol set by
 * configure. Live connections are kept in two mirrored concurrent maps, which
 * onConnectionEstablished fills and the close and teardown callbacks empty. Unless the server is
 * stand-alone, those callbacks also register or unregister each endpoint's entity in the registry
 * and report to the status monitor. send looks up the channel for each destination and writes the
 * payload bytes to it.
 */
package com.bbn.roger.plugin.core.io.server;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.core.io.handler.DisruptionTolerantHandler;
import com.bbn.roger.plugin.core.io.initializer.TcpServerInitializer;
import com.bbn.roger.plugin.core.io.parsing.ByteToMessageDecoderFactory;
import com.bbn.roger.plugin.core.io.testing.FakeTcpServerInitializer;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.plugin.io.attribute.BasicReadAttributes;
import com.bbn.roger.plugin.io.attribute.BasicServerConfigAttributes;
import com.bbn.roger.plugin.io.attribute.BasicWriteAttributes;
import com.bbn.roger.plugin.io.attribute.ByteToMessageDecoderAttributes;
import com.bbn.roger.plugin.io.attribute.TlsConfigAttributes;
import com.bbn.roger.registry.NetworkPluginRegistry;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.Future;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author = "Jordan Reyes",
		description = "A TCP/TLS server written using the Netty framework.",
		dependencies = {
			"netty-all-4.1.6.Final.jar",
		}
)
public class TcpNettyServerPlugin extends NettyServerPlugin
{
	private static final Logger				LOGGER						= LoggerFactory
		.getLogger(TcpNettyServerPlugin.class);

	// Filled once in the static block and shared by every instance; the getters return this same
	// set, not a copy.
	static final Set<AttributeDescription>	CONFIGURATION_ATTRIBUTES;
	private static final Set<AttributeDescription>	ATTRIBUTES_READ_FROM_MESSAGE;
	private static final Set<AttributeDescription>	ATTRIBUTES_WRITTEN_TO_MESSAGE;
	
	//ROGER stuff
	private Orchestrator									orchestrator;
	// Assigned only when the server is not stand-alone, so it stays null in stand-alone mode; the
	// connection callbacks use it only on the non-stand-alone path.
	private NetworkPluginRegistry							registry;
	// Required before any connection or send, because send and every non-stand-alone connection
	// callback report through it.
	private MessageStatusMonitor							monitor;
	private String												name;
	
	//Core server functionality
	private String											hostname;
	private int												port;
	// After configure this is exactly "tcp" or "tls"; the comparisons are case-sensitive, so "TCP"
	// is rejected.
	private String											protocol;
	private ByteToMessageDecoderFactory						decoderFactory;
	// Defaults to URI and becomes String when TLS mutual authentication is REQUIRED;
	// getRegistryType exposes only the class name.
	private Class											registryType				= URI.class;

	//Netty/TLS attributes
	private int												numThreads					= 0;
	// Applied as SO_BACKLOG on the listening socket, while keepAlive is applied to each accepted
	// child channel.
	private int												backlog						= 128;
	private boolean											keepAlive					= false;
	private boolean											closeOnSend					= false;
	private boolean											standAlone					= false;
	// Both values are in milliseconds and are passed to shutdownGracefully in start's failure path
	// and in stop.
	private long											quietPeriod					= 50;
	private long											eventLoopTimeout			= 5000;

	//Connection/mapping data structures
	private Map<AddressableEntity, Channel>					idToChannel					= new ConcurrentHashMap<AddressableEntity, Channel>();
	private Map<Channel, AddressableEntity>					channelToId					= new ConcurrentHashMap<Channel, AddressableEntity>();

	//Server objects
	private ServerBootstrap									server;
	// Null until a bind succeeds, so stop can tell whether there is a server channel to close.
	private ChannelFuture									serverBoundFuture;
	private EventLoopGroup									bossGroup;
	private EventLoopGroup									workerGroup;
	private SslContext										sslContext;
	// Read and written only while holding this object's monitor; setStarted also wakes any thread
	// waiting on it.
	private boolean											started				= false;
	
	//Fake server
	private boolean											fakeResponseServer			= false;
	// Read only when fake_response_server is true, and null if that mode is on but no responses
	// key was given.
	private Map<String, String>								responses;
	
	//Read timeout
	private Integer											readTimeout					= 0;
	private TimeUnit										readTimeoutUnit				= TimeUnit.SECONDS;
	
	// Keys of the optional settings in the config map; toString returns the key string that
	// configure looks up.
	public enum OptionalArguments
	{
		CLOSE_ON_SEND("close_on_send"),
		NUMTHREADS("num_threads"),
		BACKLOG("backlog"),
		KEEP_ALIVE("keep_alive"),
		QUIET_PERIOD("quiet_period"),
		EVENTLOOP_TIMEOUT("eventloop_timeout"),
		FAKE_RESPONSE_SERVER("fake_response_server"),
		RESPONSES("responses"),
		READ_TIMEOUT("read_timeout");
		
		private String name;
		
		private OptionalArguments(String name)
		{
			this.name = name;
		}
		
		@Override
		public String toString()
		{
			return name;
		}
	}
	
	// Protocol names accepted by configure; toString gives the string compared against the
	// configured protocol.
	public enum SupportedProtocols
	{
		TCP("tcp"),
		TLS("tls");

		private String name;

		private SupportedProtocols(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}
	
	static {
		// Attribute sets are built once per class load: the shared server, TLS and decoder
		// attributes, then the optional keys below.
		CONFIGURATION_ATTRIBUTES = new HashSet<AttributeDescription>();
		ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<AttributeDescription>();
		ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<AttributeDescription>();
		
		CONFIGURATION_ATTRIBUTES.addAll(BasicServerConfigAttributes.getAllAttributes());
		CONFIGURATION_ATTRIBUTES.addAll(Arrays.asList(TlsConfigAttributes.ATTRIBUTES));
		CONFIGURATION_ATTRIBUTES.addAll(Arrays.asList(ByteToMessageDecoderAttributes.DECODER_ATTRIBUTES));
		
		
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.NUMTHREADS.toString(),
				"The number of worker threads used by the underlying Netty instance. If not specified, Netty's default is used.",
				false, Integer.class, false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.BACKLOG.toString(),
				"Requested maximum number of pending connections to a socket. The default is '128'.", false,
				Integer.class, false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.KEEP_ALIVE.toString(),
				"Periodically send keep-alive packets. The default is false.", false, Boolean.class, false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.CLOSE_ON_SEND.toString(),
				"If true, the server will close connections immediately upon sending a response. The default is false.",
				false, Boolean.class, false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.QUIET_PERIOD.toString(),
				"Ensure that no tasks are submitted in this time period before shutting down. The default is 50ms.",
				false, Long.class, false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.EVENTLOOP_TIMEOUT.toString(),
				"The maximum amount of time to wait before shutting down (Overrides quiet period). The default is 5s.",
				false, Long.class, false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.FAKE_RESPONSE_SERVER.toString(),
				"If this value is set to true, then this plugin will act as a standalone fake response server, and send" 
			   +"string responses back to connected clients. This mode is ideal for testing request-reply.",
				false, Boolean.class, false));
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.RESPONSES.toString(),
				"The responses to send back in fake response server mode",
				false, Map.class, false));
		// Declared as Long, but configure accepts any Number and truncates it with intValue.
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OptionalArguments.READ_TIMEOUT.toString(),
				"Read timeout after which the client will be considered disconnected. This will trigger ROGER's disruption tolerance system. Disabled by default.",
				false, Long.class, false));
		
		ATTRIBUTES_READ_FROM_MESSAGE.addAll(Arrays.asList(BasicReadAttributes.ATTRIBUTES));
		ATTRIBUTES_WRITTEN_TO_MESSAGE.addAll(Arrays.asList(BasicWriteAttributes.ATTRIBUTES));
		
	}
	
	// Reads the config map into fields without starting anything. Missing required values fail in
	// several ways: a missing or null protocol or hostname throws, an unsupported protocol throws
	// InsufficientConfigurationException, and a missing port throws NullPointerException when the
	// null is unboxed. Optional keys that are absent leave the field defaults unchanged.
	@Override
	@SuppressWarnings("unchecked")
	public void configure(final Map<String, Object> config, final PluginContext context)
			throws InsufficientConfigurationException
	{
		Objects.requireNonNull(context, "Plugin context cannot be null");
		
		orchestrator = context.getOrchestrator();
		Objects.requireNonNull(orchestrator, "Orchestrator cannot be null");
		
		// The decoder factory is built before any other setting is checked, so a bad decoder
		// config fails before a bad hostname or port would.
		decoderFactory = new ByteToMessageDecoderFactory(config, context);

		hostname = Objects.requireNonNull(
				(String)config.get(BasicServerConfigAttributes.Attribute.SERVER_IP_ADDRESS_ATTR.toString()),
				"Server IP address cannot be null");
		// The value must be boxed as an Integer; another numeric type such as Long fails the cast.
		port = (int)config.get(BasicServerConfigAttributes.Attribute.SERVER_PORT_ATTR.toString());

		// A missing key produces InsufficientConfigurationException, while a key that is present
		// with a null value produces a NullPointerException.
		if (!config.containsKey(BasicServerConfigAttributes.Attribute.PROTOCOL_ATTR.toString()))
		{
			throw new InsufficientConfigurationException("Protocol field is missing");
		}
		
		protocol = Objects
				.requireNonNull((String)config.get(BasicServerConfigAttributes.Attribute.PROTOCOL_ATTR.toString()),
						"Protocol field cannot be null");
		if (!protocol.equals(SupportedProtocols.TCP.toString()) && !protocol.equals(SupportedProtocols.TLS.toString()))
		{
			throw new InsufficientConfigurationException("Protocol '" + protocol + "' is not supported.");
		}

		if (protocol.equals(SupportedProtocols.TLS.toString()))
		{
			// The TLS settings go through the inherited configureTls; a REQUIRED mutual-auth mode
			// switches the registry key type to String.
			configureTls(config);

			if (mutualAuth.equals(MutualAuthOptions.REQUIRED.toString()))
			{
				registryType = String.class;
			}
		}
		
		// Each optional value must already have the boxed type its cast expects: Integer for
		// threads and backlog, Boolean for the flags, and Long for the quiet period and timeout.
		if (config.containsKey(OptionalArguments.NUMTHREADS.toString()))
		{
			numThreads = (int)config.get(OptionalArguments.NUMTHREADS.toString());
		}
		
		if (config.containsKey(OptionalArguments.BACKLOG.toString()))
		{
			backlog = (int)config.get(OptionalArguments.BACKLOG.toString());
		}
		
		if (config.containsKey(OptionalArguments.KEEP_ALIVE.toString()))
		{
			keepAlive = (boolean)config.get(OptionalArguments.KEEP_ALIVE.toString());
		}
		
		if (config.containsKey(OptionalArguments.CLOSE_ON_SEND.toString()))
		{
			closeOnSend = (boolean)config.get(OptionalArguments.CLOSE_ON_SEND.toString());
		}
		
		if (config.containsKey(BasicServerConfigAttributes.Attribute.STANDALONE_MODE_ATTR.toString()))
		{
			standAlone = (boolean)config.get(BasicServerConfigAttributes.Attribute.STANDALONE_MODE_ATTR.toString());
		}
		
		if (config.containsKey(OptionalArguments.QUIET_PERIOD.toString()))
		{
			quietPeriod = (long)config.get(OptionalArguments.QUIET_PERIOD.toString());
		}

		if (config.containsKey(OptionalArguments.EVENTLOOP_TIMEOUT.toString()))
		{
			eventLoopTimeout = (long)config.get(OptionalArguments.EVENTLOOP_TIMEOUT.toString());
		}
		
		if (config.containsKey(OptionalArguments.FAKE_RESPONSE_SERVER.toString()))
		{
			fakeResponseServer = (boolean)config.get(OptionalArguments.FAKE_RESPONSE_SERVER.toString());
			
			// responses is read only when the flag is true, so with the mode off any configured
			// responses are ignored.
			if (fakeResponseServer)
			{
				responses = (Map<String, String>)config.get(OptionalArguments.RESPONSES.toString());
			}
		}
		
		if (config.containsKey(OptionalArguments.READ_TIMEOUT.toString()))
		{
			// Going through Number lets the value be an Integer or a Long, for example 30L becomes
			// 30.
			readTimeout = ((Number)config.get(OptionalArguments.READ_TIMEOUT.toString())).intValue();
		}

		// The guard avoids building the configuration string when debug logging is off.
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(printConfiguration());
		}
	}

	// Must run after configure, since it reads the protocol and key store path. With TLS, a key
	// store path selects user credentials and its absence falls back to a self-signed certificate;
	// any failure is wrapped in RogerInstantiationException.
	@Override
	public void initialize() throws RogerInstantiationException
	{
		server = new ServerBootstrap();
		if (protocol.equals(SupportedProtocols.TLS.toString()))
		{
			try
			{
				if (keyStorePath != null)
				{
					LOGGER.info("Building SSL context with a user-specified private key and certificate chain");
					sslContext = buildSslContextWithCredentials();
				}
				else
				{
					LOGGER.warn("Using a self-signed cert");
					sslContext = buildSslContextWithoutCredentials();
				}
				
				// Lists the negotiated cipher suites so the effective TLS policy shows up in the
				// log.
				LOGGER.info(printSupportedCipherSuites());
			}
			catch (Exception e)
			{
				throw new RogerInstantiationException(e);
			}
		}
		else
		{
			sslContext = null;
		}
		LOGGER.info("Initialized");
	}

	@Override
	public void start()
	{
		// Requires initialize to have run, because server is created there; a fresh pair of groups
		// is created on each call.
		bossGroup = new NioEventLoopGroup();
		workerGroup = numThreads == 0 ? new NioEventLoopGroup() : new NioEventLoopGroup(numThreads);
		
		// option applies to the listening socket and childOption to every accepted connection.
		server.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).option(ChannelOption.SO_BACKLOG, backlog).childOption(ChannelOption.SO_KEEPALIVE, keepAlive);
		
		// Fake mode swaps the whole pipeline for one that answers with canned responses; the read
		// timeout is not passed to it.
		if (fakeResponseServer)
		{
			server.childHandler(new FakeTcpServerInitializer(this, orchestrator, sslContext, decoderFactory, responses));
		}
		else
		{
			// The normal pipeline gets this plugin so its handlers can call back into
			// onConnectionEstablished and the teardown methods.
			TcpServerInitializer pipeline = TcpServerInitializer.newBuilder()
				.setSslContext(sslContext)
				.setDecoderFactory(decoderFactory)
				.setOrchestrator(orchestrator)
				.setPlugin(this)
				.setReadTimeout(readTimeout, readTimeoutUnit)
				.build();
			
			server.childHandler(pipeline);
		}
		
		// Blocks until the bind completes; a failed bind shuts both event loop groups down and is
		// rethrown here. started is set only after a successful bind.
		try
		{
			serverBoundFuture = server.bind(hostname,  port).syncUninterruptibly();
		}
		catch (Throwable t)
		{
			bossGroup.shutdownGracefully(quietPeriod, eventLoopTimeout, TimeUnit.MILLISECONDS);
			workerGroup.shutdownGracefully(quietPeriod, eventLoopTimeout, TimeUnit.MILLISECONDS);
			throw t;
		}
		
		LOGGER.info("Running at {}:{}", hostname, port);
		
		// Marked started only once the bind has succeeded, so isStarted never reports true for a
		// server that failed to bind.
		setStarted(true);
	}

	public boolean isStarted()
	{
		synchronized(this)
		{
			return started;
		}
	}
	
	// notifyAll wakes every thread waiting on this object, whether started becomes true or false.
	private void setStarted(boolean started)
	{
		synchronized(this)
		{
			this.started = started;
			notifyAll();
		}
	}

	// Closes the listening channel first so no new connections arrive. It then starts shutting
	// down both groups before waiting on either, so the two drain in parallel. It also works if
	// start never ran or failed, because each step checks for null.
	@Override
	public void stop()
	{
		LOGGER.info("Shutting down server...");
		
		if (serverBoundFuture != null)
		{
			LOGGER.info(logServerBindState());
			serverBoundFuture.channel().close().syncUninterruptibly();
			
			LOGGER.info("...Server no longer bound");
		}
		
		Future workerGroupTerminationFuture = null;
		Future bossGroupTerminationFuture = null;
		if (workerGroup != null)
		{
			workerGroupTerminationFuture = workerGroup.shutdownGracefully(quietPeriod, eventLoopTimeout, TimeUnit.MILLISECONDS);
		}
		
		if (bossGroup != null)
		{
			bossGroupTerminationFuture = bossGroup.shutdownGracefully(quietPeriod, eventLoopTimeout, TimeUnit.MILLISECONDS);
		}

		if (workerGroupTerminationFuture != null)
		{
			workerGroupTerminationFuture.syncUninterruptibly();
			LOGGER.info("...Worker group terminated");
		}
		
		if (bossGroupTerminationFuture != null)
		{
			bossGroupTerminationFuture.syncUninterruptibly();
			LOGGER.info("...Boss group terminated");
		}

		// Unregistering has to come before the clears, because it walks idToChannel to find any
		// endpoints still mapped.
		unregister();
		idToChannel.clear();
		channelToId.clear();
		setStarted(false);
		
		if (serverBoundFuture != null)
		{
			LOGGER.info(logServerBindState());
		}
	}
	
	// Removes from the registry each endpoint still mapped; the contains check skips entities that
	// a close callback has already unregistered.
	private void unregister()
	{
		if (!standAlone && registry != null)
		{
			Iterator<Entry<AddressableEntity, Channel>> entries = idToChannel.entrySet().iterator();
			while (entries.hasNext())
			{
				Entry<AddressableEntity, Channel> entry = entries.next();
				Object key = entry.getKey().getEntity();
				if (registry.contains(key))
				{
					registry.unregister(this, key);
				}
			}
		}
	}

	// Destinations are handled in order, and the first one without a channel throws, so earlier
	// destinations have already been written. For example, with destinations A and B where only A
	// is connected, A gets the payload and a success report, then SendFailedException is thrown
	// for B. Success is reported as soon as the write is queued, not when it completes.
	@Override
	public void send(Message message) throws SendFailedException
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Sending message: {}", message.toStringVerbose());
		}
		
		for (AddressableEntity dest : message.getDestinations())
		{
			if (idToChannel.containsKey(dest))
			{
				Channel ch = idToChannel.get(dest);
				ch.writeAndFlush(message.getPayload().getBytes());
				monitor.sendMessageSucceeded(message, getType(), getName());
				
				if (closeOnSend)
				{
					// With close-on-send, the call blocks until the channel is closed, which fires
					// its close listener and removes the mapping.
					ch.close().syncUninterruptibly();
				}
			}
			else
			{
				throw new SendFailedException("Could not send to " + dest.toString());
			}
		}
	}

	@Override
	public Set<AttributeDescription> getConfigurationAttributes()
	{
		return CONFIGURATION_ATTRIBUTES;
	}

	@Override
	public Set<AttributeDescription> getRequiredMessageAttributes()
	{
		return ATTRIBUTES_READ_FROM_MESSAGE;
	}

	@Override
	public Set<AttributeDescription> getGeneratedMessageAttributes()
	{
		return ATTRIBUTES_WRITTEN_TO_MESSAGE;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public PluginType getType()
	{
		return PluginType.Server;
	}

	// Returns "java.net.URI" by default, or "java.lang.String" when TLS mutual authentication is
	// REQUIRED.
	@Override
	public String getRegistryType()
	{
		return registryType.getName();
	}

	@Override
	public String getProtocol()
	{
		return protocol;
	}

	public String getHost()
	{
		return hostname;
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public String getMutualAuth()
	{
		return mutualAuth;
	}

	// standAlone is read at call time, so this must follow configure; if called earlier, the
	// registry is stored even for a server later configured as stand-alone.
	@Override
	public void setRegistry(final NetworkPluginRegistry registry)
	{
		if (!standAlone)
		{
			this.registry = registry;
		}
		else
		{
			LOGGER.warn("Server running in stand-alone mode, so there's no registry. Doing nothing...");
		}
	}

	// A channel counts as new until onConnectionEstablished has mapped it.
	@Override
	public boolean isNewConnection(final Channel ch)
	{
		return !channelToId.containsKey(ch);
	}
	
	// Binds a channel to an endpoint in both maps and attaches a close listener to the channel's
	// close future and to the handler. The mapping is refused, the context closed and null
	// returned if either the channel or the endpoint is already mapped; the existing mapping is
	// left untouched. If registry registration fails, the context is closed, and the listener then
	// clears the mapping.
	public ChannelFutureListener onConnectionEstablished(final ChannelHandlerContext ctx, 
														 final AddressableEntity endpoint,
														 final DisruptionTolerantHandler handler)
	{
		LOGGER.debug("onConnectionEstablished: endpoint = {}", endpoint);
		
		Channel ch = ctx.channel();
		
		if (channelToId.containsKey(ch) == false && idToChannel.containsKey(endpoint) == false)
		{
			channelToId.put(ch, endpoint);
			idToChannel.put(endpoint, ch);
			
			ChannelFutureListener listener = future -> onConnectionClosedGracefully(ch, endpoint);
			ch.closeFuture().addListener(listener);
			handler.setChannelClosedListener(listener);
			
			if (!standAlone)
			{
				boolean result = registry.register(this, endpoint.getEntity());
				
				if (result)
				{
					monitor.connectivityConfirmed(endpoint, getType(), getName());
				}
				else
				{
					LOGGER.error("Unable to register endpoint {}, closing connection.", endpoint);
					ctx.close();
				}
			}
			
			return listener;
		}
		else
		{
			LOGGER.error("Unable to register endpoint {}, because endpoint was already in channel map", endpoint);
			ctx.close();
			return null;
		}
	}
	
	// Uses the two-argument remove, so an entry is removed only if it still pairs this exact
	// channel with this exact endpoint; a newer connection for the same endpoint is left alone.
	// Returns true only when both removals and, when not stand-alone, the unregister all succeed;
	// the close listener discards this result.
	private boolean onConnectionClosedGracefully(final Channel ch, final AddressableEntity endpoint)
	{
		LOGGER.debug("onConnectionClosedGracefully: endpoint = {}", endpoint);
		
		boolean removedFromChannelMap = false;
		boolean removedFromEndpointMap = false;
		
		removedFromChannelMap = channelToId.remove(ch, endpoint);
		removedFromEndpointMap = idToChannel.remove(endpoint, ch);
		
		if (!standAlone)
		{
			monitor.connectionClosedGracefully(endpoint, getName());
			
			boolean result = registry.unregister(this, endpoint.getEntity());
			
			return removedFromChannelMap && removedFromEndpointMap && result;
		}
		else 
		{
			return removedFromChannelMap && removedFromEndpointMap;
		}
	}
	
	// Same cleanup as the graceful close, but reports lost connectivity instead of a graceful
	// close.
	public boolean onConnectionTornDown(final Channel ch, final AddressableEntity endpoint)
	{
		LOGGER.debug("onConnectionTornDown: endpoint = {}", endpoint);
		
		boolean removedFromChannelMap = false;
		boolean removedFromEndpointMap = false;
		
		removedFromChannelMap = channelToId.remove(ch, endpoint);
		removedFromEndpointMap = idToChannel.remove(endpoint, ch);
		
		if (!standAlone)
		{
			monitor.connectivityLost(endpoint, getType(), getName());
			
			boolean result = registry.unregister(this, endpoint.getEntity());
			
			return removedFromChannelMap && removedFromEndpointMap && result;
		}
		else
		{
			return removedFromChannelMap && removedFromEndpointMap;
		}
	}

	// Builds the debug summary; a thread count of zero prints as "[netty-default]" and a null key
	// or trust store path as "[default]".
	private String printConfiguration()
	{
		String numThreadsString = "\n\tNumber of threads: ";

		if (numThreads == 0)
		{
			numThreadsString += "[netty-default]";
		}
		else
		{
			numThreadsString += numThreads;
		}

		String keyStorePathString = keyStorePath == null ? "[default]" : keyStorePath;
		String trustStorePathString = trustStorePath == null ? "[default]" : trustStorePath;

		return "\n== Configuration ==" + "\n\tHostname: " + hostname + "\n\tPort: " + port + "\n\tProtocol: "
				+ protocol + "\n\tKey store path: " + keyStorePathString + "\n\tTrust store path: "
				+ trustStorePathString + numThreadsString + "\n\tBacklog: " + backlog + "\n\tKeep-alive: " + keepAlive
				+ "\n\tClose-on-send: " + closeOnSend;

	}
	
	// Callers check serverBoundFuture for null first, since this reads its channel directly.
	private String logServerBindState()
	{
		Channel serverChannel = serverBoundFuture.channel();
		
		return serverChannel.isOpen() ? "Server channel is OPEN" : "Server channel is CLOSED";
	}
	
	// Lists the suites in the order the SSL context returns them, one per tab-indented line.
	private String printSupportedCipherSuites()
	{
		if (!protocol.equals(SupportedProtocols.TLS.toString()))
		{
			return "TLS not enabled";
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("\nThis server's supported ciphers (in order of preference):");
		
		for (String cipher : sslContext.cipherSuites())
		{
			builder.append("\n\t");
			builder.append(cipher);
		}
		
		return builder.toString();
	}
	
	// A null monitor is refused immediately instead of failing later, during a send or a
	// connection callback.
	@Override
	public void setMessageStatusMonitor(final MessageStatusMonitor monitor)
	{
		if (monitor == null)
		{
			throw new RuntimeException("Message status monitor cannot be null");
		}
		
		this.monitor = monitor;
	}
	
	@Override
	public void setName(final String name)
	{
		this.name = name;
	}
}
