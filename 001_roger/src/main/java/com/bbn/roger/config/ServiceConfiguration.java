package com.bbn.roger.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of one gateway service: its type, its plug-ins, and any service-level options,
 * which arrive as extra keys in the same JSON object and are read from additionalProperties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "serviceType",
    "pluginConfigurations"
})
public class ServiceConfiguration {

    // The values are the constant names of com.bbn.roger.services.ServiceType, so GatewayImpl
    // can map one onto the other through toString and fromValue.
    @JsonProperty("serviceType")
    private ServiceConfiguration.ServiceType serviceType;
    // Starts empty so that callers can add plug-ins to a service created at run time.
    @JsonProperty("pluginConfigurations")
    private List<PluginConfiguration> pluginConfigurations = new ArrayList<PluginConfiguration>();
    // Keys with no matching property are kept here in arrival order and written back at top
    // level by the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new LinkedHashMap<String, Object>();

    /**
     * 
     * @return The serviceType
     */
    @JsonProperty("serviceType")
    public ServiceConfiguration.ServiceType getServiceType() {
        return serviceType;
    }

    /**
     * 
     * @param serviceType The serviceType
     */
    @JsonProperty("serviceType")
    public void setServiceType(ServiceConfiguration.ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * 
     * @return The pluginConfigurations
     */
    @JsonProperty("pluginConfigurations")
    public List<PluginConfiguration> getPluginConfigurations() {
        return pluginConfigurations;
    }

    /**
     * 
     * @param pluginConfigurations The pluginConfigurations
     */
    @JsonProperty("pluginConfigurations")
    public void setPluginConfigurations(List<PluginConfiguration> pluginConfigurations) {
        this.pluginConfigurations = pluginConfigurations;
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
        sb.append(ServiceConfiguration.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("serviceType");
        sb.append('=');
        sb.append(((this.serviceType == null)?"<null>":this.serviceType));
        sb.append(',');
        sb.append("pluginConfigurations");
        sb.append('=');
        sb.append(((this.pluginConfigurations == null)?"<null>":this.pluginConfigurations));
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
        result = ((result* 31)+((this.serviceType == null)? 0 :this.serviceType.hashCode()));
        result = ((result* 31)+((this.pluginConfigurations == null)? 0 :this.pluginConfigurations.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof ServiceConfiguration) == false) {
            return false;
        }
        ServiceConfiguration rhs = ((ServiceConfiguration) other);
        return ((((this.serviceType == rhs.serviceType)||((this.serviceType!= null)&&this.serviceType.equals(rhs.serviceType)))&&((this.pluginConfigurations == rhs.pluginConfigurations)||((this.pluginConfigurations!= null)&&this.pluginConfigurations.equals(rhs.pluginConfigurations))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))));
    }

    // Each constant's JSON string is identical to its name.
    public enum ServiceType {

        BaseService("BaseService"),
        NetworkCommunication("NetworkCommunication"),
        SecurityService("SecurityService"),
        SynchronizationService("SynchronizationService"),
        DisruptionTolerance("DisruptionTolerance"),
        UIService("UIService"),
        BackgroundService("BackgroundService"),
        UtilityService("UtilityService"),
        SerializationService("SerializationService"),
        ProgrammaticService("ProgrammaticService"),
        EventListenerService("EventListenerService"),
        GatewayChainingService("GatewayChainingService");
        private final static Map<String, ServiceType> CONSTANTS = new HashMap<String, ServiceType>();

        static {
            for (ServiceType c: values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private final String value;

        private ServiceType(String value) {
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
        public static ServiceType fromValue(String value) {
            ServiceType constant = CONSTANTS.get(value);
            if (constant == null) {
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

}
