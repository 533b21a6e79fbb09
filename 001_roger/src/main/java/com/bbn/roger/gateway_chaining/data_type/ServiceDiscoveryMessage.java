package com.bbn.roger.gateway_chaining.data_type;

import java.util.ArrayList;
import java.util.List;

/**
 * Message periodically flooded by every gateway to the gateways it is chained with. It carries
 * the services the source gateway advertises and the statuses of its links; receivedGateways
 * lists the gateways the message has already visited, so it is not sent back to them.
 * <p>
 * The message is put on the wire as JSON with Gson (ServiceDiscoveryMessageEncoder /
 * GatewayChainingMessageDecoder), which reads and writes the fields directly; the no-arg
 * constructor lets the field defaults apply to fields missing from the JSON (Gson leaves out null
 * fields when writing).
 */
public class ServiceDiscoveryMessage {

    private String srcGateway;
    private int sequenceNumber;
    // milliseconds since the epoch, as a decimal string
    private String timestamp;
    private List<String> receivedGateways = new ArrayList<>();
    private List<GatewayChainingAdvertisingService> gatewayChainingAdvertisingServices = new ArrayList<>();
    private List<GatewayChainingLinkStatus> gatewayChainingLinkStatuses = new ArrayList<>();

    public ServiceDiscoveryMessage() {
    }

    public String getSrcGateway() {
        return srcGateway;
    }

    public void setSrcGateway(String srcGateway) {
        this.srcGateway = srcGateway;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public List<String> getReceivedGateways() {
        return receivedGateways;
    }

    public void setReceivedGateways(List<String> receivedGateways) {
        this.receivedGateways = receivedGateways;
    }

    public List<GatewayChainingAdvertisingService> getGatewayChainingAdvertisingServices() {
        return gatewayChainingAdvertisingServices;
    }

    public void setGatewayChainingAdvertisingServices(
            List<GatewayChainingAdvertisingService> gatewayChainingAdvertisingServices) {
        this.gatewayChainingAdvertisingServices = gatewayChainingAdvertisingServices;
    }

    public List<GatewayChainingLinkStatus> getGatewayChainingLinkStatuses() {
        return gatewayChainingLinkStatuses;
    }

    public void setGatewayChainingLinkStatuses(
            List<GatewayChainingLinkStatus> gatewayChainingLinkStatuses) {
        this.gatewayChainingLinkStatuses = gatewayChainingLinkStatuses;
    }

    @Override
    public String toString() {
        return "ServiceDiscoveryMessage [srcGateway=" + srcGateway
                + ", sequenceNumber=" + sequenceNumber + ", timestamp=" + timestamp
                + ", receivedGateways=" + receivedGateways
                + ", gatewayChainingAdvertisingServices=" + gatewayChainingAdvertisingServices
                + ", gatewayChainingLinkStatuses=" + gatewayChainingLinkStatuses + "]";
    }
}
