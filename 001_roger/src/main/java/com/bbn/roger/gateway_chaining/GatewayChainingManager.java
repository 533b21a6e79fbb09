/*
 * Runs a gateway-chaining node: it starts a service-discovery server thread, one client thread per
 * configured remote gateway, and a timer task that rebuilds the routing table from the clients'
 * link states. Callers use the routing table to resolve a service request to a destination gateway
 * and a next hop, then serialize a message and pass it to the client for that next hop. A
 * read-write lock keeps lookups and sends, which are readers, apart from start and the periodic
 * rebuild, which are writers. setOrchestrator and setSerializer must be called before start,
 * because start hands both to the server.
 */
package com.bbn.roger.gateway_chaining;

import com.bbn.roger.config.GatewayChainingConfigurations;
import com.bbn.roger.config.RemoteGateway;
import com.bbn.roger.gateway_chaining.data_type.GatewayChainingAdvertisingService;
import com.bbn.roger.gateway_chaining.data_type.GatewayChainingLinkStatus;
import com.bbn.roger.gateway_chaining.protocol.DataMessage;
import com.bbn.roger.gateway_chaining.protocol.GatewayChainingClient;
import com.bbn.roger.gateway_chaining.protocol.GatewayChainingServer;
import com.bbn.roger.gateway_chaining.routing.GatewayRoutingTableManager;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.serialization.Serializer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the functions invoked by other classes to manipulate and use the
 * gateway-chaining network.
 *
 */
public class GatewayChainingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayChainingManager.class);

    // configurations
    private final GatewayChainingConfigurations gatewayChainingConfigurations;

    /**
     * Built once from the configuration. It is shared with the server created in start and updated
     * by the monitor task.
     */
    private final GatewayRoutingTableManager gatewayRoutingTableManager;

    private GatewayChainingServer serviceDiscoveryServer;

    /**
     * Keyed by remote gateway name; a next-hop name from the routing table is looked up here to
     * find the client to send through. It is null until start runs.
     */
    private Map<String, GatewayChainingClient> serviceDiscoveryClients;

    /**
     * Converted from the configuration in the constructor and given to every client.
     */
    private final List<GatewayChainingAdvertisingService> servicesProvidedByThisGateway;

    /**
     * Milliseconds before the first run of the monitor task.
     */
    private static final int INITIAL_DELAY_TO_MONITOR_REMOTE_GATEWAY_CONNECTIONS = 100;

    private static final int DEFAULT_PERIOD_IN_MILLISECOND_TO_UPDATE_CONNECTION_STATUS = 10000;

    /**
     * The monitor task period: the configured value, or 10000 ms when the configuration leaves it
     * null.
     */
    private final int periodInMillisecondToUpdateConnectionStatus;

    private Timer timer;

    // Guards the routing table and the map of remote gateway clients
    private final ReentrantReadWriteLock lock;

    private Orchestrator orchestrator;

    /**
     * Turns a Message into bytes for a DataMessage. If it is null, each send throws inside the try
     * block, and the exception is caught and turned into false.
     */
    private Serializer serializer;


    /**
     * Builds the routing table manager and converts the advertised services; no threads or
     * connections are opened until start.
     */
    public GatewayChainingManager(GatewayChainingConfigurations gatewayChainingConfigurations) {
        LOGGER.info("Instantiating GatewayChainingManager...");
        this.gatewayChainingConfigurations = gatewayChainingConfigurations;

        this.gatewayRoutingTableManager = new GatewayRoutingTableManager(gatewayChainingConfigurations);

        if (gatewayChainingConfigurations.getPeriodInMillisecondToUpdateConnectionStatus() == null) {
            this.periodInMillisecondToUpdateConnectionStatus = DEFAULT_PERIOD_IN_MILLISECOND_TO_UPDATE_CONNECTION_STATUS;
        } else {
            this.periodInMillisecondToUpdateConnectionStatus = gatewayChainingConfigurations.getPeriodInMillisecondToUpdateConnectionStatus();
        }

        this.servicesProvidedByThisGateway = convertDataType(gatewayChainingConfigurations.getGatewayChainingAdvertisingServices());

        this.lock = new ReentrantReadWriteLock();
        LOGGER.info("Instantiated GatewayChainingManager");
    }

    public void setOrchestrator(Orchestrator orchestrator) {
        LOGGER.info("setOrchestrator for GatewayChainingManager");
        this.orchestrator = orchestrator;
    }

    public void setSerializer(Serializer serializer) {
        LOGGER.info("setSerializer for GatewayChainingManager");
        this.serializer = serializer;
    }

    /**
     * Copies the type, name, protocols, formats and versions of each configured service into the
     * gateway_chaining data type, keeping the list order.
     */
    private List<GatewayChainingAdvertisingService> convertDataType(List<com.bbn.roger.config.GatewayChainingAdvertisingService> advertisingService) {
        List<GatewayChainingAdvertisingService> list = new ArrayList<>();
        advertisingService.forEach(element -> {
            GatewayChainingAdvertisingService service = new GatewayChainingAdvertisingService();
            service.setServiceType(element.getServiceType());
            service.setServiceName(element.getServiceName());
            service.setProtocols(element.getProtocols());
            service.setFormats(element.getFormats());
            service.setVersions(element.getVersions());
            list.add(service);
        });
        return list;
    }

    public GatewayChainingConfigurations getGatewayChainingConfigurations() {
        return gatewayChainingConfigurations;
    }

    public void start() throws Exception {
        LOGGER.info("Starting GatewayChainingManager on gateway {}", gatewayChainingConfigurations.getGatewayName());
        // Holding the write lock for all of start makes the monitor task, lookups and sends wait
        // until the clients map and the server are fully set up. If start is still running when
        // the first timer run fires at 100 ms, that run blocks here.
        this.lock.writeLock().lock();
        try {
            // Start the service discovery server
            LOGGER.info("Starting service-discovery server on gateway {}", gatewayChainingConfigurations.getGatewayName());
            serviceDiscoveryServer = new GatewayChainingServer(gatewayChainingConfigurations, gatewayRoutingTableManager);
            if (this.orchestrator == null) {
                LOGGER.warn("orchestrator is null. This is OK for gateway chaining proxy, but not OK for source or destination gateways");
            }
            // A null value is passed through unchanged; only a warning is logged.
            serviceDiscoveryServer.setOrchestrator(this.orchestrator);
            if (this.serializer == null) {
                LOGGER.warn("serializer is null. This is OK for gateway chaining proxy, but not OK for source or destination gateways");
            }
            serviceDiscoveryServer.setSerializer(this.serializer);
            // The server runs on its own thread, so start returns without waiting for it.
            Thread serviceDiscoveryServerThread = new Thread(serviceDiscoveryServer);
            serviceDiscoveryServerThread.start();

            // Start the client service discovery client side to exchange/update information to
            // every remote gateway
            LOGGER.info("Starting service-discovery clients on gateway {}", gatewayChainingConfigurations.getGatewayName());
            // Hashtable gives synchronized access, because the map is shared with the server and
            // with the timer thread.
            serviceDiscoveryClients = new Hashtable<>();
            List<Thread> serviceDiscoveryClientThreads = new ArrayList<>();
            for (RemoteGateway remoteGateway:gatewayChainingConfigurations.getRemoteGateways()) {
                LOGGER.info("On gateway {} (service-discovery): Configure connection to gateway {}", gatewayChainingConfigurations.getGatewayName(), remoteGateway.getGatewayName());
                GatewayChainingClient client = new GatewayChainingClient(gatewayChainingConfigurations.getGatewayName(), remoteGateway, this.servicesProvidedByThisGateway);
                serviceDiscoveryClients.put(remoteGateway.getGatewayName(), client);
                serviceDiscoveryClientThreads.add(new Thread(client));
            }
            // Every client is put into the map before any client thread starts.
            for (Thread clientThread: serviceDiscoveryClientThreads) {
                clientThread.start();
            }
            serviceDiscoveryServer.setRemoteGatewayChainingClients(serviceDiscoveryClients);

            // Start the task to monitor the status of the connections to the remote gateways
            timer = new Timer();
            // Fires after 100 ms and then once per period, on the timer's own thread.
            timer.schedule(new MonitorRemoteGatewayConnectionTask(), INITIAL_DELAY_TO_MONITOR_REMOTE_GATEWAY_CONNECTIONS,
                    periodInMillisecondToUpdateConnectionStatus);
        }
        finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Cancelling the timer first stops further routing rebuilds before the server and clients are
     * closed.
     */
    public void stop() {
        // start() may have failed part way, so only stop what was created
        if (timer != null) {
            timer.cancel();
        }
        if (serviceDiscoveryServer != null) {
            serviceDiscoveryServer.close();
        }
        if (serviceDiscoveryClients != null) {
            serviceDiscoveryClients.forEach((gatewayName,client)-> client.close());
        }
    }

    /**
     * Returns the destination gateway that the routing table chooses for the request, or null when
     * none is known. The read lock lets this run alongside sends but not during a rebuild.
     */
    public String determineDestinationGateway(GatewayChainingServiceRequest serviceRequest) {
        this.lock.readLock().lock();
        try {
            String destinationGateway = gatewayRoutingTableManager.determineDestinationGateway(serviceRequest);
            if (destinationGateway ==null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Gateway {}: Could not find the destination gateway for serviceRequest: {}", gatewayChainingConfigurations.getGatewayName(), serviceRequest);
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Gateway {}: destinationGateway is {} for serviceRequest: {}", gatewayChainingConfigurations.getGatewayName(), destinationGateway, serviceRequest);
                }
            }
            return destinationGateway;
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * This version is used when the destination gateway is already known
     *
     * @param destinationGateway
     * @param message
     * @return true if the message was handed to the client of the next hop
     */
    public boolean sendDataToGatewayChaining(String destinationGateway, Message message) {
        // With the read lock, several sends can proceed together while the monitor task's write
        // lock waits for them.
        this.lock.readLock().lock();
        try {
            // Example: if destination C is reachable through neighbour B, nextHop is B, and the
            // message goes to B's client, addressed from this gateway to C.
            String nextHop = gatewayRoutingTableManager.determineNextHop(destinationGateway);
            if (nextHop == null) {
                LOGGER.info("Gateway {}: Could not find the next hop for destination {}", gatewayChainingConfigurations.getGatewayName(), destinationGateway);
                return false;
            }
            LOGGER.info("Gateway {}: nextHop is {}", gatewayChainingConfigurations.getGatewayName(), nextHop);

            // Find the client to nextHop
            GatewayChainingClient client = this.serviceDiscoveryClients.get(nextHop);
            if (client == null) {
                LOGGER.info("Gateway {}: Could not find the client to nextHop {}", gatewayChainingConfigurations.getGatewayName(), nextHop);
                return false;
            }

            // Serialize ROGER message body to byte array
            byte[] rogerMessageBytes = this.serializer.toBytes(message);


            // The DataMessage carries this gateway's name as sender, the final destination rather
            // than the next hop, and the serialized bytes.
            client.sendGatewayChainingDataMessage(new DataMessage(gatewayChainingConfigurations.getGatewayName(), destinationGateway, rogerMessageBytes));
            return true;
        }
        catch (Exception e) {
            // Any failure, including one during serialization, is logged and turned into false;
            // the finally block still releases the read lock.
            LOGGER.info("Unable to send a message", e);
            return false;
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * This version is used when a client is request a service with a specific service type and
     * service name from the local gateway
     *
     * @param serviceRequest
     * @param message
     * @return true if the message was handed to the client of the next hop
     */
    public boolean sendDataToGatewayChaining(GatewayChainingServiceRequest serviceRequest, Message message) {
        this.lock.readLock().lock();
        try {
            // Follows the same path as the other overload, but first resolves the destination from
            // the service request. A missing destination, next hop or client each returns false.
            String destinationGateway = gatewayRoutingTableManager.determineDestinationGateway(serviceRequest);
            if (destinationGateway == null) {
                LOGGER.info("Gateway {}: Could not find the destination gateway for serviceRequest: {}", gatewayChainingConfigurations.getGatewayName(), serviceRequest);
                return false;
            }
            LOGGER.info("Gateway {}: destinationGateway is {} for serviceRequest: {}", gatewayChainingConfigurations.getGatewayName(), destinationGateway, serviceRequest);

            String nextHop = gatewayRoutingTableManager.determineNextHop(destinationGateway);
            if (nextHop == null) {
                LOGGER.info("Gateway {}: Could not find the next hop for destination {}", gatewayChainingConfigurations.getGatewayName(), destinationGateway);
                return false;
            }
            LOGGER.info("Gateway {}: nextHop is {}", gatewayChainingConfigurations.getGatewayName(), nextHop);

            // Find the client to nextHop
            GatewayChainingClient client = this.serviceDiscoveryClients.get(nextHop);
            // Unlike in the other overload, this case is logged only at debug level.
            if (client == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Gateway {}: Could not find the client to nextHop {}", gatewayChainingConfigurations.getGatewayName(), nextHop);
                }
                return false;
            }

            // Serialize ROGER message body to byte array
            byte[] rogerMessageBytes = this.serializer.toBytes(message);


            client.sendGatewayChainingDataMessage(new DataMessage(gatewayChainingConfigurations.getGatewayName(), destinationGateway, rogerMessageBytes));
            return true;
        }
        catch (Exception e) {
            LOGGER.info("Unable to send a message", e);
            return false;
        }
        finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Runs on the timer thread once per period. It gathers this gateway's live links, feeds them
     * to the routing table, recomputes the paths, and hands the same link list to each client to
     * advertise.
     */
    private class MonitorRemoteGatewayConnectionTask extends TimerTask {
        @Override
        public void run() {
            // The write lock keeps lookups and sends from seeing the routing table partway through
            // an update.
            lock.writeLock().lock();
            try {
                List<GatewayChainingLinkStatus> linkInfoListForThisGateway = new ArrayList<>();
                serviceDiscoveryClients.forEach((gatewayName,client)-> {
                    // Only clients whose status is CONNECTED count as links; each one contributes
                    // its remote gateway name and distance.
                    if (client.getStatus().equals(GatewayChainingClient.STATUS.CONNECTED)) {
                        GatewayChainingLinkStatus linkInfoForThisGateway = new GatewayChainingLinkStatus();

                        linkInfoForThisGateway.setGatewayName(gatewayName);
                        linkInfoForThisGateway.setDistance(client.getDistance());

                        linkInfoListForThisGateway.add(linkInfoForThisGateway);
                    }
                });

                LOGGER.trace("MonitorRemoteGatewayConnectionTask on service-discovery on gateway {}, linkInfoListForThisGateway.size():{} ", gatewayChainingConfigurations.getGatewayName(), linkInfoListForThisGateway.size());
                gatewayRoutingTableManager.setLinkStatusesForThisGateway(linkInfoListForThisGateway);

                try {
                    // Exceptions are caught here because one escaping a TimerTask would end the
                    // Timer's thread and stop all later runs. The clients still receive the link
                    // list below.
                    gatewayRoutingTableManager.removeStaleMessages();
                    gatewayRoutingTableManager.findShortestPaths();
                }
                catch (Exception e) {
                    LOGGER.error("Error on gatewayRoutingTableManager on gateway {}", gatewayChainingConfigurations.getGatewayName(), e);
                }

                // Every client, connected or not, receives the same list instance.
                serviceDiscoveryClients.forEach((gatewayName,client)-> client.setLinkStatusToSendToRemoteGateway(linkInfoListForThisGateway));

            }
            finally {
                lock.writeLock().unlock();
            }
        }
    }
}
