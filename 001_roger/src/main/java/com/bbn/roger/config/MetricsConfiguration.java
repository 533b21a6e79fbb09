/*
 * Holds metrics-reporting settings that Jackson reads from and writes to JSON: four named
 * properties with defaults, plus a catch-all map for any other keys. Jackson fills the object
 * through the setters and the any-setter, and writes it back through the getters and the
 * any-getter, so unknown keys survive a read-then-write round trip. Equality, hashing and the text
 * form all cover the same five fields.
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
 * On output, null properties are left out, and the four named properties come first in the listed
 * order, followed by the entries of the additional-properties map.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "useReportingManager",
    "reportingLevel",
    "reportingInterval",
    "reportingManagerClass"
})
public class MetricsConfiguration {

    // The defaults below stay in place when the JSON leaves a key out, because Jackson only calls
    // the setters for keys that are present; an explicit JSON null replaces a default with null,
    // and that property is then left out on output.
    @JsonProperty("useReportingManager")
    private Boolean useReportingManager = false;
    @JsonProperty("reportingLevel")
    private String reportingLevel = "medium";
    // Nothing checks the range here, so zero, negative values and null are all accepted as given.
    @JsonProperty("reportingInterval")
    private Integer reportingInterval = 86400;
    // Kept as plain text; nothing in this class checks that the string names a loadable class.
    @JsonProperty("reportingManagerClass")
    private String reportingManagerClass = "com.bbn.roger.reporting.ReportingManagerImpl";
    // Collects every JSON key that matches no named property, in arrival order since it is a
    // LinkedHashMap; a repeated key keeps its first position but takes the last value. JsonIgnore
    // stops the map itself from being read or written as a property called additionalProperties.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * 
     * @return The useReportingManager
     */
    @JsonProperty("useReportingManager")
    public Boolean getUseReportingManager() {
        return useReportingManager;
    }

    /**
     * 
     * @param useReportingManager The useReportingManager
     */
    @JsonProperty("useReportingManager")
    public void setUseReportingManager(Boolean useReportingManager) {
        this.useReportingManager = useReportingManager;
    }

    /**
     * 
     * @return The reportingLevel
     */
    @JsonProperty("reportingLevel")
    public String getReportingLevel() {
        return reportingLevel;
    }

    /**
     * 
     * @param reportingLevel The reportingLevel
     */
    @JsonProperty("reportingLevel")
    public void setReportingLevel(String reportingLevel) {
        this.reportingLevel = reportingLevel;
    }

    /**
     * 
     * @return The reportingInterval
     */
    @JsonProperty("reportingInterval")
    public Integer getReportingInterval() {
        return reportingInterval;
    }

    /**
     * 
     * @param reportingInterval The reportingInterval
     */
    @JsonProperty("reportingInterval")
    public void setReportingInterval(Integer reportingInterval) {
        this.reportingInterval = reportingInterval;
    }

    /**
     * 
     * @return The reportingManagerClass
     */
    @JsonProperty("reportingManagerClass")
    public String getReportingManagerClass() {
        return reportingManagerClass;
    }

    /**
     * 
     * @param reportingManagerClass The reportingManagerClass
     */
    @JsonProperty("reportingManagerClass")
    public void setReportingManagerClass(String reportingManagerClass) {
        this.reportingManagerClass = reportingManagerClass;
    }

    // Returns the live map rather than a copy, so a caller's changes show up in serialization,
    // equals and hashCode.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once for each unmatched key; put overwrites an earlier value stored under
    // the same name.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // Builds "class name@identity hash in hex[field=value,...]", with nulls shown as "<null>". For
    // a fresh instance the bracketed part reads
    // [useReportingManager=false,reportingLevel=medium,reportingInterval=86400,reportingManagerClass=com.bbn.roger.reporting.ReportingManagerImpl,additionalProperties={}].
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(MetricsConfiguration.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("useReportingManager");
        sb.append('=');
        sb.append(((this.useReportingManager == null)?"<null>":this.useReportingManager));
        sb.append(',');
        sb.append("reportingLevel");
        sb.append('=');
        sb.append(((this.reportingLevel == null)?"<null>":this.reportingLevel));
        sb.append(',');
        sb.append("reportingInterval");
        sb.append('=');
        sb.append(((this.reportingInterval == null)?"<null>":this.reportingInterval));
        sb.append(',');
        sb.append("reportingManagerClass");
        sb.append('=');
        sb.append(((this.reportingManagerClass == null)?"<null>":this.reportingManagerClass));
        sb.append(',');
        sb.append("additionalProperties");
        sb.append('=');
        sb.append(((this.additionalProperties == null)?"<null>":this.additionalProperties));
        sb.append(',');
        // Every field is appended with a comma after it, so the last comma is overwritten with the
        // closing bracket.
        if (sb.charAt((sb.length()- 1)) == ',') {
            sb.setCharAt((sb.length()- 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    // Folds the five field hashes as result*31+h, counting null as 0, in an order unlike the
    // declaration order; reordering these lines changes the numbers but keeps them consistent with
    // equals. The result follows the current field values, so it changes after any setter call or
    // map change.
    @Override
    public int hashCode() {
        int result = 1;
        result = ((result* 31)+((this.useReportingManager == null)? 0 :this.useReportingManager.hashCode()));
        result = ((result* 31)+((this.reportingInterval == null)? 0 :this.reportingInterval.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        result = ((result* 31)+((this.reportingLevel == null)? 0 :this.reportingLevel.hashCode()));
        result = ((result* 31)+((this.reportingManagerClass == null)? 0 :this.reportingManagerClass.hashCode()));
        return result;
    }

    // Two instances are equal when all five fields match under null-safe equals; the map compares
    // by entries, so the order of extra keys does not matter, and a subclass instance can pass the
    // instanceof check.
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof MetricsConfiguration) == false) {
            return false;
        }
        MetricsConfiguration rhs = ((MetricsConfiguration) other);
        return ((((((this.useReportingManager == rhs.useReportingManager)||((this.useReportingManager!= null)&&this.useReportingManager.equals(rhs.useReportingManager)))&&((this.reportingInterval == rhs.reportingInterval)||((this.reportingInterval!= null)&&this.reportingInterval.equals(rhs.reportingInterval))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))))&&((this.reportingLevel == rhs.reportingLevel)||((this.reportingLevel!= null)&&this.reportingLevel.equals(rhs.reportingLevel))))&&((this.reportingManagerClass == rhs.reportingManagerClass)||((this.reportingManagerClass!= null)&&this.reportingManagerClass.equals(rhs.reportingManagerClass))));
    }

}
