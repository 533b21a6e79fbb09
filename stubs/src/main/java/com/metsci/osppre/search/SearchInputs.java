/*
 * Holds a search request's inputs as plain fields that are set without checks; the four-argument
 * constructor leaves name, requestId, creatorName and coordinates null, and toString shows only
 * lpiId, time, isCompleted and coordinates.
 */
package com.metsci.osppre.search;

import com.metsci.glimpse.util.geo.LatLonGeo;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the planning core's inputs of a search (outside code that no registry serves): the
 * lost person instance, the search start time (ms), its parameters and, for a search already
 * done, the coordinates of the path searched.
 */
public class SearchInputs {

    private UUID lpiId;
    private String name;
    private String requestId;
    private String creatorName;
    private long time;
    private boolean isCompleted;
    private List<LatLonGeo> coordinates;
    private SearchGenerationParameters searchParameters;

    public SearchInputs() {
    }

    public SearchInputs(UUID lpiId, long time, SearchGenerationParameters searchParameters, boolean isCompleted) {
        this.lpiId = lpiId;
        this.time = time;
        this.searchParameters = searchParameters;
        this.isCompleted = isCompleted;
    }

    public UUID getLpiId() {
        return lpiId;
    }

    public void setLpiId(UUID lpiId) {
        this.lpiId = lpiId;
    }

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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean getIsCompleted() {
        return isCompleted;
    }

    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public List<LatLonGeo> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<LatLonGeo> coordinates) {
        this.coordinates = coordinates;
    }

    public SearchGenerationParameters getSearchParameters() {
        return searchParameters;
    }

    public void setSearchParameters(SearchGenerationParameters searchParameters) {
        this.searchParameters = searchParameters;
    }

    @Override
    public String toString() {
        return "SearchInputs[lpiId=" + lpiId + ", time=" + time + ", isCompleted=" + isCompleted
                + ", coordinates=" + coordinates + "]";
    }
}
