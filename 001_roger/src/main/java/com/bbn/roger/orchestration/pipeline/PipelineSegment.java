/*
 * Keeps a growable list of ServiceRequest objects for one segment; add appends a whole collection,
 * treating null as empty, and the getter hands out the live list, so changes made through it alter
 * the segment.
 */
package com.bbn.roger.orchestration.pipeline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A pipeline segment holds one or more ServiceRequests.
 */
public class PipelineSegment {

    private List<ServiceRequest> serviceRequests = new ArrayList<>();

    public List<ServiceRequest> getServiceRequests() {
        return serviceRequests;
    }

    public void setServiceRequests(List<ServiceRequest> serviceRequests) {
        this.serviceRequests = serviceRequests;
    }


    public void add(Collection<ServiceRequest> requestList) {
        // add serviceRequests into the ServiceRequest list.
        if (requestList == null) {
            // Null is swapped for an empty list so that addAll below adds nothing instead of
            // failing.
            requestList = new ArrayList<>();
        }
        serviceRequests.addAll(requestList);
    }

    @Override
    public String toString() {
        return "[PipelineSegment with serviceRequests: " + serviceRequests.toString() + "]";
    }
}
