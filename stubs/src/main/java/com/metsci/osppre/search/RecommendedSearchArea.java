package com.metsci.osppre.search;

import com.bbn.landsar.geospatial.BoundingBox;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.util.List;

/**
 * Stand-in for the planning core's search area (outside code that no registry serves): a centre
 * and the corner points of the area.
 */
public class RecommendedSearchArea {

    private final LatLonGeo location;
    private final List<LatLonGeo> representativePoints;

    public RecommendedSearchArea(LatLonGeo location, List<LatLonGeo> representativePoints) {
        this.location = location;
        this.representativePoints = representativePoints;
    }

    public LatLonGeo getLocation() {
        return location;
    }

    public List<LatLonGeo> getRepresentativePoints() {
        return representativePoints;
    }

    /** The smallest latitude/longitude box holding the corner points. */
    public BoundingBox calcBoundingBox() {
        double north = -90, south = 90, east = -180, west = 180;
        for (LatLonGeo p : representativePoints) {
            north = Math.max(north, p.getLatDeg());
            south = Math.min(south, p.getLatDeg());
            east = Math.max(east, p.getLonDeg());
            west = Math.min(west, p.getLonDeg());
        }
        return new BoundingBox(north, south, east, west);
    }
}
