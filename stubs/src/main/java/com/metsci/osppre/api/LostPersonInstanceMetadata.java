package com.metsci.osppre.api;

import com.bbn.landsar.geospatial.BoundingBox;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.util.UUID;

/**
 * Stand-in for the planning core's summary of a lost person instance (outside code that no
 * registry serves), as listed to clients.
 */
public class LostPersonInstanceMetadata {

    private final UUID id;
    private final String name;
    private final String creatorName;
    private final LatLonGeo lastKnownPoint;
    private final long startTime;
    private final long endTime;
    private final BoundingBox boundingBox;

    public LostPersonInstanceMetadata(UUID id, String name, String creatorName, LatLonGeo lastKnownPoint,
            long startTime, long endTime, BoundingBox boundingBox) {
        this.id = id;
        this.name = name;
        this.creatorName = creatorName;
        this.lastKnownPoint = lastKnownPoint;
        this.startTime = startTime;
        this.endTime = endTime;
        this.boundingBox = boundingBox;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public LatLonGeo getLastKnownPoint() {
        return lastKnownPoint;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
