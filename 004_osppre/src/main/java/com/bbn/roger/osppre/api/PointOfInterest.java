package com.bbn.roger.osppre.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.metsci.glimpse.util.geo.LatLonGeo;

import java.io.Serializable;

/**POJO class for a point of interest reported by an external system, e.g. a sighting or a hazard.
 * 
 */
public class PointOfInterest implements Serializable
{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    public String msgType = "PointOfInterest";
    @JsonProperty
    private String callsign;
    @JsonProperty
    private LatLonGeo position;
    /**
     * Human readable type, e.g. IED; ChatMessageCreator turns it into a CoT type.
     */
    @JsonProperty
    private String pointType;
    @JsonProperty
    private String detail;

    public String getCallsign()
    {
        return callsign;
    }

    public LatLonGeo getPosition()
    {
        return position;
    }

    public String getPointType()
    {
        return pointType;
    }

    public String getDetail()
    {
        return detail;
    }

    @Override
    public String toString()
    {
        return "PointOfInterest [callsign=" + callsign + ", position=" + position + ", pointType=" + pointType
                + ", detail=" + detail + "]";
    }
}
