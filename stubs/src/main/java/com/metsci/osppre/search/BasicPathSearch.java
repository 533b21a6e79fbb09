package com.metsci.osppre.search;

import com.metsci.glimpse.util.geo.LatLonGeo;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the planning core's search along a flown path (outside code that no registry
 * serves): the path, start and end time (ms), sensor position and half the sweep width (m).
 */
public class BasicPathSearch {

    private final List<LatLonGeo> path;
    private final long startTime;
    private final long endTime;
    private final Double sensorPos;
    private final double halfSweepWidthM;
    private UUID searchId = UUID.randomUUID();
    private SearchGenerationParameters searchGenerationParameters;

    public BasicPathSearch(List<LatLonGeo> path, long startTime, long endTime, Double sensorPos, double halfSweepWidthM) {
        this.path = path;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sensorPos = sensorPos;
        this.halfSweepWidthM = halfSweepWidthM;
    }

    public List<LatLonGeo> getPath() {
        return path;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public double getHalfSweepWidthM() {
        return halfSweepWidthM;
    }

    public UUID getSearchId() {
        return searchId;
    }

    public void setSearchId(UUID searchId) {
        this.searchId = searchId;
    }

    /** A path search records a path that was flown, so it is a completed search. */
    public boolean isCompleted() {
        return true;
    }

    public SearchGenerationParameters getSearchGenerationParameters() {
        return searchGenerationParameters;
    }

    public void setSearchGenerationParameters(SearchGenerationParameters searchGenerationParameters) {
        this.searchGenerationParameters = searchGenerationParameters;
    }
}
