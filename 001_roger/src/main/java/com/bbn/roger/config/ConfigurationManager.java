package com.bbn.roger.config;

import com.bbn.roger.disruption_tolerance.DisruptionToleranceConfig;
import com.bbn.roger.disruption_tolerance.DisruptionToleranceConfigBuilder;
import com.bbn.roger.plugin.InProcessJavaPluginClassDescriptor;
import com.bbn.roger.plugin.InProcessJavaPluginLoader;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.disruption_tolerance.MessageSelectionCriteria;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RequiredPluginNotFoundException;
import com.bbn.roger.services.ServiceType;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Objects.requireNonNull;

/**
 * Process-wide holder of the running ROGERConfiguration. Every getter reads whatever was last
 * loaded or set.
 */
public final class ConfigurationManager {
    private ROGERConfiguration rogerConfig;
    private final ObjectMapper objectMapper = new ObjectMapper();

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class);
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private ConfigurationManager() {
    }

    /**
     * Retrieve the configuration manager singleton.
     *
     * @return A reference to the running {@link ConfigurationManager} instance.
     */
    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Load a new configuration file to replace the running configuration.
     *
     * @param configFilePath The path to the file on disk containing the JSON configuration.
     * @throws JsonProcessingException If the JSON configuration file is not properly formatted.
     * @throws IOException             The file at {@param configFilePath} could not be read.
     */
    public void load(String configFilePath) throws JsonProcessingException, IOException {

        // This local mapper shadows the field, so file loading does not use the shared mapper.
        ObjectMapper objectMapper = new ObjectMapper();
        File configFile = new File(configFilePath);

        ObjectReader reader = objectMapper.readerFor(ROGERConfiguration.class);

        // rogerConfig is replaced only after parsing succeeds, so a read or parse failure leaves
        // the running configuration as it was.
        rogerConfig = reader.readValue(configFile);
    }

    /**
     * Load a new configuration file to replace the running configuration.
     *
     * @param configURL The URL for the configuration file
     * @throws JsonProcessingException If the JSON configuration file is not properly formatted.
     * @throws IOException             If there was an error reading from the configURL
     */
    public void load(URL configURL) throws JsonProcessingException, IOException {
        // The whole resource is read into memory as UTF-8 before parsing begins.
        String configString = Resources.toString(configURL, Charsets.UTF_8);

        ObjectReader reader = objectMapper.readerFor(ROGERConfiguration.class);

        rogerConfig = reader.readValue(configString);
    }

    /**
     * Save the running configuration to a file.
     *
     * @param outfile Path to the output file that will hold the configuration.
     * @throws JsonGenerationException If there is an error creating JSON from the Java object.
     * @throws JsonMappingException    If there is an error assigning JSON values to Java objects.
     * @throws IOException             If there is an error writing to {@param outfile}.
     */
    public void saveConfigToFile(File outfile) throws JsonGenerationException, JsonMappingException, IOException {
        ObjectWriter writer = objectMapper.writerFor(ROGERConfiguration.class);
        // Overwrites outfile with pretty-printed JSON.
        writer.withDefaultPrettyPrinter().writeValue(outfile, rogerConfig);

        LOGGER.info("Wrote current configuration to file {}", outfile);
    }

    /**
     * Retrieve the running configuration as JSON object.
     *
     * @return The ROGER configuration as a {@link JsonNode} instance.
     */
    public JsonNode getConfigurationAsJSON() {
        return objectMapper.convertValue(rogerConfig, JsonNode.class);
    }

    /**
     * Retrieve a subset of the running configuration.
     *
     * @param configurationSubType the string corresponding to the name of a top-level field in the configuration file
     * @return A {@link JsonNode} containing the relevant piece of the configuration specified by
     *  {@param configurationSubType}.
     */
    public JsonNode getConfigurationAsJSON(String configurationSubType) {
        // A top-level field of that name wins; only without one does findValue search the whole
        // tree, returning the first same-named nested field. It returns null when no field matches.
        JsonNode configuration = getConfigurationAsJSON();
        JsonNode topLevel = configuration.get(configurationSubType);
        return topLevel != null ? topLevel : configuration.findValue(configurationSubType);
    }

    /**
     * Replace the running configuration with the one passed in argument.
     * @param rogerConfig ROGERConfiguration object that will replace the current object
     */
    public void setConfiguration(ROGERConfiguration rogerConfig) {
        this.rogerConfig = rogerConfig;
    }

    public ROGERConfiguration getConfiguration() {
        return rogerConfig;
    }

    /**
     * Get configuration for a specific plugin
     * @param pluginName String representing the name of the plugin
     * @return PluginConfiguration of the requested plugin
     */
    public PluginConfiguration getConfigurationForPlugin(String pluginName) {

        // Until load or setConfiguration has run, rogerConfig is null, and this and the other
        // lookups throw NullPointerException. pluginName must not be null. The first plugin with
        // that name across all services wins.
        for (ServiceConfiguration service : rogerConfig.getServiceConfigurations()) {
            for (PluginConfiguration pConfig : service.getPluginConfigurations()) {
                if (pluginName.equals(pConfig.getName())) {
                    return pConfig;
                }
            }
        }
        return null;
    }

    /**
     * Get configuration for a specific service
     * @param serviceType The type of the requested service
     * @return ServiceConfiguration of the requested service
     */
    public ServiceConfiguration getConfigurationForService(ServiceType serviceType) {

        List<ServiceConfiguration> services = rogerConfig.getServiceConfigurations();
        for (ServiceConfiguration service : services) {
            // TODO: Change it when we use ServiceType in the configuration
            if (serviceType.toString().equalsIgnoreCase(service.getServiceType().toString())) {
                return service;
            }
        }
        return null;
    }

    /**
     * Set Service Configuration based on its ServiceType
     * @param newConfig ServiceConfiguration to set
     */
    public void setServiceConfiguration(ServiceConfiguration newConfig) {

        ServiceConfiguration.ServiceType newConfigType = newConfig.getServiceType();

        ServiceConfiguration oldConfig = null;
        List<ServiceConfiguration> services = rogerConfig.getServiceConfigurations();
        // The loop does not stop at a match, so the last matching entry becomes oldConfig. Any
        // other entries of the same type stay in the list.
        for (ServiceConfiguration service : services) {
            // TODO: Change it when we use ServiceType in the configuration
            if (newConfigType.toString().equalsIgnoreCase(service.getServiceType().toString())) {
                oldConfig = service;
            }
        }
        if (oldConfig != null) {
            // The list held by the configuration is changed in place. The new entry goes to the
            // end, so replacing a service moves it after all the others.
            services.remove(oldConfig);
        }
        services.add(newConfig);
        rogerConfig.setServiceConfigurations(services);
        setConfiguration(rogerConfig);
    }

    /**
     * Builds one DisruptionToleranceConfig per configured network. A null required field fails
     * with a NullPointerException carrying the given message. An action name that is not a
     * MessageSelectionCriteria constant fails with IllegalArgumentException. Neither is caught
     * here, and a null disruption tolerance section also fails with NullPointerException.
     */
    public Set<DisruptionToleranceConfig> parseDisruptionToleranceConfiguration(
            InProcessJavaPluginLoader pluginLoader)
            throws InsufficientConfigurationException, RequiredPluginNotFoundException {
        try {
            DisruptionToleranceConfiguration config = getConfiguration().getDisruptionToleranceConfiguration();
            Set<DisruptionToleranceConfig> disruptionToleranceConfigs = new ConcurrentHashSet<>();
            List<Network> disruptionToleranceNetworksConfig = config.getNetworks();
            // iterate through all disruption tolerance networks to build a DisruptionToleranceConfig for
            // each one
            for (Network networkConfig : disruptionToleranceNetworksConfig) {

                DisruptionToleranceConfigBuilder builder = new DisruptionToleranceConfigBuilder();
                builder.setName(networkConfig.getName());
                // Collection of networkPluginNames to monitor for disruption
                builder.setNetworkPluginNames(new HashSet<>(networkConfig.getNetworkPlugins()));

                //parse the networkPlugins cleanupConnection handle
                String connectionCleanupConditionStr = requireNonNull(networkConfig.getCleanConnectionCondition(),
                        "Clean up connection condition cannot be null");
                PluginDescriptor connectionCleanupCondition = requireNonNull(
                        getDisruptionTolerancePluginDescriptor(
                                connectionCleanupConditionStr, pluginLoader),
                        "Clean up connection plugin descriptor cannot be null");
                builder.setConnectionCleanupCondition(connectionCleanupCondition);

                // requireNonNull covers only the map. A missing parameters object fails earlier,
                // with a plain NullPointerException on getAdditionalProperties; the same holds for
                // the other parameter blocks below.
                Map<String, Object> connectionCleanupParams = requireNonNull(
                        networkConfig.getCleanConnectionParameters().getAdditionalProperties(),
                        "Clean up connection parameters cannot be null");
                builder.setConnectionCleanupParameters(connectionCleanupParams);

                String cleanCacheConditionStr = requireNonNull(networkConfig.getCleanCacheCondition(),
                        "Clean up cache condition cannot be null");
                PluginDescriptor cacheCleanupCondition = requireNonNull(
                        getDisruptionTolerancePluginDescriptor(cleanCacheConditionStr, pluginLoader),
                        "Clean up cache plugin descriptor cannot be null");
                builder.setCacheCleanupCondition(cacheCleanupCondition);

                Map<String, Object> cacheCleanupParams = requireNonNull(
                        networkConfig.getCleanCacheParameters().getAdditionalProperties(),
                        "Clean up cache parameters cannot be null");
                builder.setCacheCleanupParameters(cacheCleanupParams);

                // if we have a disruptionNotifier and parameters add it to the configuration
                if (networkConfig.getDisruptionNotifier() != null) {
                    String notifierStr = networkConfig.getDisruptionNotifier();
                    PluginDescriptor disruptionNotifier = getDisruptionTolerancePluginDescriptor(notifierStr,
                            pluginLoader);
                    builder.setDisruptionNotifier(disruptionNotifier);

                    if (networkConfig.getDisruptionNotifierParameters() != null) {
                        Map<String, Object> disruptionNotifierParams = networkConfig.getDisruptionNotifierParameters()
                                .getAdditionalProperties();
                        builder.setDisruptionNotifierParams(disruptionNotifierParams);
                    }
                }

                // Parse the disruption task handler
                String disruptionTaskStr = requireNonNull(networkConfig.getDisruptionScheduler(),
                        "Disruption Task cannot be null");
                PluginDescriptor disruptionTask = requireNonNull(
                        getDisruptionTolerancePluginDescriptor(disruptionTaskStr, pluginLoader),
                        "Disruption task plugin descriptor cannot be null");
                builder.setDisruptionScheduler(disruptionTask);

                Map<String, Object> disruptionTaskParams = requireNonNull(
                        networkConfig.getDisruptionSchedulerParameters().getAdditionalProperties(),
                        "Disruption task parameters cannot be null");
                builder.setDisruptionSchedulerParameters(disruptionTaskParams);

                String disruptionActionStr = requireNonNull(networkConfig.getDisruptionAction(),
                        "Disruption action cannot be null");
                // valueOf needs the exact constant name, case included.
                MessageSelectionCriteria disruptionAction = MessageSelectionCriteria.valueOf(disruptionActionStr);
                LOGGER.info("Disruption action: {}", disruptionAction.name());
                builder.setDisruptionAction(disruptionAction);

                String normalTaskStr = requireNonNull(networkConfig.getNormalScheduler(),
                        "Normal task cannot be null");
                PluginDescriptor normalTask = requireNonNull(
                        getDisruptionTolerancePluginDescriptor(normalTaskStr, pluginLoader),
                        "Normal task plugin descriptor cannot be null");
                builder.setNormalScheduler(normalTask);

                Map<String, Object> normalTaskParams = requireNonNull(
                        networkConfig.getNormalSchedulerParameters().getAdditionalProperties(),
                        "Normal task parameters cannot be null");
                builder.setNormalSchedulerParameters(normalTaskParams);

                String normalActionStr = requireNonNull(networkConfig.getNormalAction(),
                        "Normal action cannot be null");
                MessageSelectionCriteria normalAction = MessageSelectionCriteria.valueOf(normalActionStr);
                LOGGER.info("Normal action: {}", normalAction.name());
                builder.setNormalAction(normalAction);

                // get the handle normal disconnection flag.
                Boolean handleNormalDisconnections = networkConfig.getHandleNormalDisconnections();
                // An absent flag means normal disconnections are not handled.
                if (handleNormalDisconnections == null) {
                    handleNormalDisconnections = false;
                }
                LOGGER.info("Handle normal disconnections: {}", handleNormalDisconnections);
                builder.setHandleNormalDisconnections(handleNormalDisconnections);

                // Build the config
                DisruptionToleranceConfig disruptionToleranceConfig = builder.build();
                disruptionToleranceConfigs.add(disruptionToleranceConfig);
            }
            return disruptionToleranceConfigs;
        } catch (InstantiationException e) {
            throw new InsufficientConfigurationException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Gets a PluginDescriptor for a named Plugin.
     *
     * @param name                  The name of the plugin whose descriptor should be retrieved.
     * @param inProcessJavaPluginLoader The loader to use to read the plugin class.
     * @return The {@link PluginDescriptor} for the specified plugin class.
     */
    private PluginDescriptor getDisruptionTolerancePluginDescriptor(String name,
            InProcessJavaPluginLoader inProcessJavaPluginLoader)
            throws RequiredPluginNotFoundException, InstantiationException {
        InProcessJavaPluginClassDescriptor classDescriptor = inProcessJavaPluginLoader.getPluginClassDescriptor(name);
        PluginDescriptor pluginDescriptor = new PluginDescriptor(classDescriptor, name);
        // Every call registers a new descriptor with the loader, even for a name already seen. A
        // plugin named both as a cleanup condition and as a scheduler is therefore registered
        // twice. A failure later in the network loop leaves the descriptors registered so far in
        // place.
        inProcessJavaPluginLoader.addPluginDescriptor(pluginDescriptor);
        return pluginDescriptor;
    }

    @Override
    public String toString() {
        return getConfigurationAsJSON().toString();
    }
}
