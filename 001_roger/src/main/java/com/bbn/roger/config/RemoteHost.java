/*
 * Jackson binds one JSON object to a description of a remote plug-in host: four string properties
 * are written in a fixed order, with null ones left out, and any other key is kept in
 * additionalProperties and written back flat beside them. Reading and writing therefore round-trip
 * keys this class does not know. equals and hashCode both cover the same five fields, extras
 * included, so they agree with each other, and toString prints all five.
 */
package com.bbn.roger.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A host that runs out-of-host plug-ins, reached over HTTP at remoteHostAddress:remotePort.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "hostID",
    "remoteHostAddress",
    "remotePort",
    "language"
})
public class RemoteHost {

    // Each property is named both here and on its getter and setter, so Jackson binds the same
    // JSON key through either.
    @JsonProperty("hostID")
    private String hostID;
    @JsonProperty("remoteHostAddress")
    private String remoteHostAddress;
    // Kept as a string; GatewayImpl parses it with Integer.parseInt.
    @JsonProperty("remotePort")
    private String remotePort;
    @JsonProperty("language")
    private String language;
    // Keys with no matching property are kept here in arrival order and written back at top
    // level by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * 
     * @return The hostID
     */
    @JsonProperty("hostID")
    public String getHostID() {
        return hostID;
    }

    /**
     * 
     * @param hostID The hostID
     */
    @JsonProperty("hostID")
    public void setHostID(String hostID) {
        this.hostID = hostID;
    }

    /**
     * 
     * @return The remoteHostAddress
     */
    @JsonProperty("remoteHostAddress")
    public String getRemoteHostAddress() {
        return remoteHostAddress;
    }

    /**
     * 
     * @param remoteHostAddress The remoteHostAddress
     */
    @JsonProperty("remoteHostAddress")
    public void setRemoteHostAddress(String remoteHostAddress) {
        this.remoteHostAddress = remoteHostAddress;
    }

    /**
     * 
     * @return The remotePort
     */
    @JsonProperty("remotePort")
    public String getRemotePort() {
        return remotePort;
    }

    /**
     * 
     * @param remotePort The remotePort
     */
    @JsonProperty("remotePort")
    public void setRemotePort(String remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * 
     * @return The language
     */
    @JsonProperty("language")
    public String getLanguage() {
        return language;
    }

    /**
     * 
     * @param language The language
     */
    @JsonProperty("language")
    public void setLanguage(String language) {
        this.language = language;
    }

    // Returns the live map rather than a copy, so entries a caller adds here are serialized and
    // take part in equals and hashCode.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once per key that matches none of the four properties; a repeated key
    // overwrites the earlier value but keeps its first position in the map.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The prefix uses the identity hash in hex, so two hosts that are equal still print
        // differently.
        sb.append(RemoteHost.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("hostID");
        sb.append('=');
        // A null field prints as "<null>" rather than being left out.
        sb.append(((this.hostID == null)?"<null>":this.hostID));
        sb.append(',');
        sb.append("remoteHostAddress");
        sb.append('=');
        sb.append(((this.remoteHostAddress == null)?"<null>":this.remoteHostAddress));
        sb.append(',');
        sb.append("remotePort");
        sb.append('=');
        sb.append(((this.remotePort == null)?"<null>":this.remotePort));
        sb.append(',');
        sb.append("language");
        sb.append('=');
        sb.append(((this.language == null)?"<null>":this.language));
        sb.append(',');
        sb.append("additionalProperties");
        sb.append('=');
        sb.append(((this.additionalProperties == null)?"<null>":this.additionalProperties));
        sb.append(',');
        if (sb.charAt((sb.length()- 1)) == ',') {
            sb.setCharAt((sb.length()- 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds the five fields in a fixed order with multiplier 31, counting null as 0; with all
        // four strings null and an empty map the result is 31^5 = 28629151.
        int result = 1;
        result = ((result* 31)+((this.hostID == null)? 0 :this.hostID.hashCode()));
        result = ((result* 31)+((this.remoteHostAddress == null)? 0 :this.remoteHostAddress.hashCode()));
        result = ((result* 31)+((this.remotePort == null)? 0 :this.remotePort.hashCode()));
        result = ((result* 31)+((this.language == null)? 0 :this.language.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Also rejects null, since instanceof is false for it; subclasses pass this check.
        if ((other instanceof RemoteHost) == false) {
            return false;
        }
        RemoteHost rhs = ((RemoteHost) other);
        // Two fields match when both are null or equals holds; the extras are compared as maps, so
        // the same entries in a different order still count as equal.
        return ((((((this.hostID == rhs.hostID)||((this.hostID!= null)&&this.hostID.equals(rhs.hostID)))&&((this.remoteHostAddress == rhs.remoteHostAddress)||((this.remoteHostAddress!= null)&&this.remoteHostAddress.equals(rhs.remoteHostAddress))))&&((this.remotePort == rhs.remotePort)||((this.remotePort!= null)&&this.remotePort.equals(rhs.remotePort))))&&((this.language == rhs.language)||((this.language!= null)&&this.language.equals(rhs.language))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))));
    }

}
