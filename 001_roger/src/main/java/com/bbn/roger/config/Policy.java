/*
 * Binds one entry of the policies list: the policy's location, its type name, an optional refresh
 * rate, an optional class for resource lookup and an optional query string. No named field has a
 * default, so any key missing from the JSON stays null and is omitted when written back. Unknown
 * keys go to additionalProperties. equals and hashCode compare all six fields, and a null always
 * differs from a value.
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
 * A policy entry. policyName is a file path, a URL, or (with classLoader set) a class path
 * resource looked up relative to the named class; policyType must be a PolicyType constant name.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "policyName",
    "policyType",
    "refreshRate",
    "classLoader",
    "policyQuery"
})
public class Policy {

    @JsonProperty("policyName")
    private String policyName;
    // Kept as a raw string rather than an enum, so Jackson accepts any string here without
    // checking it against PolicyType.
    @JsonProperty("policyType")
    private String policyType;
    // Null is read as 0.
    @JsonProperty("refreshRate")
    private Integer refreshRate;
    // A class name string, not a ClassLoader object. Jackson does no class lookup when binding it.
    @JsonProperty("classLoader")
    private String classLoader;
    // Only used for URL policies.
    @JsonProperty("policyQuery")
    private String policyQuery;
    // Keys with no matching property are kept here in arrival order and written back at top
    // level by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * 
     * @return The policyName
     */
    @JsonProperty("policyName")
    public String getPolicyName() {
        return policyName;
    }

    /**
     * 
     * @param policyName The policyName
     */
    @JsonProperty("policyName")
    public void setPolicyName(String policyName) {
        // Setters do no validation, so an empty string is stored and written like any other value.
        this.policyName = policyName;
    }

    /**
     * 
     * @return The policyType
     */
    @JsonProperty("policyType")
    public String getPolicyType() {
        return policyType;
    }

    /**
     * 
     * @param policyType The policyType
     */
    @JsonProperty("policyType")
    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    /**
     * 
     * @return The refreshRate
     */
    @JsonProperty("refreshRate")
    public Integer getRefreshRate() {
        // Returns the boxed value unchanged. Unboxing it straight to int throws
        // NullPointerException when it is null.
        return refreshRate;
    }

    /**
     * 
     * @param refreshRate The refreshRate
     */
    @JsonProperty("refreshRate")
    public void setRefreshRate(Integer refreshRate) {
        // Accepts null and negative values unchecked. null and 0 are read alike, but they differ
        // in equals, in hashCode and in output, where null is omitted and 0 is written.
        this.refreshRate = refreshRate;
    }

    /**
     * 
     * @return The classLoader
     */
    @JsonProperty("classLoader")
    public String getClassLoader() {
        return classLoader;
    }

    /**
     * 
     * @param classLoader The classLoader
     */
    @JsonProperty("classLoader")
    public void setClassLoader(String classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * 
     * @return The policyQuery
     */
    @JsonProperty("policyQuery")
    public String getPolicyQuery() {
        return policyQuery;
    }

    /**
     * 
     * @param policyQuery The policyQuery
     */
    @JsonProperty("policyQuery")
    public void setPolicyQuery(String policyQuery) {
        this.policyQuery = policyQuery;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so changes made through it are serialized.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated key replaces the value and keeps its first position.
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Begins with the identity hash, so two equal policies print differently. The final comma
        // is turned into ']' below.
        sb.append(Policy.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("policyName");
        sb.append('=');
        sb.append(((this.policyName == null)?"<null>":this.policyName));
        sb.append(',');
        sb.append("policyType");
        sb.append('=');
        sb.append(((this.policyType == null)?"<null>":this.policyType));
        sb.append(',');
        sb.append("refreshRate");
        sb.append('=');
        sb.append(((this.refreshRate == null)?"<null>":this.refreshRate));
        sb.append(',');
        sb.append("classLoader");
        sb.append('=');
        sb.append(((this.classLoader == null)?"<null>":this.classLoader));
        sb.append(',');
        sb.append("policyQuery");
        sb.append('=');
        sb.append(((this.policyQuery == null)?"<null>":this.policyQuery));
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
        // Start at 1, multiply by 31 and add 0 for each null. A policy with every field null and
        // no extras hashes to 31^6 = 887503681. Setting refreshRate to 5 adds 5*31^3 = 148955,
        // giving 887652636.
        result = ((result* 31)+((this.policyName == null)? 0 :this.policyName.hashCode()));
        result = ((result* 31)+((this.policyType == null)? 0 :this.policyType.hashCode()));
        result = ((result* 31)+((this.refreshRate == null)? 0 :this.refreshRate.hashCode()));
        result = ((result* 31)+((this.classLoader == null)? 0 :this.classLoader.hashCode()));
        result = ((result* 31)+((this.policyQuery == null)? 0 :this.policyQuery.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof rejects null and lets a subclass compare equal. A refreshRate of null never
        // equals one of 0, because Integer.equals is only reached when this side is non-null and
        // it returns false for a null argument.
        if ((other instanceof Policy) == false) {
            return false;
        }
        Policy rhs = ((Policy) other);
        return (((((((this.policyName == rhs.policyName)||((this.policyName!= null)&&this.policyName.equals(rhs.policyName)))&&((this.policyType == rhs.policyType)||((this.policyType!= null)&&this.policyType.equals(rhs.policyType))))&&((this.refreshRate == rhs.refreshRate)||((this.refreshRate!= null)&&this.refreshRate.equals(rhs.refreshRate))))&&((this.classLoader == rhs.classLoader)||((this.classLoader!= null)&&this.classLoader.equals(rhs.classLoader))))&&((this.policyQuery == rhs.policyQuery)||((this.policyQuery!= null)&&this.policyQuery.equals(rhs.policyQuery))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))));
    }

}
