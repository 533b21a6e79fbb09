/*
 * Message naming one lpiId and a list of search ids to delete, under the fixed msgType
 * "DeleteSearches". It is built either through the two-argument constructor or empty and then
 * filled by setters or Jackson's field binding.
 */
package com.bbn.roger.osppre.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**POJO class for deleting given searches
 * 
 */
public class DeleteSearches implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    @JsonProperty
    public String msgType = "DeleteSearches";

    @JsonProperty
    private UUID lpiId;
    @JsonProperty
    private List<UUID> searchIds;
    
    public DeleteSearches(UUID lpiId, List<UUID>searchesToDelete )
    {
        this.lpiId = lpiId;
        // Stores the caller's list reference itself, so later changes to that list show in this
        // message.
        this.searchIds = searchesToDelete;
    }
    /**
     * Leaves lpiId and searchIds null, and toString then prints them as "null".
     */
    public DeleteSearches()
    {
        // Do nothing
    }
    

    /**
     * @return the lpiId
     */
    public UUID getLpiId()
    {
        return lpiId;
    }
    /**
     * @param lpiId the lpiId to set
     */
    public void setLpiId(UUID lpiId)
    {
        this.lpiId = lpiId;
    }
    /**
     * @return the searchIds
     */
    public List<UUID> getSearchIds()
    {
        return searchIds;
    }
    /**
     * @param searchIds the searchIds to set
     */
    public void setSearchIds(List<UUID> searchIds)
    {
        this.searchIds = searchIds;
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("DeleteSearch [lpiId=");
        builder.append(lpiId);
        builder.append(", searchIds=");
        builder.append(searchIds);
        builder.append("]");
        return builder.toString();
    }


}
