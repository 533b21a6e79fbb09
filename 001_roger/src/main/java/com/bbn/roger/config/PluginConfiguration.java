package com.bbn.roger.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration of one plug-in inside a service. The plug-in's own options sit as extra keys in
 * the same JSON object; they land in additionalProperties, which is the map the plug-in is
 * configured with. Values there are whatever Jackson made of them (Integer, Long, Double, Boolean,
 * String, List, LinkedHashMap).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "name",
    "className",
    "deploymentModel",
    "hostID"
})
public class PluginConfiguration {

    // Plug-in names must be unique across all services.
    @JsonProperty("name")
    private String name;
    @JsonProperty("className")
    private String className;
    // Default when the key is absent: anything other than IN_PROCESS is loaded as a remote
    // plug-in.
    @JsonProperty("deploymentModel")
    private PluginConfiguration.DeploymentModel deploymentModel = PluginConfiguration.DeploymentModel.fromValue("IN_PROCESS");
    // For OUT_OF_HOST plug-ins: the hostID of one of the configured remoteHosts.
    @JsonProperty("hostID")
    private String hostID;
    // Keys with no matching property are kept here in arrival order and written back at top
    // level by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * 
     * @return The name
     */
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name The name
     */
    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * @return The className
     */
    @JsonProperty("className")
    public String getClassName() {
        return className;
    }

    /**
     * 
     * @param className The className
     */
    @JsonProperty("className")
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * 
     * @return The deploymentModel
     */
    @JsonProperty("deploymentModel")
    public PluginConfiguration.DeploymentModel getDeploymentModel() {
        return deploymentModel;
    }

    /**
     * 
     * @param deploymentModel The deploymentModel
     */
    @JsonProperty("deploymentModel")
    public void setDeploymentModel(PluginConfiguration.DeploymentModel deploymentModel) {
        this.deploymentModel = deploymentModel;
    }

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
        sb.append(PluginConfiguration.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("name");
        sb.append('=');
        sb.append(((this.name == null)?"<null>":this.name));
        sb.append(',');
        sb.append("className");
        sb.append('=');
        sb.append(((this.className == null)?"<null>":this.className));
        sb.append(',');
        sb.append("deploymentModel");
        sb.append('=');
        sb.append(((this.deploymentModel == null)?"<null>":this.deploymentModel));
        sb.append(',');
        sb.append("hostID");
        sb.append('=');
        sb.append(((this.hostID == null)?"<null>":this.hostID));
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
        result = ((result* 31)+((this.name == null)? 0 :this.name.hashCode()));
        result = ((result* 31)+((this.className == null)? 0 :this.className.hashCode()));
        result = ((result* 31)+((this.deploymentModel == null)? 0 :this.deploymentModel.hashCode()));
        result = ((result* 31)+((this.hostID == null)? 0 :this.hostID.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof PluginConfiguration) == false) {
            return false;
        }
        PluginConfiguration rhs = ((PluginConfiguration) other);
        return ((((((this.name == rhs.name)||((this.name!= null)&&this.name.equals(rhs.name)))&&((this.className == rhs.className)||((this.className!= null)&&this.className.equals(rhs.className))))&&((this.deploymentModel == rhs.deploymentModel)||((this.deploymentModel!= null)&&this.deploymentModel.equals(rhs.deploymentModel))))&&((this.hostID == rhs.hostID)||((this.hostID!= null)&&this.hostID.equals(rhs.hostID))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))));
    }

    // Each constant's JSON string is identical to its name.
    public enum DeploymentModel {

        IN_PROCESS("IN_PROCESS"),
        OUT_OF_PROCESS("OUT_OF_PROCESS"),
        OUT_OF_HOST("OUT_OF_HOST");
        private final static Map<String, DeploymentModel> CONSTANTS = new HashMap<String, DeploymentModel>();

        static {
            for (DeploymentModel c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private final String value;

        private DeploymentModel(String value) {
            this.value = value;
        }

        @Override
        @JsonValue
        public String toString() {
            return this.value;
        }

        /**
         * Jackson calls this on input. The match is exact and case-sensitive; an unknown string or
         * null throws IllegalArgumentException.
         */
        @JsonCreator
        public static DeploymentModel fromValue(String value) {
            DeploymentModel constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

}
