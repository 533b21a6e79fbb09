package com.metsci.osppre;

import java.util.UUID;

/**
 * Stand-in for the planning core's search deletion request (outside code that no registry
 * serves): the lost person instance and the search to delete.
 */
public class SearchDeletionRequest {

    private UUID lpiId;
    private UUID searchId;

    public UUID getLpiId() {
        return lpiId;
    }

    public void setLpiId(UUID lpiId) {
        this.lpiId = lpiId;
    }

    public UUID getSearchId() {
        return searchId;
    }

    public void setSearchId(UUID searchId) {
        this.searchId = searchId;
    }
}
