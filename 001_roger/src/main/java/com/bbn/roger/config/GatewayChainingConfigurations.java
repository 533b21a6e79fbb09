/*
 * Holds one gateway-chaining block of the configuration as a Jackson data-binding bean: each
 * annotated JSON property maps to a typed field through its getter and setter, and any property
 * the class does not declare is caught by the any-setter into additionalProperties and written
 * back out by the any-getter, so unknown keys survive a read-then-write round trip. The toString,
 * hashCode and equals methods all cover the same ten fields, the extra-property map included, so
 * two instances read from JSON that differ only in an unrecognised key are not equal.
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
 * NON_NULL drops any field left null from the written JSON, so an unset port is omitted rather
 * than written as "port": null; the two lists start out empty rather than null, so they are still
 * written as [] when the input never named them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "gatewayName", "port", "numberOfServerThreads", "threadholdInMillisecondToRemoveStaleMessages",
        "periodInMillisecondToUpdateConnectionStatus", "serverSecurityDisable",
        "serverSecurityConfiguration", "gatewayChainingAdvertisingServices", "remoteGateways" })
public class GatewayChainingConfigurations {

    @JsonProperty("gatewayName")
    private String gatewayName;
    // Boxed Integer so that a missing "port" stays null and can be told apart from an explicit 0;
    // callers that unbox it must check for null first.
    @JsonProperty("port")
    private Integer port;
    @JsonProperty("numberOfServerThreads")
    private Integer numberOfServerThreads;
    // The JSON key is spelled "threadhold..." and must match input files exactly; if the
    // annotation were renamed, existing files would no longer set this field and the key would
    // instead land in additionalProperties through the any-setter.
    @JsonProperty("threadholdInMillisecondToRemoveStaleMessages")
    private Integer threadholdInMillisecondToRemoveStaleMessages;
    @JsonProperty("periodInMillisecondToUpdateConnectionStatus")
    private Integer periodInMillisecondToUpdateConnectionStatus;
    // Boxed Boolean with three states: null when the key is absent, which is distinct from an
    // explicit false, so unboxing it without a null check throws.
    @JsonProperty("serverSecurityDisable")
    private Boolean serverSecurityDisable;
    @JsonProperty("serverSecurityConfiguration")
    private ServerSecurityConfiguration serverSecurityConfiguration;
    // Starts as an empty list so the getter returns [] when the JSON omits the key; an explicit
    // null in the JSON goes through the setter and replaces it with null.
    @JsonProperty("gatewayChainingAdvertisingServices")
    private List<GatewayChainingAdvertisingService> gatewayChainingAdvertisingServices = new ArrayList<GatewayChainingAdvertisingService>();
    // Same default as the advertising-service list: empty when the key is absent, null only if the
    // input sets it to null.
    @JsonProperty("remoteGateways")
    private List<RemoteGateway> remoteGateways = new ArrayList<RemoteGateway>();
    // Ignored as a named property so it is not written as a nested "additionalProperties" object;
    // the any-getter flattens its entries into top-level keys instead. LinkedHashMap keeps the
    // extra keys in the order they were read.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     *
     * @return
     * The gatewayName
     */
    @JsonProperty("gatewayName")
    public String getGatewayName() {
        return gatewayName;
    }

    /**
     *
     * @param gatewayName
     * The gatewayName
     */
    @JsonProperty("gatewayName")
    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    /**
     *
     * @return
     * The port
     */
    @JsonProperty("port")
    public Integer getPort() {
        return port;
    }

    /**
     *
     * @param port
     * The port
     */
    @JsonProperty("port")
    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     *
     * @return
     * The numberOfServerThreads
     */
    @JsonProperty("numberOfServerThreads")
    public Integer getNumberOfServerThreads() {
        return numberOfServerThreads;
    }

    /**
     *
     * @param numberOfServerThreads
     * The numberOfServerThreads
     */
    @JsonProperty("numberOfServerThreads")
    public void setNumberOfServerThreads(Integer numberOfServerThreads) {
        this.numberOfServerThreads = numberOfServerThreads;
    }

    /**
     *
     * @return
     * The threadholdInMillisecondToRemoveStaleMessages
     */
    @JsonProperty("threadholdInMillisecondToRemoveStaleMessages")
    public Integer getThreadholdInMillisecondToRemoveStaleMessages() {
        return threadholdInMillisecondToRemoveStaleMessages;
    }

    /**
     *
     * @param threadholdInMillisecondToRemoveStaleMessages
     * The threadholdInMillisecondToRemoveStaleMessages
     */
    @JsonProperty("threadholdInMillisecondToRemoveStaleMessages")
    public void setThreadholdInMillisecondToRemoveStaleMessages(Integer threadholdInMillisecondToRemoveStaleMessages) {
        this.threadholdInMillisecondToRemoveStaleMessages = threadholdInMillisecondToRemoveStaleMessages;
    }

    /**
     *
     * @return
     * The periodInMillisecondToUpdateConnectionStatus
     */
    @JsonProperty("periodInMillisecondToUpdateConnectionStatus")
    public Integer getPeriodInMillisecondToUpdateConnectionStatus() {
        return periodInMillisecondToUpdateConnectionStatus;
    }

    /**
     *
     * @param periodInMillisecondToUpdateConnectionStatus
     * The periodInMillisecondToUpdateConnectionStatus
     */
    @JsonProperty("periodInMillisecondToUpdateConnectionStatus")
    public void setPeriodInMillisecondToUpdateConnectionStatus(Integer periodInMillisecondToUpdateConnectionStatus) {
        this.periodInMillisecondToUpdateConnectionStatus = periodInMillisecondToUpdateConnectionStatus;
    }

    /**
     * 
     * @return
     * serverSecurityDisable
     */
    @JsonProperty("serverSecurityDisable")
    public Boolean getServerSecurityDisable() {
        return serverSecurityDisable;
    }

    /**
     * 
     * @param serverSecurityDisable
     * The serverSecurityDisable
     */
    @JsonProperty("serverSecurityDisable")
    public void setServerSecurityDisable(Boolean serverSecurityDisable) {
        this.serverSecurityDisable = serverSecurityDisable;
    }

    /**
     * 
     * @return
     * The serverSecurityConfiguration
     */
    @JsonProperty("serverSecurityConfiguration")
    public ServerSecurityConfiguration getServerSecurityConfiguration() {
        return serverSecurityConfiguration;
    }

    /**
     * 
     * @param serverSecurityConfiguration
     * The serverSecurityConfiguration
     */
    @JsonProperty("serverSecurityConfiguration")
    public void setServerSecurityConfiguration(ServerSecurityConfiguration serverSecurityConfiguration) {
        this.serverSecurityConfiguration = serverSecurityConfiguration;
    }

    /**
     *
     * @return
     * The gatewayChainingAdvertisingServices
     */
    @JsonProperty("gatewayChainingAdvertisingServices")
    public List<GatewayChainingAdvertisingService> getGatewayChainingAdvertisingServices() {
        return gatewayChainingAdvertisingServices;
    }

    /**
     *
     * @param gatewayChainingAdvertisingServices
     * The gatewayChainingAdvertisingServices
     */
    @JsonProperty("gatewayChainingAdvertisingServices")
    public void setGatewayChainingAdvertisingServices(
            List<GatewayChainingAdvertisingService> gatewayChainingAdvertisingServices) {
        // Stores the caller's list reference as given, so later changes the caller makes to that
        // list show through this object and its equals and hashCode.
        this.gatewayChainingAdvertisingServices = gatewayChainingAdvertisingServices;
    }

    /**
     *
     * @return
     * The remoteGateways
     */
    @JsonProperty("remoteGateways")
    public List<RemoteGateway> getRemoteGateways() {
        return remoteGateways;
    }

    /**
     *
     * @param remoteGateways
     * The remoteGateways
     */
    @JsonProperty("remoteGateways")
    public void setRemoteGateways(List<RemoteGateway> remoteGateways) {
        this.remoteGateways = remoteGateways;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map rather than a view, so entries a caller adds here are serialized
        // and take part in equals and hashCode.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Called by Jackson once for each undeclared JSON key; a repeated name replaces the
        // earlier value, so only the last one is kept.
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The prefix uses the identity hash, so two instances that are equal under equals still
        // print different prefixes.
        sb.append(GatewayChainingConfigurations.class.getName()).append('@')
                .append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("gatewayName");
        sb.append('=');
        // Every field is printed as name=value followed by a comma, with a null value shown as
        // <null>, for example gatewayName=<null>,
        sb.append(((this.gatewayName == null) ? "<null>" : this.gatewayName));
        sb.append(',');
        sb.append("port");
        sb.append('=');
        sb.append(((this.port == null) ? "<null>" : this.port));
        sb.append(',');
        sb.append("numberOfServerThreads");
        sb.append('=');
        sb.append(((this.numberOfServerThreads == null) ? "<null>" : this.numberOfServerThreads));
        sb.append(',');
        sb.append("threadholdInMillisecondToRemoveStaleMessages");
        sb.append('=');
        sb.append(((this.threadholdInMillisecondToRemoveStaleMessages == null) ? "<null>"
                : this.threadholdInMillisecondToRemoveStaleMessages));
        sb.append(',');
        sb.append("periodInMillisecondToUpdateConnectionStatus");
        sb.append('=');
        sb.append(((this.periodInMillisecondToUpdateConnectionStatus == null) ? "<null>"
                : this.periodInMillisecondToUpdateConnectionStatus));
        sb.append(',');
        sb.append("serverSecurityDisable");
        sb.append('=');
        sb.append(((this.serverSecurityDisable == null) ? "<null>" : this.serverSecurityDisable));
        sb.append(',');
        sb.append("serverSecurityConfiguration");
        sb.append('=');
        sb.append(((this.serverSecurityConfiguration == null) ? "<null>" : this.serverSecurityConfiguration));
        sb.append(',');
        sb.append("gatewayChainingAdvertisingServices");
        sb.append('=');
        sb.append(((this.gatewayChainingAdvertisingServices == null) ? "<null>" : this.gatewayChainingAdvertisingServices));
        sb.append(',');
        sb.append("remoteGateways");
        sb.append('=');
        sb.append(((this.remoteGateways == null) ? "<null>" : this.remoteGateways));
        sb.append(',');
        sb.append("additionalProperties");
        sb.append('=');
        sb.append(((this.additionalProperties == null) ? "<null>" : this.additionalProperties));
        sb.append(',');
        // The last append above leaves a trailing comma, which is overwritten with the closing
        // bracket, so ...additionalProperties={}, becomes ...additionalProperties={}].
        if (sb.charAt((sb.length() - 1)) == ',') {
            sb.setCharAt((sb.length() - 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds each field in with the usual multiply-by-31-and-add step, starting from 1 and
        // counting a null field as 0; for example, a threshold of 5 gives 1*31+5 = 36 after the
        // first step. The int arithmetic wraps on overflow without error.
        int result = 1;
        result = ((result * 31)
                + ((this.threadholdInMillisecondToRemoveStaleMessages == null) ? 0 : this.threadholdInMillisecondToRemoveStaleMessages.hashCode()));
        result = ((result * 31)
                + ((this.serverSecurityDisable == null) ? 0 : this.serverSecurityDisable.hashCode()));
        result = ((result * 31)
                + ((this.gatewayChainingAdvertisingServices == null) ? 0 : this.gatewayChainingAdvertisingServices.hashCode()));
        result = ((result * 31)
                + ((this.numberOfServerThreads == null) ? 0 : this.numberOfServerThreads.hashCode()));
        result = ((result * 31)
                + ((this.periodInMillisecondToUpdateConnectionStatus == null) ? 0 : this.periodInMillisecondToUpdateConnectionStatus.hashCode()));
        result = ((result * 31) + ((this.gatewayName == null) ? 0 : this.gatewayName.hashCode()));
        result = ((result * 31) + ((this.port == null) ? 0 : this.port.hashCode()));
        result = ((result * 31) + ((this.remoteGateways == null) ? 0 : this.remoteGateways.hashCode()));
        // The extra-property map is hashed together with the declared fields, matching equals, so
        // adding an unknown key changes the hash.
        result = ((result * 31) + ((this.additionalProperties == null) ? 0 : this.additionalProperties.hashCode()));
        result = ((result * 31) + ((this.serverSecurityConfiguration == null) ? 0 : this.serverSecurityConfiguration.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Same reference is equal at once, which skips the field-by-field comparison below.
        if (other == this) {
            return true;
        }
        // The instanceof test is false for null, so equals(null) returns false without a cast;
        // instances of subclasses pass this test.
        if ((other instanceof GatewayChainingConfigurations) == false) {
            return false;
        }
        GatewayChainingConfigurations rhs = ((GatewayChainingConfigurations) other);
        // Each field counts as equal if both sides hold the same reference, which covers both
        // being null, or if this side is non-null and its equals agrees; the lists and map are
        // compared by their own equals, so the two lists must hold equal elements in the same
        // order.
        return (((((((((((this.threadholdInMillisecondToRemoveStaleMessages == rhs.threadholdInMillisecondToRemoveStaleMessages)
                || ((this.threadholdInMillisecondToRemoveStaleMessages != null)
                && this.threadholdInMillisecondToRemoveStaleMessages.equals(rhs.threadholdInMillisecondToRemoveStaleMessages)))
                && ((this.serverSecurityDisable == rhs.serverSecurityDisable)
                || ((this.serverSecurityDisable != null)
                && this.serverSecurityDisable.equals(rhs.serverSecurityDisable))))
                && ((this.gatewayChainingAdvertisingServices == rhs.gatewayChainingAdvertisingServices)
                || ((this.gatewayChainingAdvertisingServices != null)
                && this.gatewayChainingAdvertisingServices.equals(rhs.gatewayChainingAdvertisingServices))))
                && ((this.numberOfServerThreads == rhs.numberOfServerThreads)
                || ((this.numberOfServerThreads != null)
                && this.numberOfServerThreads.equals(rhs.numberOfServerThreads))))
                && ((this.periodInMillisecondToUpdateConnectionStatus == rhs.periodInMillisecondToUpdateConnectionStatus)
                || ((this.periodInMillisecondToUpdateConnectionStatus != null)
                && this.periodInMillisecondToUpdateConnectionStatus.equals(rhs.periodInMillisecondToUpdateConnectionStatus))))
                && ((this.gatewayName == rhs.gatewayName)
                || ((this.gatewayName != null)
                && this.gatewayName.equals(rhs.gatewayName))))
                && ((this.port == rhs.port)
                || ((this.port != null)
                && this.port.equals(rhs.port))))
                && ((this.remoteGateways == rhs.remoteGateways)
                || ((this.remoteGateways != null)
                && this.remoteGateways.equals(rhs.remoteGateways))))
                && ((this.additionalProperties == rhs.additionalProperties)
                || ((this.additionalProperties != null) && this.additionalProperties.equals(rhs.additionalProperties))))
                && ((this.serverSecurityConfiguration == rhs.serverSecurityConfiguration)
                || ((this.serverSecurityConfiguration != null)
                && this.serverSecurityConfiguration.equals(rhs.serverSecurityConfiguration))));
    }

}
