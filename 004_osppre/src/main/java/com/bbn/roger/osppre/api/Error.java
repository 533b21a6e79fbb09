package com.bbn.roger.osppre.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Represents the return of an error when trying to receive a message
 * 
 *
 */
public class Error implements Serializable
{
    /**
     * Inside this package, a bare Error refers to this class, not java.lang.Error.
     */
    private static final long serialVersionUID = 1L;

    @JsonProperty
    public String msgType = "Error";
    @JsonProperty
    private String info;

    public Error(String info)
    {
        this.info = info;
    }

}
