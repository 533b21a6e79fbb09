/*
 * Holds the Jackson-bound settings for one remote gateway: its name, address, port, broadcast
 * period, security switch and nested client security settings. Null fields are left out when
 * written, and the properties are written in a fixed order. Any key with no matching property is
 * kept on read and written back on output. equals, hashCode and toString all cover the same seven
 * fields, including the extra-key map, so two instances are equal only when every setting and
 * every unknown key matches.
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
 * A gateway that this gateway connects to for gateway chaining.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "gatewayName",
    "address",
    "port",
    "broadcastPeriod",
    "clientSecurityDisable",
    "clientSecurityConfiguration"
})
public class RemoteGateway {

    @JsonProperty("gatewayName")
    private String gatewayName;
    @JsonProperty("address")
    private String address;
    // Boxed so that an absent "port" key reads as null and is then left out again on write, rather
    // than becoming 0.
    @JsonProperty("port")
    private Integer port;
    // Milliseconds between service discovery messages; null selects the client's default.
    @JsonProperty("broadcastPeriod")
    private Integer broadcastPeriod;
    // Unboxed by GatewayChainingClient, so it must be set for each remote gateway.
    @JsonProperty("clientSecurityDisable")
    private Boolean clientSecurityDisable;
    // Nested object; its own equals and hashCode decide equality and hashing of this field below.
    @JsonProperty("clientSecurityConfiguration")
    private ClientSecurityConfiguration clientSecurityConfiguration;
    // Keys with no matching property are kept here in arrival order and written back at top
    // level by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * 
     * @return The gatewayName
     */
    @JsonProperty("gatewayName")
    public String getGatewayName() {
        return gatewayName;
    }

    /**
     * 
     * @param gatewayName The gatewayName
     */
    @JsonProperty("gatewayName")
    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    /**
     * 
     * @return The address
     */
    @JsonProperty("address")
    public String getAddress() {
        return address;
    }

    /**
     * 
     * @param address The address
     */
    @JsonProperty("address")
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * 
     * @return The port
     */
    @JsonProperty("port")
    public Integer getPort() {
        return port;
    }

    /**
     * 
     * @param port The port
     */
    @JsonProperty("port")
    public void setPort(Integer port) {
        // No range check is done here, so null, zero, negative or values above 65535 are stored as
        // given.
        this.port = port;
    }

    /**
     * 
     * @return The broadcastPeriod
     */
    @JsonProperty("broadcastPeriod")
    public Integer getBroadcastPeriod() {
        return broadcastPeriod;
    }

    /**
     * 
     * @param broadcastPeriod The broadcastPeriod
     */
    @JsonProperty("broadcastPeriod")
    public void setBroadcastPeriod(Integer broadcastPeriod) {
        // Stored as given with no check; null is kept rather than replaced by a default value.
        this.broadcastPeriod = broadcastPeriod;
    }

    /**
     * 
     * @return The clientSecurityDisable
     */
    @JsonProperty("clientSecurityDisable")
    public Boolean getClientSecurityDisable() {
        return clientSecurityDisable;
    }

    /**
     * 
     * @param clientSecurityDisable The clientSecurityDisable
     */
    @JsonProperty("clientSecurityDisable")
    public void setClientSecurityDisable(Boolean clientSecurityDisable) {
        this.clientSecurityDisable = clientSecurityDisable;
    }

    /**
     * 
     * @return The clientSecurityConfiguration
     */
    @JsonProperty("clientSecurityConfiguration")
    public ClientSecurityConfiguration getClientSecurityConfiguration() {
        return clientSecurityConfiguration;
    }

    /**
     * 
     * @param clientSecurityConfiguration The clientSecurityConfiguration
     */
    @JsonProperty("clientSecurityConfiguration")
    public void setClientSecurityConfiguration(ClientSecurityConfiguration clientSecurityConfiguration) {
        this.clientSecurityConfiguration = clientSecurityConfiguration;
    }

    // Returns the live map rather than a copy, so changes made through it alter this object's
    // output, equality and hash.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this only for keys that match no declared property. A repeated key overwrites
    // the earlier value but keeps the key's first position in the map.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The prefix uses the identity hash, so two equal instances still print different text
        // before the '['.
        sb.append(RemoteGateway.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("gatewayName");
        sb.append('=');
        sb.append(((this.gatewayName == null)?"<null>":this.gatewayName));
        sb.append(',');
        sb.append("address");
        sb.append('=');
        sb.append(((this.address == null)?"<null>":this.address));
        sb.append(',');
        sb.append("port");
        sb.append('=');
        sb.append(((this.port == null)?"<null>":this.port));
        sb.append(',');
        sb.append("broadcastPeriod");
        sb.append('=');
        sb.append(((this.broadcastPeriod == null)?"<null>":this.broadcastPeriod));
        sb.append(',');
        sb.append("clientSecurityDisable");
        sb.append('=');
        sb.append(((this.clientSecurityDisable == null)?"<null>":this.clientSecurityDisable));
        sb.append(',');
        sb.append("clientSecurityConfiguration");
        sb.append('=');
        sb.append(((this.clientSecurityConfiguration == null)?"<null>":this.clientSecurityConfiguration));
        sb.append(',');
        sb.append("additionalProperties");
        sb.append('=');
        sb.append(((this.additionalProperties == null)?"<null>":this.additionalProperties));
        sb.append(',');
        // The comma written after the last field becomes the closing bracket, giving for example
        // "...[gatewayName=a,address=<null>,...,additionalProperties={}]".
        if (sb.charAt((sb.length()- 1)) == ',') {
            sb.setCharAt((sb.length()- 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds each field with a multiplier of 31, with null counting as 0. For a fresh instance
        // every field is null and the empty map hashes to 0, so the result is 31^7, which wraps in
        // int arithmetic to 1742810335.
        int result = 1;
        result = ((result* 31)+((this.gatewayName == null)? 0 :this.gatewayName.hashCode()));
        result = ((result* 31)+((this.address == null)? 0 :this.address.hashCode()));
        result = ((result* 31)+((this.port == null)? 0 :this.port.hashCode()));
        result = ((result* 31)+((this.broadcastPeriod == null)? 0 :this.broadcastPeriod.hashCode()));
        result = ((result* 31)+((this.clientSecurityDisable == null)? 0 :this.clientSecurityDisable.hashCode()));
        result = ((result* 31)+((this.clientSecurityConfiguration == null)? 0 :this.clientSecurityConfiguration.hashCode()));
        // The extra-key map hashes as the sum of its entries' hashes, so key order does not change
        // the result, matching the order-blind map comparison in equals.
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Identity shortcut, which skips the field-by-field comparison.
        if (other == this) {
            return true;
        }
        // Also rejects null, since instanceof is false for null.
        if ((other instanceof RemoteGateway) == false) {
            return false;
        }
        RemoteGateway rhs = ((RemoteGateway) other);
        // Each field matches when both refer to the same object or the left one is non-null and
        // equal, so null matches only null. The maps compare by their entries regardless of
        // insertion order, so instances differing only in an unknown key are unequal.
        return ((((((((this.gatewayName == rhs.gatewayName)||((this.gatewayName!= null)&&this.gatewayName.equals(rhs.gatewayName)))&&((this.address == rhs.address)||((this.address!= null)&&this.address.equals(rhs.address))))&&((this.port == rhs.port)||((this.port!= null)&&this.port.equals(rhs.port))))&&((this.broadcastPeriod == rhs.broadcastPeriod)||((this.broadcastPeriod!= null)&&this.broadcastPeriod.equals(rhs.broadcastPeriod))))&&((this.clientSecurityDisable == rhs.clientSecurityDisable)||((this.clientSecurityDisable!= null)&&this.clientSecurityDisable.equals(rhs.clientSecurityDisable))))&&((this.clientSecurityConfiguration == rhs.clientSecurityConfiguration)||((this.clientSecurityConfiguration!= null)&&this.clientSecurityConfiguration.equals(rhs.clientSecurityConfiguration))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))));
    }

}
