package com.bbn.landsar.motionmodel;

import com.bbn.landsar.searchtheory.ContainmentMap;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.util.List;

/**
 * Stand-in for the LandSAR result of a distribution request (outside code that no registry
 * serves): either a containment map or weighted sample points; the other field is null.
 */
public class DistOrMap {

    public final ContainmentMap map;
    public final Distribution distribution;

    public DistOrMap(ContainmentMap map, Distribution distribution) {
        this.map = map;
        this.distribution = distribution;
    }

    /** Weighted sample points of the lost person's position. */
    public static class Distribution {
        private final List<LatLonGeo> points;
        private final List<Double> weights;

        public Distribution(List<LatLonGeo> points, List<Double> weights) {
            this.points = points;
            this.weights = weights;
        }

        public List<LatLonGeo> getPoints() {
            return points;
        }

        public List<Double> getWeights() {
            return weights;
        }
    }
}
