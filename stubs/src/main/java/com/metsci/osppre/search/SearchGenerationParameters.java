/*
 * Holds a search's settings as plain fields that are set without checks; the no-argument
 * constructor leaves the boxed values null, and the five-argument one leaves useFixedNumLegs
 * false.
 */
package com.metsci.osppre.search;

/**
 * Stand-in for the planning core's search generation parameters (outside code that no registry
 * serves): sweep width, time on station, searcher speed and the number of legs of a search.
 */
public class SearchGenerationParameters {

    private double sweepWidthKm;
    private Double timeOnStationHrs;
    private Double speedKmPerHr;
    private boolean recommended;
    private Integer numLegs;
    private boolean useFixedNumLegs;

    public SearchGenerationParameters() {
    }

    public SearchGenerationParameters(double sweepWidthKm, Double timeOnStationHrs, Double speedKmPerHr,
            boolean recommended, int numLegs) {
        this.sweepWidthKm = sweepWidthKm;
        this.timeOnStationHrs = timeOnStationHrs;
        this.speedKmPerHr = speedKmPerHr;
        this.recommended = recommended;
        this.numLegs = numLegs;
    }

    public double getSweepWidthKm() {
        return sweepWidthKm;
    }

    public void setSweepWidthKm(double sweepWidthKm) {
        this.sweepWidthKm = sweepWidthKm;
    }

    public Double getTimeOnStationHrs() {
        return timeOnStationHrs;
    }

    public void setTimeOnStationHrs(Double timeOnStationHrs) {
        this.timeOnStationHrs = timeOnStationHrs;
    }

    public Double getSpeedKmPerHr() {
        return speedKmPerHr;
    }

    public void setSpeedKmPerHr(Double speedKmPerHr) {
        this.speedKmPerHr = speedKmPerHr;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public Integer getNumLegs() {
        return numLegs;
    }

    public void setNumLegs(Integer numLegs) {
        this.numLegs = numLegs;
    }

    public boolean isUseFixedNumLegs() {
        return useFixedNumLegs;
    }

    public void setUseFixedNumLegs(boolean useFixedNumLegs) {
        this.useFixedNumLegs = useFixedNumLegs;
    }
}
