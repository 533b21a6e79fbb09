package com.bbn.roger.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Free-form parameters of a Network entry for one of its plug-ins. The object has no fixed keys:
 * every key is kept in additionalProperties, which is the map handed to that plug-in. Objects of
 * different subclasses are never equal.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class FreeFormParameters {

    // Keys with no matching property are kept here in arrival order and written back at top
    // level by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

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
        return getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(this))
            + "[additionalProperties=" + this.additionalProperties + ']';
    }

    @Override
    public int hashCode() {
        return 31 + this.additionalProperties.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return this.additionalProperties.equals(((FreeFormParameters) other).additionalProperties);
    }

}
