/*
 * Carries the event manager section: one class name plus any number of other top-level keys.
 * Jackson collects those keys through the any-setter and the any-getter writes them back flat,
 * beside eventManagerClass. A missing eventManagerClass stays null and is omitted on output.
 * equals and hashCode cover both fields, so two sections that differ only in one extra key or its
 * value are unequal.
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
 * Selects the gateway's event manager by class name. All other keys are kept in
 * additionalProperties and passed to the event manager's configure method.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "eventManagerClass"
})
public class EventManagerConfiguration {

    @JsonProperty("eventManagerClass")
    private String eventManagerClass;
    // Keys with no matching property are kept here in arrival order and written back at top
    // level by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * 
     * @return The eventManagerClass
     */
    @JsonProperty("eventManagerClass")
    public String getEventManagerClass() {
        return eventManagerClass;
    }

    /**
     * 
     * @param eventManagerClass The eventManagerClass
     */
    @JsonProperty("eventManagerClass")
    public void setEventManagerClass(String eventManagerClass) {
        this.eventManagerClass = eventManagerClass;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy. Whatever a caller puts here is both handed on and
        // written out.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated key replaces the earlier value but keeps its first position in the
        // LinkedHashMap. A direct call with the name eventManagerClass would also be stored here,
        // and it would then be written beside the named property.
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(EventManagerConfiguration.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("eventManagerClass");
        sb.append('=');
        sb.append(((this.eventManagerClass == null)?"<null>":this.eventManagerClass));
        sb.append(',');
        sb.append("additionalProperties");
        sb.append('=');
        sb.append(((this.additionalProperties == null)?"<null>":this.additionalProperties));
        sb.append(',');
        // Every field appends a comma, so the last comma is swapped for ']' to close the bracket.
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
        // Starting from 1, with eventManagerClass null and no extras, the result is (1*31+0)*31+0
        // = 961.
        result = ((result* 31)+((this.eventManagerClass == null)? 0 :this.eventManagerClass.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof rejects null. The string and map comparisons below are null-safe because ==
        // handles the both-null case first.
        if ((other instanceof EventManagerConfiguration) == false) {
            return false;
        }
        EventManagerConfiguration rhs = ((EventManagerConfiguration) other);
        return (((this.eventManagerClass == rhs.eventManagerClass)||((this.eventManagerClass!= null)&&this.eventManagerClass.equals(rhs.eventManagerClass)))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))));
    }

}
