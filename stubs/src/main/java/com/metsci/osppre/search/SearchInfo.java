package com.metsci.osppre.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.util.UUID;

/**
 * Stand-in for the planning core's search record (outside code that no registry serves): a search
 * of one area from a start to an end time (ms), the parameters it was made with and its
 * probability of detecting the lost person.
 */
public class SearchInfo {

    private final UUID searchId;
    private final long time;
    private final long endTime;
    private final SearchGenerationParameters searchParameters;
    private final RecommendedSearchArea searchArea;
    private final double podInArea;
    private final boolean completed;
    private double pdThisSearch;

    public SearchInfo(UUID searchId, long time, long endTime, SearchGenerationParameters searchParameters,
            RecommendedSearchArea searchArea, double podInArea, boolean completed) {
        this.searchId = searchId;
        this.time = time;
        this.endTime = endTime;
        this.searchParameters = searchParameters;
        this.searchArea = searchArea;
        this.podInArea = podInArea;
        this.completed = completed;
    }

    public UUID getSearchId() {
        return searchId;
    }

    public long getTime() {
        return time;
    }

    public long getEndTime() {
        return endTime;
    }

    public SearchGenerationParameters getSearchParameters() {
        return searchParameters;
    }

    public RecommendedSearchArea getSearchArea() {
        return searchArea;
    }

    /** Probability of detecting the person if they are inside the area during the search. */
    public double getPodInArea() {
        return podInArea;
    }

    public boolean isCompleted() {
        return completed;
    }

    /** Probability that this search detects the person (containment in the area times detection). */
    public double getPdThisSearch() {
        return pdThisSearch;
    }

    public void setPdThisSearch(double pdThisSearch) {
        this.pdThisSearch = pdThisSearch;
    }

    @JsonIgnore
    public boolean covers(LatLonGeo point) {
        return searchArea.calcBoundingBox().contains(point);
    }
}
