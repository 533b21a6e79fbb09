package com.bbn.landsar.motionmodel.path;

import com.metsci.glimpse.util.geo.LatLonGeo;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the LandSAR path (outside code that no registry serves): the way points of one
 * sampled path, in order.
 */
public class Path {

    private final List<LatLonGeo> points;

    public Path(List<LatLonGeo> points) {
        this.points = Collections.unmodifiableList(points);
    }

    public List<LatLonGeo> getPoints() {
        return points;
    }
}
