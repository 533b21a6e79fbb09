/*
 * Message returned to acknowledge another message, carrying the fixed msgType "Ack" and an info
 * string, with Jackson serializing both fields.
 */
package com.bbn.roger.osppre.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**Represents the return an acked message
 * 
 *
 */
public class Ack implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    @JsonProperty
    public String msgType = "Ack";
    @JsonProperty
    private String info;
    public Ack(String info)
    {
        
        this.info = info;
    }


}
