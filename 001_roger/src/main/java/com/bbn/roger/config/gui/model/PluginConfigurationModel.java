/*
 * Mirrors a plugin configuration as a Jackson-bound bean, with one field per listed JSON key,
 * written in the order given by @JsonPropertyOrder and with null fields left out. List fields
 * start as empty lists and pluginClassLoading starts as ONE_CLASS_LOADER_PER_PLUGIN_JAR, so keys
 * missing from the input keep these defaults rather than becoming null. Keys with no matching
 * field are gathered by the any-setter and written back by the any-getter, so they survive a
 * read-write cycle. Equality and hashing cover every field except fileName. The nested enum
 * converts between JSON strings and constants through an exact-match lookup table.
 */
package com.bbn.roger.config.gui.model;

import com.bbn.roger.config.DisruptionToleranceConfiguration;
import com.bbn.roger.config.MetricsConfiguration;
import com.bbn.roger.config.Policy;
import com.bbn.roger.config.RemoteHost;
import com.bbn.roger.config.ServiceConfiguration;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * NON_NULL drops null-valued fields on output, so unset strings, Booleans and nested
 * configurations produce no key, while the preset empty lists still appear as [].
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "fileName",
        "name",
        "description",
        "pluginDirectories",
        "pluginClassLoading",
        "loadPluginsFromClasspath",
        "requireSignedPluginContainers",
        "pluginTrustStore",
        "pluginTrustStorePassword",
        "pluginTrustStoreType",
        "pluginTrustStoreAlgorithm",
        "dependencyDirectory",
        "orchestratorQueuePlugin",
        "policies",
        "ifpConfigurationFile",
        "remoteHosts",
        "metricsConfiguration",
        "disruptionToleranceConfiguration",
        "serviceConfigurations"
})
public class PluginConfigurationModel {

    // Serialized like the other keys, but left out of equals and hashCode below.
    @JsonProperty("fileName")
    private String fileName;
    @JsonProperty("name")
    private String name;
    @JsonProperty("description")
    private String description;
    // Starts empty rather than null; the getter hands back this same list, so a caller adding to
    // it changes the model directly.
    @JsonProperty("pluginDirectories")
    private List<String> pluginDirectories = new ArrayList<String>();
    // The default goes through fromValue, which succeeds because the string matches a constant
    // exactly; input without this key keeps it.
    @JsonProperty("pluginClassLoading")
    private PluginClassLoading pluginClassLoading = PluginClassLoading.fromValue("ONE_CLASS_LOADER_PER_PLUGIN_JAR");
    // A Boolean wrapper keeps null as "not given", distinct from false, and NON_NULL omits it
    // while unset; the same holds for requireSignedPluginContainers.
    @JsonProperty("loadPluginsFromClasspath")
    private Boolean loadPluginsFromClasspath;
    @JsonProperty("requireSignedPluginContainers")
    private Boolean requireSignedPluginContainers;
    @JsonProperty("pluginTrustStore")
    private String pluginTrustStore;
    @JsonProperty("pluginTrustStorePassword")
    private String pluginTrustStorePassword;
    @JsonProperty("pluginTrustStoreType")
    private String pluginTrustStoreType;
    @JsonProperty("pluginTrustStoreAlgorithm")
    private String pluginTrustStoreAlgorithm;
    @JsonProperty("dependencyDirectory")
    private String dependencyDirectory;
    @JsonProperty("orchestratorQueuePlugin")
    private String orchestratorQueuePlugin;
    // Like pluginDirectories, this list and the remoteHosts and serviceConfigurations lists start
    // empty and are shared with callers through their getters.
    @JsonProperty("policies")
    private List<Policy> policies = new ArrayList<Policy>();
    @JsonProperty("ifpConfigurationFile")
    private String ifpConfigurationFile;
    @JsonProperty("remoteHosts")
    private List<RemoteHost> remoteHosts = new ArrayList<RemoteHost>();
    @JsonProperty("metricsConfiguration")
    private MetricsConfiguration metricsConfiguration;
    @JsonProperty("disruptionToleranceConfiguration")
    private DisruptionToleranceConfiguration disruptionToleranceConfiguration;
    @JsonProperty("serviceConfigurations")
    private List<ServiceConfiguration> serviceConfigurations = new ArrayList<ServiceConfiguration>();
    // Holds keys that match no declared property; @JsonIgnore keeps the map from appearing as a
    // nested additionalProperties key, since its entries are emitted flat through the any-getter.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("fileName")
    public String getFileName() {
        return fileName;
    }

    @JsonProperty("fileName")
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty("pluginDirectories")
    public List<String> getPluginDirectories() {
        return pluginDirectories;
    }

    // Stores the given reference as is; passing null replaces the empty default and then leaves
    // the key out of the output.
    @JsonProperty("pluginDirectories")
    public void setPluginDirectories(List<String> pluginDirectories) {
        this.pluginDirectories = pluginDirectories;
    }

    @JsonProperty("pluginClassLoading")
    public PluginClassLoading getPluginClassLoading() {
        return pluginClassLoading;
    }

    @JsonProperty("pluginClassLoading")
    public void setPluginClassLoading(PluginClassLoading pluginClassLoading) {
        this.pluginClassLoading = pluginClassLoading;
    }

    @JsonProperty("loadPluginsFromClasspath")
    public Boolean getLoadPluginsFromClasspath() {
        return loadPluginsFromClasspath;
    }

    @JsonProperty("loadPluginsFromClasspath")
    public void setLoadPluginsFromClasspath(Boolean loadPluginsFromClasspath) {
        this.loadPluginsFromClasspath = loadPluginsFromClasspath;
    }

    @JsonProperty("requireSignedPluginContainers")
    public Boolean getRequireSignedPluginContainers() {
        return requireSignedPluginContainers;
    }

    @JsonProperty("requireSignedPluginContainers")
    public void setRequireSignedPluginContainers(Boolean requireSignedPluginContainers) {
        this.requireSignedPluginContainers = requireSignedPluginContainers;
    }

    @JsonProperty("pluginTrustStore")
    public String getPluginTrustStore() {
        return pluginTrustStore;
    }

    @JsonProperty("pluginTrustStore")
    public void setPluginTrustStore(String pluginTrustStore) {
        this.pluginTrustStore = pluginTrustStore;
    }

    @JsonProperty("pluginTrustStorePassword")
    public String getPluginTrustStorePassword() {
        return pluginTrustStorePassword;
    }

    @JsonProperty("pluginTrustStorePassword")
    public void setPluginTrustStorePassword(String pluginTrustStorePassword) {
        this.pluginTrustStorePassword = pluginTrustStorePassword;
    }

    @JsonProperty("pluginTrustStoreType")
    public String getPluginTrustStoreType() {
        return pluginTrustStoreType;
    }

    @JsonProperty("pluginTrustStoreType")
    public void setPluginTrustStoreType(String pluginTrustStoreType) {
        this.pluginTrustStoreType = pluginTrustStoreType;
    }

    @JsonProperty("pluginTrustStoreAlgorithm")
    public String getPluginTrustStoreAlgorithm() {
        return pluginTrustStoreAlgorithm;
    }

    @JsonProperty("pluginTrustStoreAlgorithm")
    public void setPluginTrustStoreAlgorithm(String pluginTrustStoreAlgorithm) {
        this.pluginTrustStoreAlgorithm = pluginTrustStoreAlgorithm;
    }

    @JsonProperty("dependencyDirectory")
    public String getDependencyDirectory() {
        return dependencyDirectory;
    }

    @JsonProperty("dependencyDirectory")
    public void setDependencyDirectory(String dependencyDirectory) {
        this.dependencyDirectory = dependencyDirectory;
    }

    @JsonProperty("orchestratorQueuePlugin")
    public String getOrchestratorQueuePlugin() {
        return orchestratorQueuePlugin;
    }

    @JsonProperty("orchestratorQueuePlugin")
    public void setOrchestratorQueuePlugin(String orchestratorQueuePlugin) {
        this.orchestratorQueuePlugin = orchestratorQueuePlugin;
    }

    @JsonProperty("policies")
    public List<Policy> getPolicies() {
        return policies;
    }

    @JsonProperty("policies")
    public void setPolicies(List<Policy> policies) {
        this.policies = policies;
    }

    @JsonProperty("ifpConfigurationFile")
    public String getIfpConfigurationFile() {
        return ifpConfigurationFile;
    }

    @JsonProperty("ifpConfigurationFile")
    public void setIfpConfigurationFile(String ifpConfigurationFile) {
        this.ifpConfigurationFile = ifpConfigurationFile;
    }

    @JsonProperty("remoteHosts")
    public List<RemoteHost> getRemoteHosts() {
        return remoteHosts;
    }

    @JsonProperty("remoteHosts")
    public void setRemoteHosts(List<RemoteHost> remoteHosts) {
        this.remoteHosts = remoteHosts;
    }

    @JsonProperty("metricsConfiguration")
    public MetricsConfiguration getMetricsConfiguration() {
        return metricsConfiguration;
    }

    @JsonProperty("metricsConfiguration")
    public void setMetricsConfiguration(MetricsConfiguration metricsConfiguration) {
        this.metricsConfiguration = metricsConfiguration;
    }

    @JsonProperty("disruptionToleranceConfiguration")
    public DisruptionToleranceConfiguration getDisruptionToleranceConfiguration() {
        return disruptionToleranceConfiguration;
    }

    @JsonProperty("disruptionToleranceConfiguration")
    public void setDisruptionToleranceConfiguration(DisruptionToleranceConfiguration disruptionToleranceConfiguration) {
        this.disruptionToleranceConfiguration = disruptionToleranceConfiguration;
    }

    @JsonProperty("serviceConfigurations")
    public List<ServiceConfiguration> getServiceConfigurations() {
        return serviceConfigurations;
    }

    @JsonProperty("serviceConfigurations")
    public void setServiceConfigurations(List<ServiceConfiguration> serviceConfigurations) {
        this.serviceConfigurations = serviceConfigurations;
    }

    @Override
    public String toString() {
        // Lists every instance field by reflection, so added fields show up here without further
        // changes.
        return ToStringBuilder.reflectionToString(this);
    }

    // Each entry is written as a top-level JSON key next to the declared ones.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // Called once for each unrecognised input key; a repeated name overwrites the earlier
        // value, because the map keeps one entry per name.
        this.additionalProperties.put(name, value);
    }

    @Override
    public int hashCode() {
        // Combines the same fields, in the same order, that equals compares, so equal models get
        // equal hash codes; fileName is absent from both, so two models that differ only in
        // fileName compare equal and hash alike.
        return new HashCodeBuilder().append(name).append(description).append(pluginDirectories).append(pluginClassLoading).append(loadPluginsFromClasspath).append(requireSignedPluginContainers).append(pluginTrustStore).append(pluginTrustStorePassword).append(pluginTrustStoreType).append(pluginTrustStoreAlgorithm).append(dependencyDirectory).append(orchestratorQueuePlugin).append(policies).append(ifpConfigurationFile).append(remoteHosts).append(metricsConfiguration).append(disruptionToleranceConfiguration).append(serviceConfigurations).append(additionalProperties).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        // A same-instance shortcut; the instanceof test below also returns false for null.
        if (other == this) {
            return true;
        }
        if ((other instanceof PluginConfigurationModel) == false) {
            return false;
        }
        PluginConfigurationModel rhs = ((PluginConfigurationModel) other);
        // Lists compare element by element in order, so reordering policies or remoteHosts makes
        // models unequal, while additionalProperties, a HashMap by default, compares regardless of
        // insertion order.
        return new EqualsBuilder().append(name, rhs.name).append(description, rhs.description).append(pluginDirectories, rhs.pluginDirectories).append(pluginClassLoading, rhs.pluginClassLoading).append(loadPluginsFromClasspath, rhs.loadPluginsFromClasspath).append(requireSignedPluginContainers, rhs.requireSignedPluginContainers).append(pluginTrustStore, rhs.pluginTrustStore).append(pluginTrustStorePassword, rhs.pluginTrustStorePassword).append(pluginTrustStoreType, rhs.pluginTrustStoreType).append(pluginTrustStoreAlgorithm, rhs.pluginTrustStoreAlgorithm).append(dependencyDirectory, rhs.dependencyDirectory).append(orchestratorQueuePlugin, rhs.orchestratorQueuePlugin).append(policies, rhs.policies).append(ifpConfigurationFile, rhs.ifpConfigurationFile).append(remoteHosts, rhs.remoteHosts).append(metricsConfiguration, rhs.metricsConfiguration).append(disruptionToleranceConfiguration, rhs.disruptionToleranceConfiguration).append(serviceConfigurations, rhs.serviceConfigurations).append(additionalProperties, rhs.additionalProperties).isEquals();
    }

    // Each constant carries a string identical to its name, and that string is its JSON form in
    // both directions.
    public enum PluginClassLoading {

        ONE_CLASS_LOADER_PER_PLUGIN_JAR("ONE_CLASS_LOADER_PER_PLUGIN_JAR"),
        ONE_CLASS_LOADER_PER_PLUGIN_DIRECTORY("ONE_CLASS_LOADER_PER_PLUGIN_DIRECTORY");
        /**
         * Filled by the static block when the enum class initialises, after all constants exist,
         * so fromValue can find any of them.
         */
        private final static Map<String, PluginClassLoading> CONSTANTS = new HashMap<String, PluginClassLoading>();

        static {
            for (PluginClassLoading c : values()) {
                CONSTANTS.put(c.value, c);
            }
        }

        private final String value;

        PluginClassLoading(String value) {
            this.value = value;
        }

        @Override
        @JsonValue
        public String toString() {
            return this.value;
        }

        @JsonCreator
        public static PluginClassLoading fromValue(String value) {
            // The lookup is exact and case-sensitive: "ONE_CLASS_LOADER_PER_PLUGIN_DIRECTORY"
            // returns that constant, while "one_class_loader_per_plugin_jar" or null finds
            // nothing.
            PluginClassLoading constant = CONSTANTS.get(value);
            if (constant == null) {
                // Unknown input fails with the offending value as the message; Jackson calls this
                // method through @JsonCreator when reading, so a bad string in the JSON makes
                // deserialization fail.
                throw new IllegalArgumentException(value);
            } else {
                return constant;
            }
        }

    }

}
