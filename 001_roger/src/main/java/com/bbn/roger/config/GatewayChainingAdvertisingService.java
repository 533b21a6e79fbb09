/*
 * Describes one advertised service as a type, a name and three string lists, bound to JSON by
 * Jackson, with unmatched keys kept in additionalProperties. The lists start empty, so absent keys
 * yield empty lists, and the getters return the stored lists themselves. The setters store
 * whatever reference they are given, including null, which NON_NULL then drops from output. equals
 * and hashCode both walk the same six fields in the same order.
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
 * A service that this gateway advertises to the gateways it is chained with. Requests match it on
 * service type and name, and on membership of their protocol, format and version in the lists.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "serviceType",
    "serviceName",
    "protocols",
    "formats",
    "versions"
})
public class GatewayChainingAdvertisingService {

    // Type and name have no default. A missing key leaves them null, and they are then left out on
    // output.
    @JsonProperty("serviceType")
    private String serviceType;
    @JsonProperty("serviceName")
    private String serviceName;
    // The list fields compare with List.equals, which is order-sensitive. Protocols ["a","b"] and
    // ["b","a"] are unequal even though they hold the same members, and a duplicated entry also
    // makes lists differ.
    @JsonProperty("protocols")
    private List<String> protocols = new ArrayList<String>();
    @JsonProperty("formats")
    private List<String> formats = new ArrayList<String>();
    // versions holds strings, so "1.0" and "1" are different entries, both here and in equals.
    @JsonProperty("versions")
    private List<String> versions = new ArrayList<String>();
    // Keys with no matching property are kept here in arrival order and written back at top
    // level by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * 
     * @return The serviceType
     */
    @JsonProperty("serviceType")
    public String getServiceType() {
        return serviceType;
    }

    /**
     * 
     * @param serviceType The serviceType
     */
    @JsonProperty("serviceType")
    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * 
     * @return The serviceName
     */
    @JsonProperty("serviceName")
    public String getServiceName() {
        return serviceName;
    }

    /**
     * 
     * @param serviceName The serviceName
     */
    @JsonProperty("serviceName")
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * 
     * @return The protocols
     */
    @JsonProperty("protocols")
    public List<String> getProtocols() {
        return protocols;
    }

    /**
     * 
     * @param protocols The protocols
     */
    @JsonProperty("protocols")
    public void setProtocols(List<String> protocols) {
        // Stores the caller's list itself, so later changes to that list show up here. null is
        // accepted and makes getProtocols return null.
        this.protocols = protocols;
    }

    /**
     * 
     * @return The formats
     */
    @JsonProperty("formats")
    public List<String> getFormats() {
        return formats;
    }

    /**
     * 
     * @param formats The formats
     */
    @JsonProperty("formats")
    public void setFormats(List<String> formats) {
        this.formats = formats;
    }

    /**
     * 
     * @return The versions
     */
    @JsonProperty("versions")
    public List<String> getVersions() {
        return versions;
    }

    /**
     * 
     * @param versions The versions
     */
    @JsonProperty("versions")
    public void setVersions(List<String> versions) {
        this.versions = versions;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map. Entries that callers add are written at top level, after the five
        // named properties.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated name overwrites the value in place, and the position where the key first
        // appeared is kept.
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Uses the identity hash, not hashCode, so equal objects still print different prefixes.
        sb.append(GatewayChainingAdvertisingService.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("serviceType");
        sb.append('=');
        sb.append(((this.serviceType == null)?"<null>":this.serviceType));
        sb.append(',');
        sb.append("serviceName");
        sb.append('=');
        sb.append(((this.serviceName == null)?"<null>":this.serviceName));
        sb.append(',');
        sb.append("protocols");
        sb.append('=');
        sb.append(((this.protocols == null)?"<null>":this.protocols));
        sb.append(',');
        sb.append("formats");
        sb.append('=');
        sb.append(((this.formats == null)?"<null>":this.formats));
        sb.append(',');
        sb.append("versions");
        sb.append('=');
        sb.append(((this.versions == null)?"<null>":this.versions));
        sb.append(',');
        sb.append("additionalProperties");
        sb.append('=');
        sb.append(((this.additionalProperties == null)?"<null>":this.additionalProperties));
        sb.append(',');
        // The trailing comma from the last field is replaced, so a fresh object ends with
        // ...,versions=[],additionalProperties={}].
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
        // A null field contributes 0. For a fresh object the three empty lists each hash to 1 and
        // the map to 0. The running value goes 1, 31, 961, 29792, 923553, 28630144 and ends at
        // 887534464.
        result = ((result* 31)+((this.serviceType == null)? 0 :this.serviceType.hashCode()));
        result = ((result* 31)+((this.serviceName == null)? 0 :this.serviceName.hashCode()));
        result = ((result* 31)+((this.protocols == null)? 0 :this.protocols.hashCode()));
        result = ((result* 31)+((this.formats == null)? 0 :this.formats.hashCode()));
        result = ((result* 31)+((this.versions == null)? 0 :this.versions.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof makes null unequal and lets subclasses match. Each field counts as equal when
        // both sides are null or when equals holds, and evaluation stops at the first mismatch.
        if ((other instanceof GatewayChainingAdvertisingService) == false) {
            return false;
        }
        GatewayChainingAdvertisingService rhs = ((GatewayChainingAdvertisingService) other);
        return (((((((this.serviceType == rhs.serviceType)||((this.serviceType!= null)&&this.serviceType.equals(rhs.serviceType)))&&((this.serviceName == rhs.serviceName)||((this.serviceName!= null)&&this.serviceName.equals(rhs.serviceName))))&&((this.protocols == rhs.protocols)||((this.protocols!= null)&&this.protocols.equals(rhs.protocols))))&&((this.formats == rhs.formats)||((this.formats!= null)&&this.formats.equals(rhs.formats))))&&((this.versions == rhs.versions)||((this.versions!= null)&&this.versions.equals(rhs.versions))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))));
    }

}
