package com.metsci.osppre.api;

import com.metsci.glimpse.util.geo.LatLonGeo;

/**
 * Stand-in for the planning core's inputs of a new lost person instance (outside code that no
 * registry serves): a name, who asked, where and when the person was last seen, how fast they
 * move, and the time span and step of the distributions.
 */
public class LostPersonInputs {

    private String name;
    private String requestId;
    private String creatorName;
    private LatLonGeo lastKnownPoint;
    private long startTime;
    private double durationHrs = 24;
    private double intervalHrs = 1;
    private double speedKmPerHr = 3;
    private int numSamples = 500;
    private String timezone = "UTC";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public LatLonGeo getLastKnownPoint() {
        return lastKnownPoint;
    }

    public void setLastKnownPoint(LatLonGeo lastKnownPoint) {
        this.lastKnownPoint = lastKnownPoint;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public double getDurationHrs() {
        return durationHrs;
    }

    public void setDurationHrs(double durationHrs) {
        this.durationHrs = durationHrs;
    }

    public double getIntervalHrs() {
        return intervalHrs;
    }

    public void setIntervalHrs(double intervalHrs) {
        this.intervalHrs = intervalHrs;
    }

    public double getSpeedKmPerHr() {
        return speedKmPerHr;
    }

    public void setSpeedKmPerHr(double speedKmPerHr) {
        this.speedKmPerHr = speedKmPerHr;
    }

    public int getNumSamples() {
        return numSamples;
    }

    public void setNumSamples(int numSamples) {
        this.numSamples = numSamples;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
