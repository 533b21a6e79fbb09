package com.bbn.roger.gateway_chaining.data_type;

/**
 * Status of the link from a gateway to one directly connected gateway: the name of that gateway
 * and the distance (the averaged time in milliseconds to send a message over the link). It is
 * the weight of a directed edge in the routing graph and travels as JSON (Gson) inside service
 * discovery messages.
 */
public class GatewayChainingLinkStatus {

    private String gatewayName;
    private int distance;

    public GatewayChainingLinkStatus() {
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "GatewayChainingLinkStatus [gatewayName=" + gatewayName + ", distance=" + distance + "]";
    }
}
