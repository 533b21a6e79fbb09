package com.bbn.roger.osppre.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**POJO class for backchannel search update messages. These will might have
 * different fields set for different purposes. 
 */
public class SearchUpdate implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * This fixed tag names the message kind when serialized.
     */
    @JsonProperty
    public String msgType = "SearchUpdate";
    @JsonProperty
    private UUID lpiId;
    @JsonProperty
    private UUID searchId;
    @JsonProperty
    private List<LatLonGeo> searchArea;
    @JsonProperty
    private Double sweepWidth;
    @JsonProperty
    private Double duration;
    @JsonProperty
    private Double sensorPos;
    /**
     * A primitive long, so it reads as 0 when never set.
     */
    @JsonProperty
    private long startTime;

    
    /**
     * Empty constructor for deserialization
     */
    public SearchUpdate()
    {
        // do nothing
    }
    

    /**
     * @param lpiId
     * @param searchId
     * @param searchArea
     * @param sweepWidth
     * @param duration
     * @param sensorPos
     * @param startTime
     */
    public SearchUpdate(UUID lpiId, UUID searchId, List<LatLonGeo> searchArea, Double sweepWidth, Double duration,
            Double sensorPos, long startTime)
    {
        super();
        this.lpiId = lpiId;
        this.searchId = searchId;
        this.searchArea = searchArea;
        this.sweepWidth = sweepWidth;
        this.duration = duration;
        this.sensorPos = sensorPos;
        this.startTime = startTime;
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
     * @return the searchId
     */
    public UUID getSearchId()
    {
        return searchId;
    }

    /**
     * @param searchId the searchId to set
     */
    public void setSearchId(UUID searchId)
    {
        this.searchId = searchId;
    }

    /**
     * @return the searchArea, or an empty list if none is set
     */
    public List<LatLonGeo> getSearchArea()
    {
        if (searchArea == null) {
            return new ArrayList<>();
        }
        return searchArea;
    }

    /**
     * @param searchArea the searchArea to set
     */
    public void setSearchArea(List<LatLonGeo> searchArea)
    {
        this.searchArea = searchArea;
    }

    /**
     * @return the sweepWidth
     */
    public Double getSweepWidth()
    {
        return sweepWidth;
    }

    /**
     * @param sweepWidth the sweepWidth to set
     */
    public void setSweepWidth(Double sweepWidth)
    {
        this.sweepWidth = sweepWidth;
    }

    /**
     * @return the duration
     */
    public Double getDuration()
    {
        return duration;
    }

    /**
     * @param duration the duration to set
     */
    public void setDuration(Double duration)
    {
        this.duration = duration;
    }

    /**
     * @return the sensorPos
     */
    public Double getSensorPos()
    {
        return sensorPos;
    }

    /**
     * @param sensorPos the sensorPos to set
     */
    public void setSensorPos(Double sensorPos)
    {
        this.sensorPos = sensorPos;
    }


    /**
     * Uses getSearchArea, so a null area prints as []. startTime is not included.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("SearchUpdate [lpiId=");
        builder.append(lpiId);
        builder.append(", searchId=");
        builder.append(searchId);
        builder.append(", searchArea=");
        builder.append(getSearchArea());
        builder.append(", sweepWidth=");
        builder.append(sweepWidth);
        builder.append(", duration=");
        builder.append(duration);
        builder.append(", sensorPos=");
        builder.append(sensorPos);
        builder.append("]");
        return builder.toString();
    }

    public long getStartTime()
    {
        return this.startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }


}
