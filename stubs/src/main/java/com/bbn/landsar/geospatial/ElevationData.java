package com.bbn.landsar.geospatial;

/**
 * Stand-in for the LandSAR elevation grid (outside code that no registry serves): elevations in
 * metres, rows from south to north, columns from west to east, over the area's bounding box.
 */
public class ElevationData {

    private final float[][] elevationData;

    public ElevationData(float[][] elevationData) {
        this.elevationData = elevationData;
    }

    public float[][] getElevationData() {
        return elevationData;
    }
}
