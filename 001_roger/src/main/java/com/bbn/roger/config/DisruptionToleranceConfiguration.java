/*
 * Binds the disruption tolerance section to JSON as a single list of Network entries, and carries
 * any other keys through additionalProperties so they survive a load and save. The list starts
 * empty, so a missing "networks" key gives an empty list. An explicit JSON null replaces that
 * default and is then left out on output because of NON_NULL. equals and hashCode use the same two
 * fields, so equal objects also hash alike.
 */
package com.bbn.roger.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Disruption tolerance settings: one Network entry per monitored network.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "networks"
})
public class DisruptionToleranceConfiguration {

    // Starts as an empty ArrayList. The getter hands out this same list, so a caller that adds a
    // Network to it changes what gets serialized.
    @JsonProperty("networks")
    private List<Network> networks = new ArrayList<Network>();
    // Keys with no matching property are kept here in arrival order and written back at top
    // level by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * 
     * @return The networks
     */
    @JsonProperty("networks")
    public List<Network> getNetworks() {
        return networks;
    }

    /**
     * 
     * @param networks The networks
     */
    @JsonProperty("networks")
    public void setNetworks(List<Network> networks) {
        this.networks = networks;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The identity hash makes two equal objects print different prefixes. The comma after the
        // last field is then overwritten by ']', giving for example
        // ...[networks=[],additionalProperties={}].
        sb.append(DisruptionToleranceConfiguration.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("networks");
        sb.append('=');
        sb.append(((this.networks == null)?"<null>":this.networks));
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
        int result = 1;
        // A null field adds 0. For a fresh object the empty list hashes to 1 and the empty map to
        // 0, so the result is (1*31+1)*31+0 = 992.
        result = ((result* 31)+((this.networks == null)? 0 :this.networks.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof also rejects null and lets a subclass instance compare equal. Below, each
        // field matches when both sides are null or when equals holds.
        if ((other instanceof DisruptionToleranceConfiguration) == false) {
            return false;
        }
        DisruptionToleranceConfiguration rhs = ((DisruptionToleranceConfiguration) other);
        return (((this.networks == rhs.networks)||((this.networks!= null)&&this.networks.equals(rhs.networks)))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))));
    }

}
