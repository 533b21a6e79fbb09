package com.metsci.osppre.api.groundMovement.movementModel;

import com.bbn.landsar.geospatial.AreaData;
import com.metsci.glimpse.util.geo.LatLonGeo;
import com.metsci.osppre.api.path.PathBuilder;

import java.util.Random;

/**
 * Stand-in for the planning core's traveling-in-direction motion model (outside code that no
 * registry serves): a person keeps to a heading (radians, 0 = east, counter-clockwise) with a
 * normally distributed deviation on each leg. Legs are the parameters' longest leg (m); the path
 * ends after maxDistance metres or when its next point would leave the area.
 */
public class TravelingInDirection {

    private final double headingRad;
    private final double deviationRad;
    private final int maxDistance;

    public TravelingInDirection(AreaData areaData, double headingRad, double deviationRad, int maxDistance) {
        this.headingRad = headingRad;
        this.deviationRad = deviationRad;
        this.maxDistance = maxDistance;
    }

    public PathBuilder generatePath(Random rnd, LatLonGeo start, AreaData areaData, MovementModelParameters params) {
        PathBuilder path = new PathBuilder(start);
        double legM = params.getMaxLegLength();
        double travelled = 0;
        while (legM > 0 && travelled < maxDistance) {
            double leg = Math.min(legM, maxDistance - travelled);
            LatLonGeo next = path.getLastPoint().displacedBy(leg, headingRad + rnd.nextGaussian() * deviationRad);
            if (!areaData.getBoundingBox().contains(next)) {
                break;
            }
            path.addPoint(next);
            travelled += leg;
        }
        return path;
    }
}
