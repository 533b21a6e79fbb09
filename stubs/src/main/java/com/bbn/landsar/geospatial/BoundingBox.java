package com.bbn.landsar.geospatial;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.metsci.glimpse.util.geo.LatLonGeo;

/**
 * Stand-in for the LandSAR geospatial bounding box (outside code that no registry serves): a
 * latitude/longitude box in degrees, given as north, south, east, west.
 */
public class BoundingBox {

    private final double north;
    private final double south;
    private final double east;
    private final double west;

    @JsonCreator
    public BoundingBox(@JsonProperty("north") double north, @JsonProperty("south") double south,
            @JsonProperty("east") double east, @JsonProperty("west") double west) {
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
    }

    public double getNorth() {
        return north;
    }

    public double getSouth() {
        return south;
    }

    public double getEast() {
        return east;
    }

    public double getWest() {
        return west;
    }

    public boolean contains(LatLonGeo point) {
        double lat = point.getLatDeg();
        double lon = point.getLonDeg();
        return lat <= north && lat >= south && lon <= east && lon >= west;
    }

    public LatLonGeo calcNECorner() {
        return LatLonGeo.fromDeg(north, east);
    }

    public LatLonGeo calcSWCorner() {
        return LatLonGeo.fromDeg(south, west);
    }

    @Override
    public String toString() {
        return "BoundingBox[north=" + north + ", south=" + south + ", east=" + east + ", west=" + west + "]";
    }
}
