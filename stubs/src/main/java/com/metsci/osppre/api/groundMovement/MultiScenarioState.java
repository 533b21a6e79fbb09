package com.metsci.osppre.api.groundMovement;

import com.bbn.landsar.motionmodel.DistOrMap;
import com.metsci.glimpse.util.geo.LatLonGeo;
import com.metsci.osppre.search.SearchInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the planning core's scenario state (outside code that no registry serves): where
 * the lost person may be over time, and the searches made.
 * <p>
 * The person leaves the last known point at the start time and walks straight out at the given
 * speed in an unknown direction for an unknown share of the elapsed time. numSamples sample
 * persons spread evenly over that disc (sample i walks sqrt((i + 0.5) / n) of the reach, at i
 * times the golden angle); each starts with weight 1 / n. A search multiplies the weight of every
 * sample inside its area at the search time by (1 - its probability of detection in the area).
 */
public class MultiScenarioState {

    private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));

    private final LatLonGeo lastKnownPoint;
    private final long startTime;
    private final long endTime;
    private final double speedKmPerHr;
    private final int numSamples;
    private final List<SearchInfo> searches = new ArrayList<>();

    public MultiScenarioState(LatLonGeo lastKnownPoint, long startTime, long endTime, double speedKmPerHr, int numSamples) {
        this.lastKnownPoint = lastKnownPoint;
        this.startTime = startTime;
        this.endTime = endTime;
        this.speedKmPerHr = speedKmPerHr;
        this.numSamples = numSamples;
    }

    public long calcEndTime() {
        return endTime;
    }

    public List<SearchInfo> getSearches() {
        return searches;
    }

    /** Farthest the person can be from the last known point at the time, in metres. */
    public double reachMeters(long time) {
        double hours = Math.max(0, time - startTime) / 3.6e6;
        return speedKmPerHr * hours * 1000;
    }

    /** Positions of the sample persons at the time. */
    public List<LatLonGeo> samplePositions(long time) {
        double reach = reachMeters(time);
        List<LatLonGeo> points = new ArrayList<>(numSamples);
        for (int i = 0; i < numSamples; i++) {
            double distance = reach * Math.sqrt((i + 0.5) / numSamples);
            points.add(lastKnownPoint.displacedBy(distance, i * GOLDEN_ANGLE));
        }
        return points;
    }

    /** Weights of the sample persons at the time, after the searches that started by then. */
    public List<Double> sampleWeights(long time) {
        double[] weights = new double[numSamples];
        java.util.Arrays.fill(weights, 1.0 / numSamples);
        for (SearchInfo search : searches) {
            if (search.getTime() > time) {
                continue;
            }
            List<LatLonGeo> atSearch = samplePositions(search.getTime());
            for (int i = 0; i < numSamples; i++) {
                if (search.covers(atSearch.get(i))) {
                    weights[i] *= 1 - search.getPodInArea();
                }
            }
        }
        List<Double> result = new ArrayList<>(numSamples);
        for (double w : weights) {
            result.add(w);
        }
        return result;
    }

    public DistOrMap genDistributionAtTimeWithSearches(long time) {
        return new DistOrMap(null, new DistOrMap.Distribution(samplePositions(time), sampleWeights(time)));
    }
}
