package com.bbn.landsar.geospatial;

import java.util.UUID;

/**
 * Stand-in for the LandSAR area data (outside code that no registry serves): the geospatial data
 * of one bounding box, under an id: its elevation grid and, where there is one, current data.
 */
public class AreaData {

    private final UUID id = UUID.randomUUID();
    private final BoundingBox boundingBox;
    private final ElevationData elevationData;
    private final AbstractTimeBasedVectorData currentData;

    public AreaData(BoundingBox boundingBox, ElevationData elevationData, AbstractTimeBasedVectorData currentData) {
        this.boundingBox = boundingBox;
        this.elevationData = elevationData;
        this.currentData = currentData;
    }

    public UUID getId() {
        return id;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public ElevationData getElevationData() {
        return elevationData;
    }

    public AbstractTimeBasedVectorData getCurrentData() {
        return currentData;
    }
}
