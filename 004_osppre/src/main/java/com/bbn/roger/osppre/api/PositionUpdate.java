package com.bbn.roger.osppre.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.io.Serializable;
import java.util.UUID;

/**POJO class for backchannel position update messages
 * 
 */
public class PositionUpdate implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * This fixed tag names the message kind when serialized.
     */
    @JsonProperty
    public String msgType = "PositionUpdate";

    @JsonProperty
    private String callsign;

    @JsonProperty
    private LatLonGeo position;

    /**
     * A primitive long, so an unset time reads as 0, not null.
     */
    @JsonProperty
    private long time;

    @JsonProperty
    private UUID searchId;

    /**
     * @return the callsign
     */
    public String getCallsign()
    {
        return callsign;
    }

    /**
     * @param callsign the callsign to set
     */
    public void setCallsign(String callsign)
    {
        this.callsign = callsign;
    }

    /**
     * @return the position
     */
    public LatLonGeo getPosition()
    {
        return position;
    }

    /**
     * @param position the position to set
     */
    public void setPosition(LatLonGeo position)
    {
        this.position = position;
    }

    /**
     * @return the time
     */
    public long getTime()
    {
        return time;
    }

    /**
     * @param time the time to set
     */
    public void setTime(long time)
    {
        this.time = time;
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
     * searchId is left out when it is null, but callsign and position print even when null.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("PositionUpdate [callsign=");
        builder.append(callsign);
        builder.append(", position=");
        builder.append(position);
        builder.append(", time=");
        builder.append(time);
        if (searchId != null)
        {
            builder.append(", searchId=");
            builder.append(searchId);
        }
        builder.append("]");
        return builder.toString();
    }

}
