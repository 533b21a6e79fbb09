package com.bbn.roger.plugin.core.io.server;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.core.io.parsing.DelimiterParseMode;
import com.bbn.roger.plugin.core.io.parsing.FixedLengthParseMode;
import com.bbn.roger.plugin.core.io.parsing.ParseMode;
import com.bbn.roger.plugin.core.io.parsing.ParseModeFactory;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.attribute.BasicReadAttributes;
import com.bbn.roger.plugin.io.attribute.BasicServerConfigAttributes;
import com.bbn.roger.plugin.io.attribute.BasicWriteAttributes;
import com.bbn.roger.registry.NetworkIdentityBuilder;
import com.bbn.roger.registry.NetworkIdentityBuilderImpl;
import com.bbn.roger.registry.NetworkIdentityRegistry;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin creates a new server socket. A request for this plugin should
 * define a server address, a port number, a thread count, a backlog, and a parse
 * mode.
 * <p>
 * Connections are maintained throughout the lifecycle of the plugin, so the
 * same identifier can be reused. This identifier is a URI of the format:
 * "tcp://[ip address]:[port]"
 * The same URI can be given in a message as a destination to simulate a reply
 */
@Plugin(author = "Jordan Reyes", description = "A thread-pooled TCP server plugin. In general, the Netty TCP "
    + "server plugin is more complete and should be preferred over this one.")
public class TcpThreadPooledServerPlugin implements NetworkCommunicationPlugin
{
    /**
     * Configuration keys specific to this plugin; toString returns the exact key that configure
     * looks up in its map.
     */
    public enum RequiredArguments
    {
        PARSEMODE("parse_mode"),
        NUMTHREADS("num_threads"),
        BACKLOG("backlog");

        private String name;

        RequiredArguments(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(TcpThreadPooledServerPlugin.class);

    /**
     * Filled once in the static block and returned as-is by the attribute getters, so every caller
     * shares these same HashSet instances.
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();
    private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();

    /**
     * Incremented on each start and used only to number the server thread's name, for example
     * "TcpIngressServerThread-1" and then "-2".
     */
    private static final AtomicInteger NUM_RUNNING_INSTANCES;

    private Orchestrator orchestrator;
    private NetworkIdentityRegistry registry;
    /**
     * The two maps mirror each other. registerNewConnection adds to both, a finishing worker or a
     * failed hand-off removes from both, and stop clears both. They are concurrent because the
     * accept thread, the workers and send's threads all touch them.
     */
    private Map<URI, Socket> uriToSocket = new ConcurrentHashMap<>();
    private Map<Socket, URI> socketToUri = new ConcurrentHashMap<>();
    /**
     * Created on the server thread rather than in start; stop closes it to break the blocking
     * accept.
     */
    private ServerSocket serverSocket = null;

    private int port;
    private int numThreads;
    private String hostname;
    private int backlog;
    /**
     * Set to true by the server thread once the socket is bound and the pool exists, and set to
     * false by stop.
     */
    private boolean started = false;

    private Thread serverThread = null;
    private ParseMode parser = null;

    private ExecutorService executor;

    /**
     * When true, connections are never registered or unregistered, and setRegistry ignores its
     * argument.
     */
    private boolean standAlone = false;

    private MessageStatusMonitor monitor;

    private String name;


    /**
     * The parse-mode keys go into the same advertised set as the general ones; configure checks
     * the required ones, and ParseModeFactory decides which parse-mode keys are actually needed.
     */
    static
    {
        CONFIGURATION_ATTRIBUTES.addAll(BasicServerConfigAttributes.getAllAttributes());

        CONFIGURATION_ATTRIBUTES.add(
            new AttributeDescription(RequiredArguments.PARSEMODE.toString(), "The technique used to decode incoming " +
                "message frames.", true, String.class, false));
        CONFIGURATION_ATTRIBUTES.add(
            new AttributeDescription(RequiredArguments.NUMTHREADS.toString(), "The number of threads to use", true,
                Integer.class, false));
        CONFIGURATION_ATTRIBUTES.add(
            new AttributeDescription(RequiredArguments.BACKLOG.toString(), "How many pending connections to queue", true,
                Integer.class, false));

        CONFIGURATION_ATTRIBUTES.add(
            new AttributeDescription(DelimiterParseMode.RequiredArguments.DELIMITER_ATTR.toString(), "The delimiter to " +
                "use with delimiter parse mode", false, String.class, false));

        CONFIGURATION_ATTRIBUTES.add(
            new AttributeDescription(DelimiterParseMode.RequiredArguments.DELIMITER_TYPE_ATTR.toString(), "Whether the " +
                "delimiter is an ASCII string, or binary", false, String.class, false));

        CONFIGURATION_ATTRIBUTES.add(
            new AttributeDescription(DelimiterParseMode.RequiredArguments.INCLUDE_DELIMITER_ATTR.toString(), "Whether " +
                "or not the delimiter parser should remove the delimiter from the message", false, Boolean.class, false));

        CONFIGURATION_ATTRIBUTES.add(
            new AttributeDescription(FixedLengthParseMode.RequiredArguments.FIXED_LENGTH.toString(), "The length of a "
                + "message in fixed length parse mode", false, Integer.class, false));


        ATTRIBUTES_READ_FROM_MESSAGE.addAll(Arrays.asList(BasicReadAttributes.ATTRIBUTES));

        ATTRIBUTES_WRITTEN_TO_MESSAGE.addAll(Arrays.asList(BasicWriteAttributes.ATTRIBUTES));

        NUM_RUNNING_INSTANCES = new AtomicInteger(0);
    }


    /**
     * Runs on serverThread. It binds, builds the worker pool, marks the plugin started, then
     * accepts connections until the server socket is closed.
     */
    private class IngressServer implements Runnable
    {

        @Override
        public void run()
        {
            LOGGER.info("Starting server...");

            try
            {
                serverSocket = new ServerSocket(port, backlog, InetAddress.getByName(hostname));

                // The pool exists only from here on, so the executor is set only after the server
                // thread has bound successfully.
                executor = Executors.newFixedThreadPool(numThreads, new WorkerThreadFactory());
                // Wakes any thread waiting on this plugin's monitor for startup to finish.
                setStartedAndNotify(true);

                LOGGER.info("Server accepting messages at: " + hostname + ":" + port);

                // Each accepted connection is handed to the worker pool
                while (started)
                {
                    // accept() blocks, so clearing "started" alone cannot end this loop. stop()
                    // closes the server socket, which makes accept() throw and lands in the catch
                    // below. The worker constructor runs here on the server thread; if it throws,
                    // that connection alone is closed and dropped, and the server goes on.
                    Socket socket = serverSocket.accept();
                    try
                    {
                        // Building the worker here, on the server thread, registers the connection
                        // before any frame from it is read.
                        Runnable worker = new IngressWorkerRunnable(socket);
                        executor.submit(worker);
                    } catch (URISyntaxException | UnknownHostException | RogerInstantiationException | RuntimeException e)
                    {
                        LOGGER.error("Unable to take connection from " + socket.getRemoteSocketAddress(), e);
                        // Undoes any map entries the constructor made before it failed;
                        // values().remove drops the entry whose value is this socket.
                        socketToUri.remove(socket);
                        uriToSocket.values().remove(socket);
                        socket.close();
                    }
                }

            } catch (Exception e)
            {
                // Closing the socket in stop makes accept throw, so a normal shutdown also ends
                // here. A bind failure ends here too, and started then stays false.
                LOGGER.warn("Server socket was likely closed by another thread. Was this intentional?", e);
            } finally
            {
                try
                {
                    // Only chooses the log message; closing an already closed ServerSocket has no
                    // effect.
                    if (!serverSocket.isClosed())
                    {
                        LOGGER.warn("Closing server socket from within server thread");
                    }
                    serverSocket.close();
                } catch (Exception e)
                {
                    LOGGER.error("Server sockets already closed");
                }
                LOGGER.info("Server has stopped");
            }
        }
    }

    /**
     * Shared by every plugin instance and bumped once per factory, so each pool's thread names
     * carry a different number.
     */
    private static int ingressWorkerPoolCount = 0;

    /**
     * Names threads such as "TcpIngressWorkerPool-0-Thread-0", then "-Thread-1", counting up
     * within each pool.
     */
    private static class WorkerThreadFactory implements ThreadFactory
    {
        int workerThreadCount = 0;
        String name = "TcpIngressWorkerPool-" + ingressWorkerPoolCount++;

        WorkerThreadFactory()
        {

        }

        @Override
        public Thread newThread(Runnable runnable)
        {
            return new Thread(runnable, name+ "-Thread-" + workerThreadCount++);
        }
    }


    /**
     * One instance per accepted connection. The constructor derives both end URIs and records the
     * connection; run reads frames until the stream ends or the socket is closed.
     */
    private class IngressWorkerRunnable implements Runnable
    {
        private Socket socket;
        private URI rogerUri;
        private URI peerUri;

        IngressWorkerRunnable(Socket s) throws URISyntaxException, UnknownHostException, RogerInstantiationException
        {
            socket = s;


            // Compares the exact class, so any other SocketAddress type is refused; the accept
            // loop's catch then closes the socket.
            if (!s.getRemoteSocketAddress().getClass().equals(InetSocketAddress.class))
            {
                throw new RuntimeException("Remote socket address is not an ip address");
            }

            InetSocketAddress rogerSocketAddress = (InetSocketAddress) socket.getLocalSocketAddress();
            InetSocketAddress peerSocketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();

            rogerUri = new URI("tcp://" + rogerSocketAddress.getAddress().getHostAddress() + ":" + rogerSocketAddress
                .getPort());

            peerUri = new URI("tcp://" + peerSocketAddress.getAddress().getHostAddress() + ":" + peerSocketAddress
                .getPort());


            // A URI that is already mapped keeps its existing socket. A worker removes its entries
            // when its connection ends, and stop() removes the rest.
            if (!uriToSocket.containsKey(peerUri))
            {
                registerNewConnection(socket, peerUri);
            }
        }

        @Override
        public void run()
        {
            // Logged once for each connection whose task a pool thread begins.
            LOGGER.warn("NEW WORKER THREAD SPAWNED");

            byte[] msgAsBytes = null;

            // Closing a socket's input stream also closes the socket, and try-with-resources does
            // that before catch and finally run. The explicit close below therefore matters only
            // when getInputStream itself failed.
            try (InputStream in = socket.getInputStream())
            {
                // Ends when readMessage returns null or the pool interrupts this thread. A read
                // blocked in the parser does not see the interrupt, which is why stop also closes
                // each socket.
                while (!Thread.currentThread().isInterrupted() && (msgAsBytes = parser.readMessage(in)) != null)
                {
                    Message message = new Message();


                    // The same start time goes into the create.timestamp metadata and the audit
                    // record, whose end time is taken after the payload is set.
                    Long startTime = System.currentTimeMillis();
                    message.setSource(rogerUri, peerUri);
                    message.setMetadataValue("create.timestamp", startTime);
                    message.getPayload().setBytes(msgAsBytes);

                    message.recordProvenanceEvent(new PluginExecutionAuditRecord(TcpThreadPooledServerPlugin.class
                        .getSimpleName(), startTime, System.currentTimeMillis()));

                    // Called on this worker thread, so a slow orchestrator delays reading further
                    // frames from this connection.
                    orchestrator.messageReceived(message);
                }
            } catch (SocketException e)
            {
                // stop closing the socket under a blocked read lands here, so this is the usual
                // shutdown path.
                LOGGER.warn("Socket closed. Shutting down worker thread...", e);
            } catch (IOException e)
            {
                LOGGER.warn("Socket closed. Parser may have thrown an io exception as a result");
            } catch (Exception e)
            {
                LOGGER.error("Reading from socket failed", e);
            } finally
            {
                try
                {
                    if (!socket.isClosed())
                    {
                        LOGGER.warn("Closing socket from within read thread");
                        socket.close();
                    }
                    // The closed connection is forgotten, so a later one from the same address and
                    // port is registered anew.
                    if (uriToSocket.remove(peerUri, socket))
                    {
                        socketToUri.remove(socket);
                        if (!standAlone)
                        {
                            unregisterConnection(peerUri);
                        }
                    }
                } catch (Exception e)
                {
                    LOGGER.error("Unable to close resources", e);
                }

            }


        }
    }



    /**
     * Set up this plugin for execution
     *
     * @param map The configuration values, keyed by attribute name
     * @param pluginContext The context providing the orchestrator
     */
    @Override
    public void configure(Map<String, Object> map, PluginContext pluginContext) throws InsufficientConfigurationException
    {
        // The orchestrator is taken from the context here, and start refuses to run without it.
        if(pluginContext == null)
        {
            throw new InsufficientConfigurationException("Plugin context cannot be null", new String[0]);
        }

        if(pluginContext.getOrchestrator() == null)
        {
            throw new InsufficientConfigurationException("Orchestrator cannot be null", new String[0]);
        }

        orchestrator = pluginContext.getOrchestrator();



        // Fails on the first required attribute missing from the map, after logging every key that
        // was supplied.
        for (AttributeDescription attribute : CONFIGURATION_ATTRIBUTES)
        {
            if (!map.containsKey(attribute.getName()))
            {
                if (attribute.isRequired())
                {
                    for (Map.Entry entry : map.entrySet())
                    {
                        LOGGER.warn("KEY: " + entry.getKey());
                    }
                    throw new InsufficientConfigurationException("Missing argument: " + attribute.getName(),
                        new String[]{attribute.getName()});
                }
            }
        }


        // The casts assume the value types declared in the attribute set; a value of another type
        // throws ClassCastException.
        port = (Integer) map.get(BasicServerConfigAttributes.Attribute.SERVER_PORT_ATTR.toString());
        hostname = (String) map.get(BasicServerConfigAttributes.Attribute.SERVER_IP_ADDRESS_ATTR.toString());
        numThreads = (Integer) map.get(RequiredArguments.NUMTHREADS.toString());
        backlog = (Integer) map.get(RequiredArguments.BACKLOG.toString());

        // Stand-alone mode stays off unless the key is given.
        if (map.containsKey(BasicServerConfigAttributes.Attribute.STANDALONE_MODE_ATTR.toString()))
        {
            standAlone = (Boolean) map.get(BasicServerConfigAttributes.Attribute.STANDALONE_MODE_ATTR.toString());
        }

        LOGGER.info("Port: " + port + ", Threads: " + numThreads + ", Hostname: " + hostname + ", Backlog: " + backlog);

        // One parser instance serves every worker thread, and each worker passes it its own
        // stream.
        parser = ParseModeFactory.validateAndConstruct(map);
    }


    /**
     * The type of network registry for this plugin
     *
     * @return The type of registry this network plugin must share
     */
    @Override
    public String getRegistryType()
    {
        // Resolves to "java.net.URI", matching the URI keys this plugin registers its connections
        // under.
        return URI.class.getName();
    }



    /**
     * Set the network plugin registry
     *
     * @param registry The registry, which should be a NetworkIdentityRegistry
     */
    @Override
    public void setRegistry(NetworkPluginRegistry registry)
    {
        // Reads the flag set by configure, so in stand-alone mode the registry argument is never
        // examined.
        if (!standAlone)
        {
            if (!(registry instanceof NetworkIdentityRegistry))
            {
                throw new RuntimeException("Expected Uri network plugin registry. Runtime class was: '"
                    + registry.getClass().getName() + "'");
            }

            this.registry = (NetworkIdentityRegistry) registry;
        } else
        {
            LOGGER.warn("Server running in stand-alone mode, so there's no registry. Doing nothing...");
        }
    }



    /**
     * Run any required initializations
     */
    @Override
    public void initialize() {}


    /**
     * Starts a new server thread which listens on the configured hostname and port for incoming connections.
     * Each connection is registered under the URI of its peer, so a reply addressed to that URI is routed back
     * over the connection the original message came from.
     */
    @Override
    public void start()
    {
        // Returns right after launching the thread; binding happens asynchronously. isStarted can
        // still be false afterwards, and a bind failure shows up only in the log.
        if (orchestrator == null)
        {
            throw new RuntimeException("This plugin was started without the orchestrator being set");
        }

        serverThread = new Thread(new IngressServer(), "TcpIngressServerThread-"+ NUM_RUNNING_INSTANCES.incrementAndGet());
        serverThread.start();
    }


    /**
     * Determine whether the plugin has been started
     *
     * @return Whether the server is started
     */
    @Override
    public boolean isStarted()
    {
        // Synchronized so that a caller on another thread sees the value the server thread or stop
        // last wrote.
        synchronized (this)
        {
            return started;
        }
    }


    /**
     * Unlike setStartedAndNotify it wakes no one; stop notifies waiters itself at the end.
     */
    private void setStarted(Boolean started)
    {
        synchronized (this)
        {
            this.started = started;
        }
    }


    private void setStartedAndNotify(Boolean started)
    {
        synchronized (this)
        {
            this.started = started;
            notifyAll();
        }
    }


    /**
     * Stops all existing connections
     */
    @Override
    public void stop()
    {
        // Order matters. Closing the server socket ends accept, shutdown stops new tasks, and
        // closing each client socket unblocks workers stuck in reads. Only then does the pool get
        // 200 ms, an interrupt and another 200 ms to finish.
        LOGGER.info("Stopping server...");


        setStarted(false);

        try
        {
            serverSocket.close();

            // Waits at most 10 seconds for the accept loop to exit, then continues regardless.
            serverThread.join(10000);
            LOGGER.info("Server thread has stopped");

            executor.shutdown();


            // Iteration over a ConcurrentHashMap does not fail while finishing workers remove
            // their own entries at the same time.
            for (Map.Entry<URI, Socket> entry : uriToSocket.entrySet())
            {
                Socket s = entry.getValue();
                if (!s.isClosed())
                {
                    LOGGER.info("Closing connection...");
                    s.close();
                }

                if (!standAlone)
                {
                    unregisterConnection(entry.getKey());
                }
            }

            if(!executor.awaitTermination(200, TimeUnit.MILLISECONDS))
            {
                LOGGER.warn("Canceling currently executing tasks");
                executor.shutdownNow();
                if(!executor.awaitTermination(200, TimeUnit.MILLISECONDS))
                {
                    LOGGER.warn("Pool did not terminate");
                }

            }

            LOGGER.info("Worker threads have stopped");

        } catch (Exception e)
        {
            LOGGER.error("Unable to close server sockets: ", e);
        }

        // Runs after the try, so both maps are emptied even when an earlier step threw.
        uriToSocket.clear();
        socketToUri.clear();

        // Wakes threads waiting on this plugin's monitor, as setStartedAndNotify does on startup.
        synchronized (this)
        {
            notifyAll();
        }
        LOGGER.info("Server has stopped");
    }


    /**
     * Sends a message to the specified URIs
     *
     * @param message - the message to be routed to its destination
     */
    @Override
    public void send(Message message)
    {
        // The toString call is skipped unless debug logging is enabled.
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Received a response:\n" + message.toString());
        }

        List<Thread> threads = new ArrayList<>();

        // Iterate over list of destination URIs and send to each
        for (AddressableEntity destWrapper : message.getDestinations())
        {
            // Each destination entity is cast to URI; an entity of another type throws
            // ClassCastException on the calling thread before any write starts.
            URI uri = (URI) destWrapper.getEntity();

            // One thread per destination, so writes to different connections proceed in parallel.
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    if (uriToSocket.containsKey(uri))
                    {
                        LOGGER.info("CONNECTION ID CONTAINED IN MAP");
                        try
                        {
                            Socket socket = uriToSocket.get(uri);
                            LOGGER.info("Socket for URI '" + uri.toString() + "' is closed: " + socket.isClosed());

                            // Writes the raw payload bytes with no framing added; the receiver
                            // must recognise message boundaries itself.
                            socket.getOutputStream().write((message.getPayload().getBytes()));
                        } catch (IOException e)
                        {
                            LOGGER.error("Caught an IO Exception: ", e);
                        }

                    } else
                    {
                        LOGGER.error("CONNECTION ID NOT APPLICABLE");
                    }
                }
            };
            threads.add(thread);
        }


        // All threads are started before any join, so the total wait is bounded by the slowest
        // write rather than the sum.
        threads.forEach(Thread::start);

        for (Thread thread : threads)
        {
            try
            {
                // Each join waits at most 10 seconds; a thread still writing after that keeps
                // running after send returns.
                thread.join(10000);
            } catch (InterruptedException e)
            {
                LOGGER.error("Thread was interrupted: ", e);
                // Restores the interrupt flag and stops waiting on the remaining threads without
                // stopping them.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }


    /**
     * Returns the shared static set, not a copy.
     */
    @Override
    public Set<AttributeDescription> getConfigurationAttributes() { return CONFIGURATION_ATTRIBUTES; }


    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() { return ATTRIBUTES_WRITTEN_TO_MESSAGE; }


    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() { return ATTRIBUTES_READ_FROM_MESSAGE; }


    /**
     * Maps the connection both ways and, unless in stand-alone mode, registers the peer's scheme,
     * host and port. unregisterConnection removes the same three fields.
     */
    private void registerNewConnection(Socket socket, URI peerUri) throws UnknownHostException,
        RogerInstantiationException
    {
        // Both directions are recorded before any registry call. If registration then throws, the
        // accept loop's catch removes them again.
        socketToUri.put(socket, peerUri);
        uriToSocket.put(peerUri, socket);


        if (!standAlone)
        {
            NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();

            builder.setProtocol(peerUri.getScheme());
            builder.setIpAddr(peerUri.getHost());
            builder.setPort(peerUri.getPort());
            registry.register(this, builder.getResult());
        }
    }

    /**
     * Unregisters the peer's scheme, host and port, the three fields registerNewConnection
     * registered.
     */
    private void unregisterConnection(URI peerUri) throws RogerInstantiationException
    {
        // Builds the identity from the same three URI fields, so it matches the one
        // registerNewConnection registered.
        NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();
        builder.setProtocol(peerUri.getScheme());
        builder.setIpAddr(peerUri.getHost());
        builder.setPort(peerUri.getPort());
        registry.unregister(this, builder.getResult());
    }

    @Override
    public void setMessageStatusMonitor(MessageStatusMonitor monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public String getName()
    {
        return name;
    }


    @Override
    public PluginType getType()
    {
        // Reports this plugin as a server-type plugin.
        return PluginType.Server;
    }


    @Override
    public void setName(String name)
    {
        this.name = name;
    }


}
