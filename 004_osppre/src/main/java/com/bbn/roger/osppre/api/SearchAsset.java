package com.bbn.roger.osppre.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**POJO class for a search asset (e.g. an aircraft) an external system registers; search requests
 * are sent to it.
 * 
 */
public class SearchAsset implements Serializable
{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    public String msgType = "SearchAsset";
    @JsonProperty
    private UUID assetId;
    @JsonProperty
    private String callsign;
    /**
     * Set to false once a search request has been sent to the asset.
     */
    @JsonProperty
    private boolean available = true;

    public UUID getAssetId()
    {
        return assetId;
    }

    public void setAvailable(boolean available)
    {
        this.available = available;
    }

    /**
     * An asset is one asset by its assetId, however often it registers.
     */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof SearchAsset && Objects.equals(assetId, ((SearchAsset) other).assetId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(assetId);
    }

    @Override
    public String toString()
    {
        return "SearchAsset [assetId=" + assetId + ", callsign=" + callsign + ", available=" + available + "]";
    }
}
