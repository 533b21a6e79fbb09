/*
 * Message wrapping a two-dimensional float elevation array under msgType "ElevationGrid"; the
 * constructor keeps the caller's array reference, so later changes to that array show in the
 * message.
 */
package com.bbn.roger.osppre.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**A message containing the elevation given
 * 
 */
public class ElevationGrid implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    @JsonProperty
    public String msgType = "ElevationGrid";
    
    @JsonProperty
    private float[][] elevation;
    
    /**Constructor.
     * @param elevation
     */
    public ElevationGrid(float[][] elevation)
    {
        super();
        this.elevation = elevation;
    }

}
