package com.bbn.landsar.motionmodel;

import com.bbn.landsar.geospatial.BoundingBox;

import java.util.UUID;

/**
 * Stand-in for the LandSAR probability distribution message (outside code that no registry
 * serves): the cell probabilities of a lost person instance at one time over a bounding box.
 */
public class ProbabilityDistribution {

    public String msgType = "ProbabilityDistribution";
    private final UUID lpiId;
    private final long time;
    private final double[][] cellProbs;
    private final BoundingBox boundingBox;

    public ProbabilityDistribution(UUID lpiId, long time, double[][] cellProbs, BoundingBox boundingBox) {
        this.lpiId = lpiId;
        this.time = time;
        this.cellProbs = cellProbs;
        this.boundingBox = boundingBox;
    }

    public UUID getLpiId() {
        return lpiId;
    }

    public long getTime() {
        return time;
    }

    public double[][] getCellProbs() {
        return cellProbs;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
