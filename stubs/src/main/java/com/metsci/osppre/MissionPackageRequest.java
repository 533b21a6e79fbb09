package com.metsci.osppre;

import java.util.UUID;

/**
 * Stand-in for the planning core's mission package name request (outside code that no registry
 * serves): the lost person instance and the callsign of the requester.
 */
public class MissionPackageRequest {

    private UUID lpiId;
    private String requesterCallsign;

    public UUID getLpiId() {
        return lpiId;
    }

    public void setLpiId(UUID lpiId) {
        this.lpiId = lpiId;
    }

    public String getRequesterCallsign() {
        return requesterCallsign;
    }

    public void setRequesterCallsign(String requesterCallsign) {
        this.requesterCallsign = requesterCallsign;
    }
}
