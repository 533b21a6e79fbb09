/*
 * Binds the whole gateway configuration: identity strings, plug-in loading and signing settings,
 * the policy and remote host lists, nested sections for metrics, events, disruption tolerance and
 * gateway chaining, a startup timeout and the list of services. Jackson fills each named field
 * through its setter and routes any other top-level key to the any-setter. On output the named
 * fields come out in the declared order, with the extra keys after them. Getters return the stored
 * objects and lists directly, so changes made through them alter what is saved. equals and
 * hashCode span every field, and nested sections take part through their own equals and hashCode.
 */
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
 * Top level of the gateway's JSON configuration file, read and written by ConfigurationManager.
 * Null fields are dropped on output. The list fields and serviceStartupTimeoutMillis start with
 * defaults, so a file that omits those keys still gives non-null values; an explicit JSON null
 * replaces the default. Keys with no matching property are kept in additionalProperties and
 * written back on save.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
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
    "eventManagerConfiguration",
    "disruptionToleranceConfiguration",
    "gatewayChainingConfigurations",
    "serviceStartupTimeoutMillis",
    "serviceConfigurations"
})
public class ROGERConfiguration {

    // Neither name nor description has a default. An absent key leaves null, which is then omitted
    // on output.
    @JsonProperty("name")
    private String name;
    @JsonProperty("description")
    private String description;
    // Starts empty, so code that iterates the directories sees no entries rather than null when
    // the key is absent. An explicit JSON null still yields null here.
    @JsonProperty("pluginDirectories")
    private List<String> pluginDirectories = new ArrayList<String>();
    // Default when the key is absent. The plugin loader treats an explicit null like
    // ONE_CLASS_LOADER_PER_PLUGIN_DIRECTORY.
    @JsonProperty("pluginClassLoading")
    private ROGERConfiguration.PluginClassLoading pluginClassLoading = ROGERConfiguration.PluginClassLoading.fromValue("ONE_CLASS_LOADER_PER_PLUGIN_JAR");
    // Boolean keeps a missing key as null; callers treat null as false.
    @JsonProperty("loadPluginsFromClasspath")
    private Boolean loadPluginsFromClasspath;
    // Like loadPluginsFromClasspath, this Boolean has three states: absent, true or false. equals
    // tells null apart from false.
    @JsonProperty("requireSignedPluginContainers")
    private Boolean requireSignedPluginContainers;
    // The four trust store strings have no defaults and are not checked, so each one stays null
    // when its key is missing.
    @JsonProperty("pluginTrustStore")
    private String pluginTrustStore;
    @JsonProperty("pluginTrustStorePassword")
    private String pluginTrustStorePassword;
    // Type and algorithm are free text. Binding does not check them against any names known to the
    // Java security providers.
    @JsonProperty("pluginTrustStoreType")
    private String pluginTrustStoreType;
    @JsonProperty("pluginTrustStoreAlgorithm")
    private String pluginTrustStoreAlgorithm;
    // A plain path string; nothing in this class checks that the directory exists.
    @JsonProperty("dependencyDirectory")
    private String dependencyDirectory;
    // Stored as plain text. Binding does not check it against anything else in the file.
    @JsonProperty("orchestratorQueuePlugin")
    private String orchestratorQueuePlugin;
    // Each element is bound as a Policy, so unknown keys inside a policy go to that Policy's own
    // additionalProperties, not to this one's.
    @JsonProperty("policies")
    private List<Policy> policies = new ArrayList<Policy>();
    // Information flow policy file: a class path resource relative to the
    // orchestration.ifp package (or absolute when it starts with '/'), else a file path.
    @JsonProperty("ifpConfigurationFile")
    private String ifpConfigurationFile;
    // A plug-in's hostID is expected to match one of these entries, but this class does not check
    // that.
    @JsonProperty("remoteHosts")
    private List<RemoteHost> remoteHosts = new ArrayList<RemoteHost>();
    // None of the four nested sections has a default. A missing key leaves the field null, so
    // callers must test for null before reading from them.
    @JsonProperty("metricsConfiguration")
    private MetricsConfiguration metricsConfiguration;
    @JsonProperty("eventManagerConfiguration")
    private EventManagerConfiguration eventManagerConfiguration;
    // When present, this section brings its own networks list, which defaults to empty inside that
    // object. When this field is null, the section is absent entirely.
    @JsonProperty("disruptionToleranceConfiguration")
    private DisruptionToleranceConfiguration disruptionToleranceConfiguration;
    @JsonProperty("gatewayChainingConfigurations")
    private GatewayChainingConfigurations gatewayChainingConfigurations;
    // Unboxed by GatewayImpl into a long, so it must not be null. It is also divided by 20 for
    // the wait between start checks.
    @JsonProperty("serviceStartupTimeoutMillis")
    private Integer serviceStartupTimeoutMillis = 10000;
    // Starts empty. Jackson builds the list in file order and passes it to the setter, so services
    // keep the order in which they appear in the file.
    @JsonProperty("serviceConfigurations")
    private List<ServiceConfiguration> serviceConfigurations = new ArrayList<ServiceConfiguration>();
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
     * @return The description
     */
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    /**
     * 
     * @param description The description
     */
    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 
     * @return The pluginDirectories
     */
    @JsonProperty("pluginDirectories")
    public List<String> getPluginDirectories() {
        // Returns the stored list itself, so adding a directory here changes this configuration
        // and what it writes.
        return pluginDirectories;
    }

    /**
     * 
     * @param pluginDirectories The pluginDirectories
     */
    @JsonProperty("pluginDirectories")
    public void setPluginDirectories(List<String> pluginDirectories) {
        // Stores the given reference, null included. A null list is omitted on output, so
        // reloading the saved file brings back the empty default.
        this.pluginDirectories = pluginDirectories;
    }

    /**
     * 
     * @return The pluginClassLoading
     */
    @JsonProperty("pluginClassLoading")
    public ROGERConfiguration.PluginClassLoading getPluginClassLoading() {
        // Returns ONE_CLASS_LOADER_PER_PLUGIN_JAR unless the file or the setter replaced it, and
        // null if either one supplied null.
        return pluginClassLoading;
    }

    /**
     * 
     * @param pluginClassLoading The pluginClassLoading
     */
    @JsonProperty("pluginClassLoading")
    public void setPluginClassLoading(ROGERConfiguration.PluginClassLoading pluginClassLoading) {
        // Passing null overrides the default. null is then omitted on save, so reloading that file
        // gives ONE_CLASS_LOADER_PER_PLUGIN_JAR again rather than null.
        this.pluginClassLoading = pluginClassLoading;
    }

    /**
     * 
     * @return The loadPluginsFromClasspath
     */
    @JsonProperty("loadPluginsFromClasspath")
    public Boolean getLoadPluginsFromClasspath() {
        // May return null. if (getLoadPluginsFromClasspath()) then throws NullPointerException
        // during unboxing, so compare with Boolean.TRUE instead.
        return loadPluginsFromClasspath;
    }

    /**
     * 
     * @param loadPluginsFromClasspath The loadPluginsFromClasspath
     */
    @JsonProperty("loadPluginsFromClasspath")
    public void setLoadPluginsFromClasspath(Boolean loadPluginsFromClasspath) {
        this.loadPluginsFromClasspath = loadPluginsFromClasspath;
    }

    /**
     * 
     * @return The requireSignedPluginContainers
     */
    @JsonProperty("requireSignedPluginContainers")
    public Boolean getRequireSignedPluginContainers() {
        // Follows the same null rule as loadPluginsFromClasspath: unboxing a null result throws.
        return requireSignedPluginContainers;
    }

    /**
     * 
     * @param requireSignedPluginContainers The requireSignedPluginContainers
     */
    @JsonProperty("requireSignedPluginContainers")
    public void setRequireSignedPluginContainers(Boolean requireSignedPluginContainers) {
        this.requireSignedPluginContainers = requireSignedPluginContainers;
    }

    /**
     * 
     * @return The pluginTrustStore
     */
    @JsonProperty("pluginTrustStore")
    public String getPluginTrustStore() {
        // Null when unset, because no default path is supplied.
        return pluginTrustStore;
    }

    /**
     * 
     * @param pluginTrustStore The pluginTrustStore
     */
    @JsonProperty("pluginTrustStore")
    public void setPluginTrustStore(String pluginTrustStore) {
        this.pluginTrustStore = pluginTrustStore;
    }

    /**
     * 
     * @return The pluginTrustStorePassword
     */
    @JsonProperty("pluginTrustStorePassword")
    public String getPluginTrustStorePassword() {
        return pluginTrustStorePassword;
    }

    /**
     * 
     * @param pluginTrustStorePassword The pluginTrustStorePassword
     */
    @JsonProperty("pluginTrustStorePassword")
    public void setPluginTrustStorePassword(String pluginTrustStorePassword) {
        this.pluginTrustStorePassword = pluginTrustStorePassword;
    }

    /**
     * 
     * @return The pluginTrustStoreType
     */
    @JsonProperty("pluginTrustStoreType")
    public String getPluginTrustStoreType() {
        return pluginTrustStoreType;
    }

    /**
     * 
     * @param pluginTrustStoreType The pluginTrustStoreType
     */
    @JsonProperty("pluginTrustStoreType")
    public void setPluginTrustStoreType(String pluginTrustStoreType) {
        this.pluginTrustStoreType = pluginTrustStoreType;
    }

    /**
     * 
     * @return The pluginTrustStoreAlgorithm
     */
    @JsonProperty("pluginTrustStoreAlgorithm")
    public String getPluginTrustStoreAlgorithm() {
        return pluginTrustStoreAlgorithm;
    }

    /**
     * 
     * @param pluginTrustStoreAlgorithm The pluginTrustStoreAlgorithm
     */
    @JsonProperty("pluginTrustStoreAlgorithm")
    public void setPluginTrustStoreAlgorithm(String pluginTrustStoreAlgorithm) {
        this.pluginTrustStoreAlgorithm = pluginTrustStoreAlgorithm;
    }

    /**
     * 
     * @return The dependencyDirectory
     */
    @JsonProperty("dependencyDirectory")
    public String getDependencyDirectory() {
        return dependencyDirectory;
    }

    /**
     * 
     * @param dependencyDirectory The dependencyDirectory
     */
    @JsonProperty("dependencyDirectory")
    public void setDependencyDirectory(String dependencyDirectory) {
        this.dependencyDirectory = dependencyDirectory;
    }

    /**
     * 
     * @return The orchestratorQueuePlugin
     */
    @JsonProperty("orchestratorQueuePlugin")
    public String getOrchestratorQueuePlugin() {
        return orchestratorQueuePlugin;
    }

    /**
     * 
     * @param orchestratorQueuePlugin The orchestratorQueuePlugin
     */
    @JsonProperty("orchestratorQueuePlugin")
    public void setOrchestratorQueuePlugin(String orchestratorQueuePlugin) {
        this.orchestratorQueuePlugin = orchestratorQueuePlugin;
    }

    /**
     * 
     * @return The policies
     */
    @JsonProperty("policies")
    public List<Policy> getPolicies() {
        // Returns the live list, so removing a policy here removes it from what a later save
        // writes.
        return policies;
    }

    /**
     * 
     * @param policies The policies
     */
    @JsonProperty("policies")
    public void setPolicies(List<Policy> policies) {
        // Replaces the reference and leaves the old list untouched.
        this.policies = policies;
    }

    /**
     * 
     * @return The ifpConfigurationFile
     */
    @JsonProperty("ifpConfigurationFile")
    public String getIfpConfigurationFile() {
        return ifpConfigurationFile;
    }

    /**
     * 
     * @param ifpConfigurationFile The ifpConfigurationFile
     */
    @JsonProperty("ifpConfigurationFile")
    public void setIfpConfigurationFile(String ifpConfigurationFile) {
        this.ifpConfigurationFile = ifpConfigurationFile;
    }

    /**
     * 
     * @return The remoteHosts
     */
    @JsonProperty("remoteHosts")
    public List<RemoteHost> getRemoteHosts() {
        // Returns the live list of hosts. A null set through setRemoteHosts comes back as null
        // here.
        return remoteHosts;
    }

    /**
     * 
     * @param remoteHosts The remoteHosts
     */
    @JsonProperty("remoteHosts")
    public void setRemoteHosts(List<RemoteHost> remoteHosts) {
        this.remoteHosts = remoteHosts;
    }

    /**
     * 
     * @return The metricsConfiguration
     */
    @JsonProperty("metricsConfiguration")
    public MetricsConfiguration getMetricsConfiguration() {
        // Null when the section is absent, because no empty default object is created.
        return metricsConfiguration;
    }

    /**
     * 
     * @param metricsConfiguration The metricsConfiguration
     */
    @JsonProperty("metricsConfiguration")
    public void setMetricsConfiguration(MetricsConfiguration metricsConfiguration) {
        // Replaces the whole section object; nothing from the previous one is merged in.
        this.metricsConfiguration = metricsConfiguration;
    }

    /**
     * 
     * @return The eventManagerConfiguration
     */
    @JsonProperty("eventManagerConfiguration")
    public EventManagerConfiguration getEventManagerConfiguration() {
        return eventManagerConfiguration;
    }

    /**
     * 
     * @param eventManagerConfiguration The eventManagerConfiguration
     */
    @JsonProperty("eventManagerConfiguration")
    public void setEventManagerConfiguration(EventManagerConfiguration eventManagerConfiguration) {
        this.eventManagerConfiguration = eventManagerConfiguration;
    }

    /**
     * 
     * @return The disruptionToleranceConfiguration
     */
    @JsonProperty("disruptionToleranceConfiguration")
    public DisruptionToleranceConfiguration getDisruptionToleranceConfiguration() {
        return disruptionToleranceConfiguration;
    }

    /**
     * 
     * @param disruptionToleranceConfiguration The disruptionToleranceConfiguration
     */
    @JsonProperty("disruptionToleranceConfiguration")
    public void setDisruptionToleranceConfiguration(DisruptionToleranceConfiguration disruptionToleranceConfiguration) {
        this.disruptionToleranceConfiguration = disruptionToleranceConfiguration;
    }

    /**
     * 
     * @return The gatewayChainingConfigurations
     */
    @JsonProperty("gatewayChainingConfigurations")
    public GatewayChainingConfigurations getGatewayChainingConfigurations() {
        // Null when absent, like the other three nested sections.
        return gatewayChainingConfigurations;
    }

    /**
     * 
     * @param gatewayChainingConfigurations The gatewayChainingConfigurations
     */
    @JsonProperty("gatewayChainingConfigurations")
    public void setGatewayChainingConfigurations(GatewayChainingConfigurations gatewayChainingConfigurations) {
        // Replacing a section discards any extra keys the old section held in its own
        // additionalProperties.
        this.gatewayChainingConfigurations = gatewayChainingConfigurations;
    }

    /**
     * 
     * @return The serviceStartupTimeoutMillis
     */
    @JsonProperty("serviceStartupTimeoutMillis")
    public Integer getServiceStartupTimeoutMillis() {
        // Unboxing the returned value throws NullPointerException if it was set to null. The
        // default 10000 gives 10000 / 20 = 500 ms between start checks.
        return serviceStartupTimeoutMillis;
    }

    /**
     * 
     * @param serviceStartupTimeoutMillis The serviceStartupTimeoutMillis
     */
    @JsonProperty("serviceStartupTimeoutMillis")
    public void setServiceStartupTimeoutMillis(Integer serviceStartupTimeoutMillis) {
        // No range check: zero or a negative value is stored as is. A null is omitted on save, and
        // a reload of that file restores 10000.
        this.serviceStartupTimeoutMillis = serviceStartupTimeoutMillis;
    }

    /**
     * 
     * @return The serviceConfigurations
     */
    @JsonProperty("serviceConfigurations")
    public List<ServiceConfiguration> getServiceConfigurations() {
        // Returns the live list in file order. An empty list means no services, which differs from
        // null; null comes only from an explicit JSON null or a setter call.
        return serviceConfigurations;
    }

    /**
     * 
     * @param serviceConfigurations The serviceConfigurations
     */
    @JsonProperty("serviceConfigurations")
    public void setServiceConfigurations(List<ServiceConfiguration> serviceConfigurations) {
        // Stores the reference. A null is omitted on output, so the saved file then lacks the key
        // and reloads with the empty default.
        this.serviceConfigurations = serviceConfigurations;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map of unmatched top-level keys. Anything put here is written after the
        // named fields on save.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated key overwrites the value in place. A key that matches a named property only
        // lands here through a direct call, and it would then be written twice.
        this.additionalProperties.put(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints the identity hash prefix, then each field in declaration order, with <null> for
        // nulls. Nested sections print through their own toString.
        sb.append(ROGERConfiguration.class.getName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("name");
        sb.append('=');
        sb.append(((this.name == null)?"<null>":this.name));
        sb.append(',');
        sb.append("description");
        sb.append('=');
        sb.append(((this.description == null)?"<null>":this.description));
        sb.append(',');
        sb.append("pluginDirectories");
        sb.append('=');
        sb.append(((this.pluginDirectories == null)?"<null>":this.pluginDirectories));
        sb.append(',');
        sb.append("pluginClassLoading");
        sb.append('=');
        // Prints the constant's value string through the enum's toString.
        sb.append(((this.pluginClassLoading == null)?"<null>":this.pluginClassLoading));
        sb.append(',');
        sb.append("loadPluginsFromClasspath");
        sb.append('=');
        sb.append(((this.loadPluginsFromClasspath == null)?"<null>":this.loadPluginsFromClasspath));
        sb.append(',');
        sb.append("requireSignedPluginContainers");
        sb.append('=');
        sb.append(((this.requireSignedPluginContainers == null)?"<null>":this.requireSignedPluginContainers));
        sb.append(',');
        sb.append("pluginTrustStore");
        sb.append('=');
        sb.append(((this.pluginTrustStore == null)?"<null>":this.pluginTrustStore));
        sb.append(',');
        sb.append("pluginTrustStorePassword");
        sb.append('=');
        sb.append(((this.pluginTrustStorePassword == null)?"<null>":this.pluginTrustStorePassword));
        sb.append(',');
        sb.append("pluginTrustStoreType");
        sb.append('=');
        sb.append(((this.pluginTrustStoreType == null)?"<null>":this.pluginTrustStoreType));
        sb.append(',');
        sb.append("pluginTrustStoreAlgorithm");
        sb.append('=');
        sb.append(((this.pluginTrustStoreAlgorithm == null)?"<null>":this.pluginTrustStoreAlgorithm));
        sb.append(',');
        sb.append("dependencyDirectory");
        sb.append('=');
        sb.append(((this.dependencyDirectory == null)?"<null>":this.dependencyDirectory));
        sb.append(',');
        sb.append("orchestratorQueuePlugin");
        sb.append('=');
        sb.append(((this.orchestratorQueuePlugin == null)?"<null>":this.orchestratorQueuePlugin));
        sb.append(',');
        sb.append("policies");
        sb.append('=');
        sb.append(((this.policies == null)?"<null>":this.policies));
        sb.append(',');
        sb.append("ifpConfigurationFile");
        sb.append('=');
        sb.append(((this.ifpConfigurationFile == null)?"<null>":this.ifpConfigurationFile));
        sb.append(',');
        sb.append("remoteHosts");
        sb.append('=');
        sb.append(((this.remoteHosts == null)?"<null>":this.remoteHosts));
        sb.append(',');
        sb.append("metricsConfiguration");
        sb.append('=');
        sb.append(((this.metricsConfiguration == null)?"<null>":this.metricsConfiguration));
        sb.append(',');
        sb.append("eventManagerConfiguration");
        sb.append('=');
        sb.append(((this.eventManagerConfiguration == null)?"<null>":this.eventManagerConfiguration));
        sb.append(',');
        sb.append("disruptionToleranceConfiguration");
        sb.append('=');
        sb.append(((this.disruptionToleranceConfiguration == null)?"<null>":this.disruptionToleranceConfiguration));
        sb.append(',');
        sb.append("gatewayChainingConfigurations");
        sb.append('=');
        sb.append(((this.gatewayChainingConfigurations == null)?"<null>":this.gatewayChainingConfigurations));
        sb.append(',');
        sb.append("serviceStartupTimeoutMillis");
        sb.append('=');
        // Prints the number itself, for example serviceStartupTimeoutMillis=10000 for the default.
        sb.append(((this.serviceStartupTimeoutMillis == null)?"<null>":this.serviceStartupTimeoutMillis));
        sb.append(',');
        sb.append("serviceConfigurations");
        sb.append('=');
        sb.append(((this.serviceConfigurations == null)?"<null>":this.serviceConfigurations));
        sb.append(',');
        sb.append("additionalProperties");
        sb.append('=');
        sb.append(((this.additionalProperties == null)?"<null>":this.additionalProperties));
        sb.append(',');
        // Every field appends a comma, so the last comma becomes the closing ']'.
        if (sb.charAt((sb.length()- 1)) == ',') {
            sb.setCharAt((sb.length()- 1), ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Start at 1 and fold in each field as result*31 + hash, with null counting as 0. Any int
        // overflow simply wraps.
        int result = 1;
        result = ((result* 31)+((this.name == null)? 0 :this.name.hashCode()));
        result = ((result* 31)+((this.description == null)? 0 :this.description.hashCode()));
        result = ((result* 31)+((this.pluginDirectories == null)? 0 :this.pluginDirectories.hashCode()));
        // An enum's hashCode is its identity hash, so this term, and with it the whole result, can
        // differ between JVM runs for equal configurations.
        result = ((result* 31)+((this.pluginClassLoading == null)? 0 :this.pluginClassLoading.hashCode()));
        result = ((result* 31)+((this.loadPluginsFromClasspath == null)? 0 :this.loadPluginsFromClasspath.hashCode()));
        result = ((result* 31)+((this.requireSignedPluginContainers == null)? 0 :this.requireSignedPluginContainers.hashCode()));
        result = ((result* 31)+((this.pluginTrustStore == null)? 0 :this.pluginTrustStore.hashCode()));
        result = ((result* 31)+((this.pluginTrustStorePassword == null)? 0 :this.pluginTrustStorePassword.hashCode()));
        result = ((result* 31)+((this.pluginTrustStoreType == null)? 0 :this.pluginTrustStoreType.hashCode()));
        result = ((result* 31)+((this.pluginTrustStoreAlgorithm == null)? 0 :this.pluginTrustStoreAlgorithm.hashCode()));
        result = ((result* 31)+((this.dependencyDirectory == null)? 0 :this.dependencyDirectory.hashCode()));
        result = ((result* 31)+((this.orchestratorQueuePlugin == null)? 0 :this.orchestratorQueuePlugin.hashCode()));
        // A list's hash depends on element order, so reordering the policies changes the result.
        result = ((result* 31)+((this.policies == null)? 0 :this.policies.hashCode()));
        result = ((result* 31)+((this.ifpConfigurationFile == null)? 0 :this.ifpConfigurationFile.hashCode()));
        result = ((result* 31)+((this.remoteHosts == null)? 0 :this.remoteHosts.hashCode()));
        result = ((result* 31)+((this.metricsConfiguration == null)? 0 :this.metricsConfiguration.hashCode()));
        result = ((result* 31)+((this.eventManagerConfiguration == null)? 0 :this.eventManagerConfiguration.hashCode()));
        result = ((result* 31)+((this.disruptionToleranceConfiguration == null)? 0 :this.disruptionToleranceConfiguration.hashCode()));
        result = ((result* 31)+((this.gatewayChainingConfigurations == null)? 0 :this.gatewayChainingConfigurations.hashCode()));
        // An Integer hashes to its own value. The default 10000 is later multiplied twice more by
        // 31, so it contributes 10000*961 = 9610000 before any wrapping.
        result = ((result* 31)+((this.serviceStartupTimeoutMillis == null)? 0 :this.serviceStartupTimeoutMillis.hashCode()));
        result = ((result* 31)+((this.serviceConfigurations == null)? 0 :this.serviceConfigurations.hashCode()));
        result = ((result* 31)+((this.additionalProperties == null)? 0 :this.additionalProperties.hashCode()));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // The identity check returns early, before the long chain of field comparisons.
        if (other == this) {
            return true;
        }
        // instanceof rejects null and admits subclasses. Each pair of fields counts as equal when
        // both are null or when equals holds, and the chain stops at the first mismatch.
        if ((other instanceof ROGERConfiguration) == false) {
            return false;
        }
        ROGERConfiguration rhs = ((ROGERConfiguration) other);
        // An absent loadPluginsFromClasspath (null) and an explicit false make two configurations
        // unequal, even though callers read both as false.
        return (((((((((((((((((((((((this.name == rhs.name)||((this.name!= null)&&this.name.equals(rhs.name)))&&((this.description == rhs.description)||((this.description!= null)&&this.description.equals(rhs.description))))&&((this.pluginDirectories == rhs.pluginDirectories)||((this.pluginDirectories!= null)&&this.pluginDirectories.equals(rhs.pluginDirectories))))&&((this.pluginClassLoading == rhs.pluginClassLoading)||((this.pluginClassLoading!= null)&&this.pluginClassLoading.equals(rhs.pluginClassLoading))))&&((this.loadPluginsFromClasspath == rhs.loadPluginsFromClasspath)||((this.loadPluginsFromClasspath!= null)&&this.loadPluginsFromClasspath.equals(rhs.loadPluginsFromClasspath))))&&((this.requireSignedPluginContainers == rhs.requireSignedPluginContainers)||((this.requireSignedPluginContainers!= null)&&this.requireSignedPluginContainers.equals(rhs.requireSignedPluginContainers))))&&((this.pluginTrustStore == rhs.pluginTrustStore)||((this.pluginTrustStore!= null)&&this.pluginTrustStore.equals(rhs.pluginTrustStore))))&&((this.pluginTrustStorePassword == rhs.pluginTrustStorePassword)||((this.pluginTrustStorePassword!= null)&&this.pluginTrustStorePassword.equals(rhs.pluginTrustStorePassword))))&&((this.pluginTrustStoreType == rhs.pluginTrustStoreType)||((this.pluginTrustStoreType!= null)&&this.pluginTrustStoreType.equals(rhs.pluginTrustStoreType))))&&((this.pluginTrustStoreAlgorithm == rhs.pluginTrustStoreAlgorithm)||((this.pluginTrustStoreAlgorithm!= null)&&this.pluginTrustStoreAlgorithm.equals(rhs.pluginTrustStoreAlgorithm))))&&((this.dependencyDirectory == rhs.dependencyDirectory)||((this.dependencyDirectory!= null)&&this.dependencyDirectory.equals(rhs.dependencyDirectory))))&&((this.orchestratorQueuePlugin == rhs.orchestratorQueuePlugin)||((this.orchestratorQueuePlugin!= null)&&this.orchestratorQueuePlugin.equals(rhs.orchestratorQueuePlugin))))&&((this.policies == rhs.policies)||((this.policies!= null)&&this.policies.equals(rhs.policies))))&&((this.ifpConfigurationFile == rhs.ifpConfigurationFile)||((this.ifpConfigurationFile!= null)&&this.ifpConfigurationFile.equals(rhs.ifpConfigurationFile))))&&((this.remoteHosts == rhs.remoteHosts)||((this.remoteHosts!= null)&&this.remoteHosts.equals(rhs.remoteHosts))))&&((this.metricsConfiguration == rhs.metricsConfiguration)||((this.metricsConfiguration!= null)&&this.metricsConfiguration.equals(rhs.metricsConfiguration))))&&((this.eventManagerConfiguration == rhs.eventManagerConfiguration)||((this.eventManagerConfiguration!= null)&&this.eventManagerConfiguration.equals(rhs.eventManagerConfiguration))))&&((this.disruptionToleranceConfiguration == rhs.disruptionToleranceConfiguration)||((this.disruptionToleranceConfiguration!= null)&&this.disruptionToleranceConfiguration.equals(rhs.disruptionToleranceConfiguration))))&&((this.gatewayChainingConfigurations == rhs.gatewayChainingConfigurations)||((this.gatewayChainingConfigurations!= null)&&this.gatewayChainingConfigurations.equals(rhs.gatewayChainingConfigurations))))&&((this.serviceStartupTimeoutMillis == rhs.serviceStartupTimeoutMillis)||((this.serviceStartupTimeoutMillis!= null)&&this.serviceStartupTimeoutMillis.equals(rhs.serviceStartupTimeoutMillis))))&&((this.serviceConfigurations == rhs.serviceConfigurations)||((this.serviceConfigurations!= null)&&this.serviceConfigurations.equals(rhs.serviceConfigurations))))&&((this.additionalProperties == rhs.additionalProperties)||((this.additionalProperties!= null)&&this.additionalProperties.equals(rhs.additionalProperties))));
    }

    // Each constant's JSON string is identical to its name.
    public enum PluginClassLoading {

        /**
         * The field initializer looks this constant up by its string. Changing the string here
         * without changing the initializer makes every new ROGERConfiguration throw
         * IllegalArgumentException.
         */
        ONE_CLASS_LOADER_PER_PLUGIN_JAR("ONE_CLASS_LOADER_PER_PLUGIN_JAR"),
        /**
         * Never the field default, so a configuration only gets this constant from an explicit key
         * value.
         */
        ONE_CLASS_LOADER_PER_PLUGIN_DIRECTORY("ONE_CLASS_LOADER_PER_PLUGIN_DIRECTORY");
        /**
         * Built once in the static block and only read after that. HashMap accepts a null key, so
         * get(null) simply misses.
         */
        private final static Map<String, PluginClassLoading> CONSTANTS = new HashMap<String, PluginClassLoading>();

        static {
            // The static block runs after all constants are constructed, so values() returns both
            // constants with their value fields already set.
            for (PluginClassLoading c: values()) {
                // Keyed by value rather than name(), so lookups and output both follow value.
                CONSTANTS.put(c.value, c);
            }
        }

        private final String value;

        private PluginClassLoading(String value) {
            this.value = value;
        }

        @Override
        @JsonValue
        public String toString() {
            // @JsonValue makes this the JSON form, so the text written on save is exactly what
            // fromValue accepts and the enum survives a round trip.
            return this.value;
        }

        /**
         * Jackson calls this on input. The match is exact and case-sensitive; an unknown string or
         * null throws IllegalArgumentException.
         */
        @JsonCreator
        public static PluginClassLoading fromValue(String value) {
            // CONSTANTS is filled before any call can reach this line, because the static block
            // finishes during class initialisation.
            PluginClassLoading constant = CONSTANTS.get(value);
            if (constant == null) {
                // The exception message is the rejected input itself, for example "PER_JAR", so it
                // shows which value failed.
                throw new IllegalArgumentException(value);
            } else {
                // Returns the shared constant, so comparing against it with == works.
                return constant;
            }
        }

    }

}
