package com.bbn.roger.osppre.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.UUID;

/**POJO class asking for the probability distributions of a lost person instance, one per hour
 * from the start time to the end time (ms since the epoch).
 * 
 */
public class ProbabilityDistributionRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    public String msgType = "getProbabilityDistribution";
    @JsonProperty
    private UUID lpiId;
    @JsonProperty
    private long startTime;
    @JsonProperty
    private long endTime;

    public UUID getLpiId()
    {
        return lpiId;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }
}
