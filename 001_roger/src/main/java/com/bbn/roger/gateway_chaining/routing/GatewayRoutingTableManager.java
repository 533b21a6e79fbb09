package com.bbn.roger.gateway_chaining.routing;

import com.bbn.roger.config.GatewayChainingConfigurations;
import com.bbn.roger.gateway_chaining.GatewayChainingServiceRequest;
import com.bbn.roger.gateway_chaining.data_type.GatewayChainingAdvertisingService;
import com.bbn.roger.gateway_chaining.data_type.GatewayChainingLinkStatus;
import com.bbn.roger.gateway_chaining.data_type.ServiceDiscoveryMessage;
import com.bbn.roger.storage.Pair;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayRoutingTableManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayRoutingTableManager.class);

    private final GatewayChainingConfigurations gatewayChainingConfigurations;
    private final Map<String, Pair<ServiceDiscoveryMessage, Long>> lastReceivedMessageForEachSrcGatewayAndReceivingTime;
    private Graph graph;
    private List<GatewayChainingLinkStatus> linkInfoForThisGateway;
    private static final int DEFAULT_THRESHOLD_TO_REMOVE_STALE_MESSAGES = 60000;
    private final int thresholdInMillisecondToRemoveStaleMessages;

    public GatewayRoutingTableManager(GatewayChainingConfigurations gatewayChainingConfigurations) {
        this.gatewayChainingConfigurations = gatewayChainingConfigurations;
        this.lastReceivedMessageForEachSrcGatewayAndReceivingTime = new Hashtable<>();
        if (gatewayChainingConfigurations.getThreadholdInMillisecondToRemoveStaleMessages() == null) {
            this.thresholdInMillisecondToRemoveStaleMessages = DEFAULT_THRESHOLD_TO_REMOVE_STALE_MESSAGES;
        } else {
            this.thresholdInMillisecondToRemoveStaleMessages = gatewayChainingConfigurations.getThreadholdInMillisecondToRemoveStaleMessages();
        }
    }

    /**
     * This function is called by other component to set the list of statuses of links to directly connected gateways, e.g. by which interface.
     */
    public synchronized void setLinkStatusesForThisGateway(List<GatewayChainingLinkStatus> linkInfoList) {
        this.linkInfoForThisGateway = linkInfoList;
    }

    /**
     * Updates the table [gwName --> Pair<ServiceDiscoveryMessage, Long>] of the last received message from all the
     * other gateways. The first message from a gateway is added to the table together with its receiving time;
     * afterwards, the stored entry is only replaced if the timestamp of the arriving message is greater than the
     * timestamp of the stored message.
     *
     * @param serviceDiscoveryMessage the received service discovery message
     * @return true if the table was updated
     */
    public synchronized boolean processNewServiceDiscoveryMessage(ServiceDiscoveryMessage serviceDiscoveryMessage) {

        if(serviceDiscoveryMessage.getSrcGateway().equals(gatewayChainingConfigurations.getGatewayName())) {
            LOGGER.error("On gateway {}: received its own message: {}", gatewayChainingConfigurations.getGatewayName(), serviceDiscoveryMessage);
            return false;
        }

        Long currentTime = System.currentTimeMillis();

        Pair<ServiceDiscoveryMessage, Long> latestReceivedMessageAndRecevingTime = this.lastReceivedMessageForEachSrcGatewayAndReceivingTime.get(serviceDiscoveryMessage.getSrcGateway());
        if(latestReceivedMessageAndRecevingTime == null) {
            this.lastReceivedMessageForEachSrcGatewayAndReceivingTime.put(serviceDiscoveryMessage.getSrcGateway(), new Pair<>(serviceDiscoveryMessage, currentTime));
            return true;
        }

        long newTimestamp = Long.parseLong(serviceDiscoveryMessage.getTimestamp());
        long latestTimestamp = Long.parseLong(latestReceivedMessageAndRecevingTime.getLeft().getTimestamp());
        if(newTimestamp > latestTimestamp) {
            this.lastReceivedMessageForEachSrcGatewayAndReceivingTime.put(serviceDiscoveryMessage.getSrcGateway(), new Pair<>(serviceDiscoveryMessage, currentTime));
            return true;
        } else {
            return false;
        }
    }

    public synchronized void removeStaleMessages() {
        Iterator<String> iterator = this.lastReceivedMessageForEachSrcGatewayAndReceivingTime.keySet().iterator();
        while (iterator.hasNext()) {
            String srcGateway = iterator.next();
            Pair<ServiceDiscoveryMessage, Long> latestReceivedMessageAndTime = this.lastReceivedMessageForEachSrcGatewayAndReceivingTime.get(srcGateway);
            long timeReceivingTheLastestMessage = latestReceivedMessageAndTime.getRight();
            if(System.currentTimeMillis() - timeReceivingTheLastestMessage > this.thresholdInMillisecondToRemoveStaleMessages) {
                iterator.remove();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("On gateway {}: removed a stale message: {}", this.gatewayChainingConfigurations.getGatewayName(), latestReceivedMessageAndTime.getLeft());
                }
            }
        }
    }

    /**
     * Builds the network topology graph from the link statuses of this gateway and of the other gateways, then
     * computes the shortest paths from this gateway. Each gateway contributes its own directed edges, so the
     * weights of the two directions between two gateways may differ.
     */
    public synchronized void findShortestPaths() throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("findShortestPaths on gateway {}, lastReceivedMessageForEachSrcGateway.size: {}", gatewayChainingConfigurations.getGatewayName(), lastReceivedMessageForEachSrcGatewayAndReceivingTime.size());
        }
        this.graph = new Graph();
        Node thisNode = new Node(this.gatewayChainingConfigurations.getGatewayName());
        this.graph.addNode(thisNode);

        this.lastReceivedMessageForEachSrcGatewayAndReceivingTime.forEach((srcGateway, messageAndTime) -> {
            Node node = new Node(srcGateway);
            this.graph.addNode(node);
        });

        if (this.linkInfoForThisGateway != null) {
            this.linkInfoForThisGateway.forEach(linkInfo -> {
                Node linkedNode = graph.getNodeByName(linkInfo.getGatewayName());
                if (linkedNode != null) {
                    thisNode.addDestination(linkedNode, linkInfo.getDistance());
                }
            });
        }

        this.lastReceivedMessageForEachSrcGatewayAndReceivingTime.forEach((srcGateway, messageAndTime) -> {
            Node node = this.graph.getNodeByName(srcGateway);
            List<GatewayChainingLinkStatus> linkInfos = messageAndTime.getLeft().getGatewayChainingLinkStatuses();
            linkInfos.forEach(linkInfo -> {
                Node linkedNode = graph.getNodeByName(linkInfo.getGatewayName());
                if (linkedNode != null) {
                    node.addDestination(linkedNode, linkInfo.getDistance());
                }
            });
        });

        DijkstraAlgorithmUtils.calculateShortestPathFromSource(this.graph, thisNode);
    }

    /**
     * When a service request comes to a gateway, it is in turn to determine the outbound interface. In order to do
     * that, it needs to know the destination gateway. This function will find the destination gateway for a
     * service request. We start with the latest service discovery message from each of other gateways in the table.
     * Within the message, there is a collection of services that are advertised from that gateway. If there is a matching
     * between a service request and one of the advertised services, that gateway is the destination gateway.
     *
     * @param serviceRequest: serviceRequest that needs to find destination gateway.
     * @return A gateway name that provides the advertised service.
     */
    public synchronized String determineDestinationGateway(GatewayChainingServiceRequest serviceRequest) {
        for (String srcGateway : this.lastReceivedMessageForEachSrcGatewayAndReceivingTime.keySet()) {
            Pair<ServiceDiscoveryMessage, Long> serviceDiscoveryMessageAndTime = this.lastReceivedMessageForEachSrcGatewayAndReceivingTime.get(srcGateway);

            for (GatewayChainingAdvertisingService advertisingServices : serviceDiscoveryMessageAndTime.getLeft().getGatewayChainingAdvertisingServices()) {
                // We have to determine whether the, service request, service type, name, protocol, etc. match with one of advertised services.
                if (serviceMatching(serviceRequest, advertisingServices)) {
                    return srcGateway;
                }
            }
        }
        // There is no such srcGateway that can provide the service required by the service request.
        return null;
    }

    private static boolean serviceMatching(GatewayChainingServiceRequest serviceRequest, GatewayChainingAdvertisingService advertisingServices) {
        // Fields of both the request and the advertised service may be null, so each check
        // only applies when both sides are set.
        // A service request with both service type and service name being null matches nothing.
        if (serviceRequest.getServiceType() == null && serviceRequest.getServiceName() == null) {
            return false;
        }
        // Check service type
        if (serviceRequest.getServiceType() != null && advertisingServices.getServiceType() != null) {
            if (!advertisingServices.getServiceType().equals(serviceRequest.getServiceType())) {
                return false;
            }
        }
        // Check name
        if (serviceRequest.getServiceName() != null && advertisingServices.getServiceName() != null) {
            if (!advertisingServices.getServiceName().equals(serviceRequest.getServiceName())) {
                return false;
            }
        }
        // Check protocol
        if (serviceRequest.getProtocol() != null && advertisingServices.getProtocols() != null) {
            if (!advertisingServices.getProtocols().contains(serviceRequest.getProtocol())) {
                return  false;
            }
        }
        // Check format
        if (serviceRequest.getFormat() != null && advertisingServices.getFormats() != null) {
            if (!advertisingServices.getFormats().contains(serviceRequest.getFormat())) {
                return  false;
            }
        }
        // Check  version
        if (serviceRequest.getVersion() != null && advertisingServices.getVersions() != null) {
            if (!advertisingServices.getVersions().contains(serviceRequest.getVersion())) {
                return  false;
            }
        }
        return true;
    }

    /**
     * Returns the first hop on the shortest path to the given gateway, or null if there is none.
     *
     * @param dstGatewayName Destination Gateway Name
     */
    public synchronized String determineNextHop(String dstGatewayName) {
        if (this.graph == null) {
            return null;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Dijkstra graph: Number of nodes: {}", this.graph.getNumberOfNodes());
        }
        Node dstNode = this.graph.getNodeByName(dstGatewayName);
        if (dstNode == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Dijkstra graph: Could not find node named {}", dstGatewayName);
            }
            return null;
        } else {
            List<Node> shortestPath = dstNode.getKnownShortestPathFromSrcNodeToThisNode();
            if (!shortestPath.isEmpty()) {
                return shortestPath.get(0).getName();
            } else {
                return null;
            }
        }
    }
}
