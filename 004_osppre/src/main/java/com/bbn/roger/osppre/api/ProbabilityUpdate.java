/*
 * Message pairing an lpiId with a cumulative probability under msgType "ProbabilityUpdate". Both
 * fields are private and reach JSON only through their @JsonProperty annotations, since the class
 * has no getters; the boxed Double allows a null probability.
 */
package com.bbn.roger.osppre.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.UUID;

/**Provides a lpiID and cumulative probability
 *
 */
public class ProbabilityUpdate implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    @JsonProperty
    public String msgType = "ProbabilityUpdate";
    @JsonProperty
    private UUID lpiId;
    @JsonProperty
    private Double cumulativeProbability;
    
    /**
     * @param lpiId
     * @param cumulativeProbability
     */
    public ProbabilityUpdate(UUID lpiId, Double cumulativeProbability)
    {
        super();
        this.lpiId = lpiId;
        this.cumulativeProbability = cumulativeProbability;
    }

}
