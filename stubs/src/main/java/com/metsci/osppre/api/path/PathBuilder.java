package com.metsci.osppre.api.path;

import com.bbn.landsar.motionmodel.path.Path;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the planning core's path builder (outside code that no registry serves): way
 * points joined by great-circle legs; distances in metres.
 */
public class PathBuilder {

    private final List<LatLonGeo> points = new ArrayList<>();

    public PathBuilder(LatLonGeo... points) {
        this.points.addAll(Arrays.asList(points));
    }

    public PathBuilder addPoint(LatLonGeo point) {
        points.add(point);
        return this;
    }

    public LatLonGeo getLastPoint() {
        return points.get(points.size() - 1);
    }

    /** The point the given distance along the path; past its end, the last point. */
    public LatLonGeo getLocationForDistance(int distance) {
        double left = distance;
        for (int i = 1; i < points.size(); i++) {
            LatLonGeo from = points.get(i - 1);
            LatLonGeo to = points.get(i);
            double leg = from.getDistanceTo(to);
            if (left <= leg) {
                return from.displacedBy(left, from.getAzimuthTo(to));
            }
            left -= leg;
        }
        return getLastPoint();
    }

    public Path build() {
        return new Path(new ArrayList<>(points));
    }
}
