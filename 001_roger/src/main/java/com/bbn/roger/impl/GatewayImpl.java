/*
 * Builds, runs and tears down a gateway made of services, plugins, an orchestrator and an event
 * manager, all driven by the configuration held in the shared ConfigurationManager. Setup has two
 * phases, each under the gateway's lock. First, instantiate creates the pipeline executor, the
 * reporting and event managers, the policies, the plugin loaders and one instance per configured
 * service. Second come plugin loading, the orchestrator, the shared service and plugin contexts,
 * service configuration, bridges and the pipeline builder, in that order, each using what earlier
 * steps produced. start and stop run each service on its own thread and poll it against a
 * configured timeout, and shutdown releases and clears the gateway's state. Plugins can also be
 * added or removed at runtime, and those changes are written into the configuration so it can be
 * saved to a file.
 */
package com.bbn.roger.impl;

import com.bbn.roger.Gateway;
import com.bbn.roger.ServiceNotStartedException;
import com.bbn.roger.bridge.DisruptionToleranceBridge;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.bridge.MessageStatusMonitorImpl;
import com.bbn.roger.config.ConfigurationManager;
import com.bbn.roger.config.EventManagerConfiguration;
import com.bbn.roger.config.MetricsConfiguration;
import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.config.ROGERConfiguration;
import com.bbn.roger.config.RemoteHost;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.disruption_tolerance.ConnectionSynchronizerImpl;
import com.bbn.roger.disruption_tolerance.DisruptionToleranceConfig;
import com.bbn.roger.event.BasicEventManager;
import com.bbn.roger.event.DefaultEventManagerHolder;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.gateway_chaining.GatewayChainingManager;
import com.bbn.roger.orchestration.DefaultInternalOrchestrator;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.orchestration.OrchestratorProxy;
import com.bbn.roger.orchestration.ifp.IFPException;
import com.bbn.roger.orchestration.ifp.IFPManagerImpl;
import com.bbn.roger.orchestration.ifp.InformationFlowPolicy;
import com.bbn.roger.orchestration.pipeline.PipelineBuilderFactory;
import com.bbn.roger.orchestration.pipeline.PipelineExecutor;
import com.bbn.roger.plugin.CorePluginContext;
import com.bbn.roger.plugin.IFPManager;
import com.bbn.roger.plugin.InProcessJavaPluginClassDescriptor;
import com.bbn.roger.plugin.InProcessJavaPluginLoader;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.RemotePluginBootstrap;
import com.bbn.roger.plugin.RemotePluginDescriptor;
import com.bbn.roger.plugin.RemotePluginLoader;
import com.bbn.roger.plugin.SecuredJarVerifierException;
import com.bbn.roger.plugin.UtilityPluginManager;
import com.bbn.roger.plugin.example.ArrayBlockingQueuePlugin;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MultiException;
import com.bbn.roger.plugin.exception.PluginLoaderException;
import com.bbn.roger.plugin.exception.RequiredPluginNotFoundException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.api.MessageCallback;
import com.bbn.roger.plugin.io.api.MessageCreator;
import com.bbn.roger.plugin.io.api.ProgrammaticInputPlugin;
import com.bbn.roger.plugin.io.api.ProgrammaticOutputPlugin;
import com.bbn.roger.plugin.serialization.Serializer;
import com.bbn.roger.policy.PolicyManagerImpl;
import com.bbn.roger.reporting.ReportingManager;
import com.bbn.roger.services.AbstractService;
import com.bbn.roger.services.AbstractTaskProcessingService;
import com.bbn.roger.services.ProgrammaticService;
import com.bbn.roger.services.ServiceContext;
import com.bbn.roger.services.ServiceType;
import com.bbn.roger.services.SynchronizationService;
import com.bbn.roger.services.disruption_tolerance.DisruptionToleranceService;
import com.bbn.roger.services.io.NetworkCommunicationService;
import com.bbn.roger.services.serialization.SerializerImpl;
import com.bbn.roger.storage.CommonStore;
import com.bbn.roger.storage.TreeCommonStore;
import com.bbn.roger.synchronization.SynchronizationServiceProxy;
import com.bbn.roger.synchronization.SynchronizationServiceProxyImpl;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most steps take the gateway's own monitor, so configuration, start, stop, shutdown and plugin
 * changes from different threads run one at a time. setStarted's notifyAll uses the same monitor,
 * so other code can wait on the gateway until it has started.
 */
public class GatewayImpl implements Gateway {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayImpl.class);

    /**
     * Shared singleton read by every load, lookup and plugin change in this class. Configuration
     * must already be loaded into it, through loadConfigurationFile or otherwise, before
     * instantiate runs.
     */
    private final ConfigurationManager configMgr = ConfigurationManager.getInstance();
    /**
     * Made fresh by loadPolicies on each instantiate and passed into both contexts by
     * assembleContext.
     */
    private PolicyManagerImpl policyManager;

    private InProcessJavaPluginLoader inProcessJavaPluginLoader;

    private RemotePluginLoader remotePluginLoader;

    private RemotePluginBootstrap remotePluginBootstrap;
    /**
     * Built by loadOrchestrator once plugins are loaded; the null checks in stop and shutdown
     * cover a gateway that never got that far.
     */
    private DefaultInternalOrchestrator orchestrator;

    /*
     * Executes plugin pipelines.
     */
    private PipelineExecutor pipelineExec;
    /**
     * Set by loadEventManagers and registered with DefaultEventManagerHolder. start, startServices
     * and stopServices publish status events through it, and shutdown nulls it after unregistering
     * it.
     */
    private EventManager defaultEventManager;

    /*
     * This context wraps access to facilities provided by the various services.
     */
    private ServiceContext serviceContext;

    /*
     * This context wraps access to facilities provided by the various services. Builders of
     * plugins can use the public-interface of this context to build plugins.
     */
    private PluginContext pluginContext;

    /**
     * One policy object shared by the orchestrator, the IFPManagerImpl in both contexts and the
     * pipeline builder; instantiate and shutdown each replace it with a new one.
     */
    private InformationFlowPolicy ifp;

    /* Not thread-safe. Every access should synchronize on this */
    private final Map<ServiceType, AbstractService> services = new HashMap<>();
    /**
     * Null when metrics are absent or turned off. It is still passed to the event manager,
     * orchestrator, message status monitor and both contexts, which then receive null.
     */
    private ReportingManager reportingManager;

    /**
     * Holds registrations from addOutputPlugin and addInputPlugin, whose values are MessageCreator
     * or MessageCallback objects. Only configureProgrammaticService reads them, so a registration
     * has an effect only if configuration runs after it. Input and output share this one map, so
     * reusing a name replaces the earlier entry.
     */
    private final Map<String, Object> dynamicAPIMethods = new HashMap<>();
    /**
     * Created by loadBridges only when disruption tolerance is in use; otherwise it stays null and
     * its getter returns null.
     */
    private DisruptionToleranceBridge disruptionToleranceBridge;
    /**
     * Parsed during configuration only when disruption tolerance is in use, before loadBridges
     * passes it to the bridge.
     */
    private Set<DisruptionToleranceConfig> disruptionToleranceConfigs;

    /**
     * Set only after the last configuration step. addPlugin uses it to choose between building the
     * plugin now and only recording its configuration.
     */
    private boolean gatewayConfigured = false;
    /**
     * Read and written under the gateway's monitor. setStarted(true) clears gatewayShutdown and
     * shutdown sets it, so a restarted gateway no longer reports being shut down.
     */
    private boolean gatewayStarted = false;
    private boolean gatewayShutdown = false;

    /**
     * Fills the shared ConfigurationManager; nothing from the file is used until instantiate and
     * the configure steps query that manager.
     */
    @Override
    public void loadConfigurationFile(String configFilepath) throws IOException {
        LOGGER.info("Loading configuration from: " + configFilepath);
        configMgr.load(configFilepath);
        LOGGER.debug("Done loading configuration from: {}", configFilepath);
    }

    /**
     * First setup phase, where order matters. The executor must exist before loadReportingManager
     * gives it the reporting manager. The reporting manager must exist before the event manager
     * that receives it, and the event manager before loadPolicies passes it to the policy manager.
     * clear() empties the executor returned by getInstance before anything new is registered in
     * it.
     */
    public void instantiate() throws InsufficientConfigurationException, ClassNotFoundException,
            InstantiationException, IllegalAccessException, RogerInstantiationException {
        synchronized (this) {
            pipelineExec = PipelineExecutor.getInstance();
            pipelineExec.clear();
            ifp = new InformationFlowPolicy();

            // First, instantiate the reporting manager
            loadReportingManager();

            loadEventManagers();

            // Load policies, and put them in to the policy manager.
            loadPolicies();

            initPluginLoader();

            instantiateServices();
        }
    }

    /**
     * Second setup phase, for callers that ran instantiate on their own. Plugins load first
     * because loadOrchestrator looks up the queue plugin's class descriptor in the loader. The
     * orchestrator comes before assembleContext, since both contexts capture it. The contexts come
     * before configureServices, which passes them to every service, and disruption tolerance
     * configs are parsed before loadBridges uses them.
     */
    public void loadPluginsAndFinishConfiguring(CommonStore commonStore) throws
            InstantiationException, IllegalAccessException, IFPException, IOException, RequiredPluginNotFoundException,
            RogerInstantiationException, SecuredJarVerifierException, PluginLoaderException, ClassNotFoundException,
            InsufficientConfigurationException, URISyntaxException {
        synchronized (this) {
            // Load plugins from configuration, or load defaults
            loadPlugins();

            // Load the orchestrator.
            loadOrchestrator();

            // Load the context, using the service context and plugin context.
            assembleContext(commonStore, configMgr);

            /*
             * Load disruption tolerance configuration
             */
            if (isUsingDisruptionTolerance()) {
                // The parser is given the plugin loader, which loadPlugins has already filled.
                disruptionToleranceConfigs = configMgr
                        .parseDisruptionToleranceConfiguration(inProcessJavaPluginLoader);
            }

            configureServices();
            loadBridges();
            // Runs last: the pipeline builder takes the plugin context and policy built above, and
            // by now configureService has set the task processing services on the executor.
            loadPipelineBuilder();

            // Gateway is complete.
            gatewayConfigured = true;
        }
    }

    /**
     * Runs both phases in one call. instantiate takes and releases the gateway's lock on its own.
     * The rest repeats the steps of loadPluginsAndFinishConfiguring under the lock again. The
     * given store becomes the common store of both contexts.
     */
    public void configureAndInitializeComponents(CommonStore commonStore) throws
            InsufficientConfigurationException, InstantiationException, SecurityException,
            IllegalAccessException, ClassNotFoundException, RogerInstantiationException, IOException,
            RequiredPluginNotFoundException, MultiException, URISyntaxException {
        instantiate();
        synchronized (this) {
            // Load plugins from configuration, or load defaults
            loadPlugins();

            // Load the orchestrator.
            loadOrchestrator();

            // Load the context, using the service context and plugin context.
            assembleContext(commonStore, configMgr);

            /*
             * Load disruption tolerance configuration
             */
            if (isUsingDisruptionTolerance()) {
                disruptionToleranceConfigs = configMgr
                        .parseDisruptionToleranceConfiguration(inProcessJavaPluginLoader);
            }

            configureServices();
            loadBridges();
            loadPipelineBuilder();

            // Gateway is complete.
            gatewayConfigured = true;
        }
    }

    /**
     * Convenience form that supplies a new TreeCommonStore.
     */
    @Override
    public void configureAndInitializeComponents() throws InsufficientConfigurationException,
            InstantiationException, SecurityException, IllegalAccessException,
            ClassNotFoundException, RogerInstantiationException, IOException,
            RequiredPluginNotFoundException, MultiException, URISyntaxException {
        configureAndInitializeComponents(new TreeCommonStore());
    }

    /**
     * Needs a ProgrammaticService instance, which instantiateServices creates only when that
     * service has a configuration. After the plugins are added, the service is set on the pipeline
     * executor again; a failure there is rethrown as InsufficientConfigurationException.
     */
    public void addConfiguredOutputPlugins(Map<String, ProgrammaticOutputPlugin> plugins)
            throws InsufficientConfigurationException, InstantiationException {
        if (!services.containsKey(ServiceType.ProgrammaticService)) {
            throw new InsufficientConfigurationException(
                    "Programmatic Service has not been instantiated. Is it in your configuration?");
        }
        ProgrammaticService pService = (ProgrammaticService) services
                .get(ServiceType.ProgrammaticService);
        pService.addConfiguredOutputPlugins(plugins);

        try {
            pipelineExec.setService(ServiceType.ProgrammaticService, pService);
        } catch (RogerInstantiationException e) {
            throw new InsufficientConfigurationException("Problem updating programmatic service", e);
        }
    }

    /**
     * Same precondition as addConfiguredOutputPlugins, but the service is not set on the pipeline
     * executor again.
     */
    public void addConfiguredInputPlugins(Map<String, ProgrammaticInputPlugin<?>> plugins)
            throws InsufficientConfigurationException {
        if (!services.containsKey(ServiceType.ProgrammaticService)) {
            throw new InsufficientConfigurationException(
                    "Programmatic Service has not been instantiated. Is it in your configuration?");
        }
        ProgrammaticService pService = (ProgrammaticService) services
                .get(ServiceType.ProgrammaticService);
        pService.addConfiguredInputPlugins(plugins);
    }

    /**
     * Creates one instance for each ServiceType that has a configuration. SerializationService is
     * created even without one, because configureSerializationService always configures it. A type
     * already in the map keeps its instance, so a repeated call does not replace services.
     * Instances come from the no-argument constructor of the class each ServiceType names.
     */
    private void instantiateServices() throws InstantiationException, IllegalAccessException {
        for (ServiceType sType : ServiceType.values()) {
            ServiceConfiguration serviceConfig = configMgr.getConfigurationForService(sType);
            if ((serviceConfig == null) && (sType != ServiceType.SerializationService)) {
                LOGGER.info("No configuration found for {} service", sType);
            } else {
                if (services.containsKey(sType)) {
                    LOGGER.info("Service {} already instantiated", sType);
                } else {
                    @SuppressWarnings("unchecked")
                    AbstractService serviceInstance = sType.getServiceClass().newInstance();
                    services.put(sType, serviceInstance);
                    LOGGER.info("Instantiated service {}", sType);
                }
            }
        }
    }

    protected PipelineExecutor getPipelineExec() {
        return pipelineExec;
    }

    protected InformationFlowPolicy getIfp() {
        return ifp;
    }

    /**
     * Returns the map itself, not a copy; the field's rule of synchronizing on this gateway
     * applies to callers too.
     */
    protected Map<ServiceType, AbstractService> retrieveServices() {
        return this.services;
    }

    /**
     * Services start first, and if any fails to report started, startServices throws before the
     * started flag is set. Only then are waiters woken, two status events published and the
     * orchestrator started. A chaining manager exists only when chaining is configured; a failure
     * to start it is logged and does not undo the start.
     */
    @Override
    public void start() throws RogerInstantiationException {
        synchronized (this) {
            startServices();
            setStarted(true);
            defaultEventManager.publishEvent("Gateway started",
                    EventName.ROGER_STATUS_KEY.getEventKey());
            defaultEventManager.publishEvent("Gateway started",
                    EventName.GATEWAY_STARTED.getEventKey());
            this.orchestrator.start();
            // start the GatewayChainingManager thread.
            if (this.serviceContext.getGatewayChainingManager() != null) {
                try {
                    this.serviceContext.getGatewayChainingManager().start();
                } catch (Exception e) {
                    LOGGER.error("Unable to start GatewayChainingManager", e);
                }
            }
        }
    }

    /**
     * The null checks let stop run on a gateway that was never fully configured, which happens
     * when shutdown calls it. Services stop before the orchestrator and chaining manager.
     * stopServices only logs services that fail to stop, and setStarted(false) wakes no waiters.
     */
    @Override
    public void stop() {
        synchronized (this) {
            stopServices();
            if (orchestrator != null) {
                orchestrator.stop();
            }
            if (this.serviceContext != null && this.serviceContext.getGatewayChainingManager() != null) {
                try {
                    this.serviceContext.getGatewayChainingManager().stop();
                } catch (final Exception e) {
                    LOGGER.error("Unable to stop GatewayChainingManager", e);
                }
            }
            setStarted(false);
        }
    }

    /**
     * Calls stop first, which is allowed because Java monitors are reentrant, then releases
     * components one by one. The event manager is removed from DefaultEventManagerHolder before it
     * is stopped and nulled.
     */
    @Override
    public void shutdown() {
        LOGGER.info("ROGER is shutting down...");
        synchronized (this) {
            stop();
            if (defaultEventManager != null) {
                DefaultEventManagerHolder.getInstance().setDefaultEventManager(null);
                defaultEventManager.stop();
                defaultEventManager = null;
            }
            if (this.remotePluginLoader != null) {
                remotePluginLoader.clearPluginDescriptors();
            }
            if (this.inProcessJavaPluginLoader != null) {
                this.inProcessJavaPluginLoader.reset();
            }
            if (this.reportingManager != null) {
                this.reportingManager.shutdown();
            }
            // pipelineExec is set only by instantiate; a failed configuration load leaves it null.
            if (pipelineExec != null) {
                pipelineExec.clear();
            }
            // shutdownServices publishes no events, which matters because defaultEventManager is
            // already null here. It waits only for services that still report started after stop.
            shutdownServices();
            // Emptying the map lets a later instantiate create fresh service instances instead of
            // keeping these.
            services.clear();
            dynamicAPIMethods.clear();
            if (orchestrator != null) {
                orchestrator.shutdown();
            }

            // The contexts nulled below are rebuilt only by another run of the configuration
            // steps.
            ifp = new InformationFlowPolicy();
            this.serviceContext = null;
            this.pluginContext = null;
            LOGGER.info("Finished shutting down gateway");
            // Stays true until a later start calls setStarted(true).
            gatewayShutdown = true;
        }
    }

    /**
     * Only the change to started has side effects: the shutdown flag is cleared and threads
     * waiting on this gateway's monitor are woken. Callers that already hold the monitor can call
     * this because the lock is reentrant.
     */
    private void setStarted(boolean status) {
        synchronized (this) {
            gatewayStarted = status;
            if (gatewayStarted) {
                gatewayShutdown = false;
                LOGGER.debug("Notifying all waiting threads that the ROGER Gateway has started.");
                this.notifyAll();
            }
        }
    }

    /**
     * Reading under the monitor makes a value written by another thread in start or stop visible
     * here.
     */
    @Override
    public boolean isStarted() {
        boolean gatewayStarted;
        synchronized (this) {
            gatewayStarted = this.gatewayStarted;
        }
        return gatewayStarted;
    }

    @Override
    public boolean isShutdown() {
        boolean gatewayShutdown;
        synchronized (this) {
            gatewayShutdown = this.gatewayShutdown;
        }
        return gatewayShutdown;
    }

    /**
     * True only when all three are present: a NetworkCommunication service configuration, a
     * disruption tolerance block in the top-level configuration, and a SynchronizationService
     * configuration. If any is missing the feature is off, and loadBridges falls back to the
     * message status monitor when network communication alone is configured.
     */
    private boolean isUsingDisruptionTolerance() {
        return ((configMgr.getConfigurationForService(ServiceType.NetworkCommunication) != null) &&
                (configMgr.getConfiguration()
                        .getDisruptionToleranceConfiguration() != null) &&
                (configMgr.getConfigurationForService(ServiceType.SynchronizationService) != null));
    }

    private boolean isUsingNetworkCommunication() {
        return configMgr.getConfigurationForService(ServiceType.NetworkCommunication) != null;
    }

    /**
     * Must run after loadEventManagers, because the policy manager is configured with the default
     * event manager. Each call makes a new PolicyManagerImpl.
     */
    private void loadPolicies() throws InsufficientConfigurationException,
            RogerInstantiationException {

        LOGGER.info("Loading policies...");

        /* Introduce our tables in to the policy manager */
        policyManager = new PolicyManagerImpl();
        policyManager.configure(configMgr, this.defaultEventManager);

        policyManager.initialize();
    }

    /**
     * Signed-container checking is on only for a Boolean that is non-null and true. Null or false
     * takes the unsigned path, with every trust-store argument null. The signed path passes the
     * configured trust store path, password, type and algorithm through unchanged. The remote
     * loader is created in both cases, and loadPlugins needs both loaders.
     */
    private void initPluginLoader() throws SecuredJarVerifierException, InstantiationException {
        LOGGER.info("Initializing InProcessJavaPluginLoader...");

        Boolean requireSignedPluginContainers = configMgr.getConfiguration()
                .getRequireSignedPluginContainers();
        ROGERConfiguration.PluginClassLoading classLoadingConfig = configMgr.getConfiguration()
                .getPluginClassLoading();

        if ((requireSignedPluginContainers != null) && (requireSignedPluginContainers == true)) {

            String pluginTrustStore = configMgr.getConfiguration().getPluginTrustStore();
            String pluginTrustStorePassword = configMgr.getConfiguration()
                    .getPluginTrustStorePassword();

            String trustStoreType;
            String algorithm;

            trustStoreType = configMgr.getConfiguration().getPluginTrustStoreType();
            algorithm = configMgr.getConfiguration().getPluginTrustStoreAlgorithm();

            inProcessJavaPluginLoader = InProcessJavaPluginLoader.initInstance(
                    classLoadingConfig,
                    true, pluginTrustStore, pluginTrustStorePassword,
                    trustStoreType, algorithm);
            LOGGER.info("Initialized InProcessJavaPluginLoader with"
                    + " requireSignedPluginContainers == true");
        } else {
            inProcessJavaPluginLoader = InProcessJavaPluginLoader.initInstance(classLoadingConfig,
                    false, null, null, null, null);
            LOGGER.info("Initialized InProcessJavaPluginLoader with"
                    + " requireSignedPluginContainers == false");
        }
        LOGGER.info("Initializing Remote Plugin Loader...");
        remotePluginLoader = RemotePluginLoader.initInstance();
        LOGGER.info("Initialized Remote Plugin Loader");
    }

    /**
     * Only stores the callback. It becomes an output plugin of ProgrammaticService when
     * configureProgrammaticService runs, and only if that service has a configuration.
     */
    public void addOutputPlugin(String name, MessageCallback callback) {
        dynamicAPIMethods.put(name, callback);
    }

    /**
     * Stored beside the output callbacks; configureProgrammaticService tells them apart with
     * instanceof MessageCreator.
     */
    public <T> void addInputPlugin(String name, MessageCreator<T> creator) {
        dynamicAPIMethods.put(name, creator);
    }

    /**
     * Throws at once when no instance of the service type exists. Before configuration has
     * finished, no plugin is built and null is returned; only its configuration is recorded, for
     * the configure steps to read later. After configuration, the name is checked against the
     * in-process descriptors and the plugin is built right away with the current plugin context.
     * Either way the plugin's configuration is appended to its service's configuration, which is
     * created if missing.
     */
    public Plugin addPlugin(ServiceType serviceType, PluginDescriptor pluginDescriptor,
            PluginConfiguration pluginConfiguration)
            throws AbstractPluginException, InstantiationException, IllegalAccessException,
            RogerInstantiationException, IOException {

        synchronized (this) {

            Plugin plugin = null;
            AbstractService service = services.get(serviceType);
            if (service == null) {
                LOGGER.error("No service of type {} has been configured. Can't add plugin: {}",
                        serviceType, pluginDescriptor);
                throw new InstantiationException(
                        "Required service (" + serviceType + ") is missing for plugin.");
            }

            if (gatewayConfigured) {
                Map<String, PluginDescriptor> inProcessPluginDescs = inProcessJavaPluginLoader
                        .getPluginDescriptors();
                // Names must be unique among in-process descriptors, so a duplicate is rejected
                // before the service is touched. The name is then reserved before the service
                // builds the plugin.
                if (inProcessPluginDescs.containsKey(pluginDescriptor.getPluginName())) {
                    throw new InsufficientConfigurationException(
                            "Already have a plugin named " + pluginDescriptor.getPluginName());
                }
                inProcessPluginDescs.put(pluginDescriptor.getPluginName(), pluginDescriptor);
                try {
                    plugin = service.addPlugin(pluginDescriptor, pluginConfiguration, getPluginContext());
                } catch (Exception e) {
                    // A failed add releases the name, so the plugin can be added again.
                    inProcessPluginDescs.remove(pluginDescriptor.getPluginName());
                    throw e;
                }
            }

            /**
             * Add plugin configuration to the list of known configurations.
             */
            ServiceConfiguration serviceconfig = configMgr.getConfigurationForService(serviceType);
            // No configuration yet for this type, so one is made whose configuration-side
            // ServiceType is found by fromValue from the runtime type's string form.
            if (serviceconfig == null) {
                serviceconfig = new ServiceConfiguration();
                serviceconfig
                        .setServiceType(ServiceConfiguration.ServiceType.fromValue(serviceType.toString()));
                configMgr.setServiceConfiguration(serviceconfig);
            }

            // Appended after configuration too, so saveCurrentConfiguration lists plugins added at
            // runtime. Before configuration there is no name check, so adding the same plugin
            // twice appends it twice.
            serviceconfig.getPluginConfigurations().add(pluginConfiguration);

            return plugin;
        }
    }

    /**
     * Asks each service in turn and stops at the first one that returns the plugin; only that
     * service's configuration drops entries with the same name. Returns null, with the
     * configuration unchanged, when no service holds a plugin of that name.
     */
    public synchronized Plugin removePlugin(String pluginName) {
        for (AbstractService service : services.values()) {
            Plugin plugin = service.removePlugin(pluginName);
            if (plugin != null) {
                ServiceConfiguration serviceConfig = configMgr
                        .getConfigurationForService(service.getServiceType());
                if (serviceConfig != null) {
                    serviceConfig.getPluginConfigurations()
                            .removeIf(pluginConfig -> pluginName.equals(pluginConfig.getName()));
                }
                return plugin;
            }
        }
        return null;
    }

    /**
     * Writes the shared configuration to the given file, including the plugin changes made through
     * addPlugin and removePlugin.
     */
    public void saveCurrentConfiguration(File destination)
            throws JsonGenerationException, JsonMappingException, IOException {
        configMgr.saveConfigToFile(destination);
    }

    /**
     * Passes a message to the programmatic service for the named plugin.
     *
     * @param pluginName
     *         Name of plugin to associate message with
     * @param message
     *         object to be processed
     */
    public <T> void addMessage(String pluginName, T message) {
        // The service is looked up on each call; it exists only when ProgrammaticService had a
        // configuration at instantiate.
        ProgrammaticService programmaticService = (ProgrammaticService) services
                .get(ServiceType.ProgrammaticService);
        programmaticService.addMessage(pluginName, message);
    }

    /**
     * Adds a message with static metadata.
     *
     * @see #addMessage(String, Object)
     */
    public <T> void addMessage(String pluginName, T message, Map<String, Object> initialMetadata) {
        ProgrammaticService programmaticService = (ProgrammaticService) services
                .get(ServiceType.ProgrammaticService);
        programmaticService.addMessage(pluginName, message, initialMetadata);
    }

    /**
     * Counts descriptors after the built-in and test plugins, then again after the configured
     * external plugins, and logs the difference. For example, 12 after the first step and 15 after
     * the second logs 3 additional plugins. Remote host definitions load last, and
     * configureService resolves each remote plugin's hostID against them.
     */
    private void loadPlugins() throws SecuredJarVerifierException, PluginLoaderException,
            InstantiationException, JsonProcessingException, ClassNotFoundException, IOException {

        LOGGER.info("Loading BuiltIn plugins....");
        this.inProcessJavaPluginLoader.loadBuiltInPlugins();
        this.inProcessJavaPluginLoader.loadTestPlugins();
        int numberOfBuiltInPlugins = inProcessJavaPluginLoader.getPluginClassDescriptors().size();
        LOGGER.info("Loaded {} BuiltIn plugins", numberOfBuiltInPlugins);

        // Load external plugins specified in the config file
        LOGGER.info("Loading external plugins....");
        this.inProcessJavaPluginLoader.loadPlugins(configMgr);
        LOGGER.info("Loaded {} additional in-process plugins",
                (inProcessJavaPluginLoader.getPluginClassDescriptors().size() - numberOfBuiltInPlugins));
        LOGGER.debug("Loading remote hosts config...");
        remotePluginLoader.loadRemoteHostsConfig(configMgr);
        LOGGER.info("Loaded {} remote host configs", remotePluginLoader.getNumberOfRemoteHostIDs());
    }

    /**
     * This method will read in the configured reporting level and reporting interval for the
     * ReportingManager. These should have already been configured in the configuration file. The
     * reporting manager will be passed to all services/components as well.
     */
    private void loadReportingManager() throws InsufficientConfigurationException {

        // Only a metrics block with useReportingManager set creates a manager. Otherwise
        // reportingManager is set to null, and every later consumer gets null.
        MetricsConfiguration mConfig = configMgr.getConfiguration().getMetricsConfiguration();
        if ((mConfig != null) && mConfig.getUseReportingManager()) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends ReportingManager> clazz = (Class<? extends ReportingManager>) Class
                        .forName(mConfig.getReportingManagerClass());
                // Because of erasure the unchecked cast above checks nothing. A configured class
                // that is not a ReportingManager fails here, on assignment, with the
                // ClassCastException caught below.
                reportingManager = clazz.newInstance();
            } catch (ClassCastException cce) {
                throw new InsufficientConfigurationException(
                        "ReportingManager in metrics configuration, "
                                + mConfig.getReportingManagerClass() + ", doesn't extend ReportingManager",
                        cce);
            } catch (NoClassDefFoundError | ClassNotFoundException | InstantiationException
                    | IllegalAccessException e) {
                throw new InsufficientConfigurationException(
                        "Problem loading configured ReportingManager class: "
                                + mConfig.getReportingManagerClass(),
                        e);
            }
            // Needs pipelineExec, which instantiate assigns before calling this method.
            pipelineExec.setReportingManager(reportingManager);
            reportingManager
                    .configure(
                            configMgr.getConfiguration().getMetricsConfiguration()
                                    .getReportingInterval(),
                            configMgr.getConfiguration().getMetricsConfiguration().getReportingLevel());
            LOGGER.info("using reporting manager: {}", reportingManager);
            // Registers every plugin name from every service configuration with the manager up
            // front.
            for (ServiceConfiguration serviceConfiguration : configMgr.getConfiguration()
                    .getServiceConfigurations()) {
                for (PluginConfiguration pluginConfiguration : serviceConfiguration
                        .getPluginConfigurations()) {
                    reportingManager.addPluginName(pluginConfiguration.getName());
                }
            }
        } else {
            reportingManager = null;
            LOGGER.info("Not using reporting manager");
        }
    }

    /**
     * Without an event manager block, a BasicEventManager is used with no bus name and no extra
     * properties. With one, the named class is created by reflection, named defaultBus and
     * configured with the block's additional properties. Reflection errors propagate unwrapped,
     * unlike in loadReportingManager. The manager is placed in DefaultEventManagerHolder before it
     * starts, and loadPolicies, assembleContext and the status events depend on it.
     */
    private void loadEventManagers()
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            InsufficientConfigurationException {
        EventManagerConfiguration eventManagerConfig = configMgr.getConfiguration()
                .getEventManagerConfiguration();
        if (eventManagerConfig == null) {
            defaultEventManager = new BasicEventManager();
            defaultEventManager.setReportingManager(reportingManager);
        } else {
            @SuppressWarnings("unchecked")
            Class<? extends EventManager> clazz = (Class<? extends EventManager>) Class
                    .forName(eventManagerConfig.getEventManagerClass());
            defaultEventManager = clazz.newInstance();
            defaultEventManager.setBusName("defaultBus");
            defaultEventManager.setReportingManager(reportingManager);
            defaultEventManager.configure(eventManagerConfig.getAdditionalProperties());
        }
        DefaultEventManagerHolder.getInstance().setDefaultEventManager(defaultEventManager);
        defaultEventManager.start();
        LOGGER.info("Loaded EventManager: {}", defaultEventManager);
    }

    /**
     * Falls back to ArrayBlockingQueuePlugin when no queue class is configured. The class must be
     * one the loader already knows, so loadPlugins has to run first; otherwise
     * InstantiationException is thrown. The orchestrator gets the gateway's policy object and
     * reporting manager.
     */
    private void loadOrchestrator() throws IOException, InstantiationException,
            IllegalAccessException, RequiredPluginNotFoundException, IFPException,
            RogerInstantiationException {

        String queuePluginClassName = configMgr.getConfiguration().getOrchestratorQueuePlugin();
        if (queuePluginClassName == null) {
            queuePluginClassName = ArrayBlockingQueuePlugin.class.getName();
            LOGGER.info("No orchestrator queue plugin class specified, using default ("
                    + ArrayBlockingQueuePlugin.class.getName() + ")");
        }
        InProcessJavaPluginClassDescriptor queuePluginClassDesc = inProcessJavaPluginLoader
                .getPluginClassDescriptor(queuePluginClassName);
        if (queuePluginClassDesc == null) {
            throw new InstantiationException(
                    "Unable to load queue plug-in descriptor for plug-in of type: "
                            + queuePluginClassName);
        }

        orchestrator = new DefaultInternalOrchestrator(
                new PluginDescriptor(queuePluginClassDesc, "Orchestrator Queue Plugin"), ifp,
                reportingManager);
        LOGGER.debug("Loaded Orchestrator: {}", orchestrator);
    }

    /*
     * Assemble service and plugin contexts.
     */
    private void assembleContext(CommonStore commonStore, ConfigurationManager mgr) {

        // One utility manager, serializer and IFP manager are made here and shared by both
        // contexts, so services and plugins see the same instances.
        UtilityPluginManager utilityManager = new UtilityPluginManager();
        Serializer serializer = new SerializerImpl();
        IFPManager ifpManager = new IFPManagerImpl(ifp);
        AbstractService synchService = services.get(ServiceType.SynchronizationService);
        // Null when no SynchronizationService instance exists, in which case both contexts carry
        // null.
        SynchronizationServiceProxy syncProxy = (synchService == null) ? null
                : new SynchronizationServiceProxyImpl((SynchronizationService) synchService);

        GatewayChainingManager gatewayChainingManager = null;
        // Created only when chaining configurations exist; start and stop check for null before
        // using it.
        if (mgr.getConfiguration().getGatewayChainingConfigurations() != null) {
            gatewayChainingManager = new GatewayChainingManager(mgr.getConfiguration()
                    .getGatewayChainingConfigurations());
            gatewayChainingManager.setSerializer(serializer);
            gatewayChainingManager.setOrchestrator(orchestrator);
        }

        // Services get the orchestrator itself, the chaining manager and the policy manager.
        this.serviceContext = new ServiceContext(
                defaultEventManager, commonStore, orchestrator,
                utilityManager, reportingManager, serializer,
                ifpManager, policyManager, syncProxy, gatewayChainingManager,
                mgr.getConfiguration().getName(), new HashMap<>());

        // Plugins reach the orchestrator only through an OrchestratorProxy and get no chaining
        // manager. Both contexts get the configuration's name and their own new map.
        this.pluginContext = new CorePluginContext(defaultEventManager, commonStore,
                new OrchestratorProxy(orchestrator), utilityManager,
                reportingManager, serializer, ifpManager, policyManager,
                syncProxy, mgr.getConfiguration().getName(), new HashMap<>());

    }

    /*
     * These are non-services that exist for the purpose of bridging services
     */
    private void loadBridges() throws InsufficientConfigurationException {
        /* Get the services to be bridged */
        NetworkCommunicationService ncService = (NetworkCommunicationService) services
                .get(ServiceType.NetworkCommunication);

        SynchronizationService syncService = (SynchronizationService) services
                .get(ServiceType.SynchronizationService);

        DisruptionToleranceService dtService = (DisruptionToleranceService) services
                .get(ServiceType.DisruptionTolerance);

        // There are three cases. With disruption tolerance, a bridge ties the network,
        // synchronization and disruption tolerance services to the parsed configs and both
        // contexts; dtService exists here because configureServices creates it whenever the
        // feature is on. With network communication alone, the NC service gets a
        // MessageStatusMonitor. Otherwise nothing is set up.
        if (isUsingDisruptionTolerance()) {
            LOGGER.info("Disruption tolerance is enabled");
            disruptionToleranceBridge = new DisruptionToleranceBridge(
                    ncService,
                    syncService,
                    new ConnectionSynchronizerImpl(),
                    dtService,
                    disruptionToleranceConfigs,
                    this.serviceContext,
                    this.pluginContext);
        } else if (isUsingNetworkCommunication()) {
            LOGGER.info(
                    "Because only the network communication service is available, a "
                            + "'message status monitor' will be made available to network communication plugins");
            LOGGER.info(
                    "The full disruption tolerance capability is turned off; it requires the "
                            + "NetworkCommunication Service and Synchronization Service");
            MessageStatusMonitor monitor = new MessageStatusMonitorImpl(defaultEventManager,
                    reportingManager);
            ncService.setMessageStatusMonitor(monitor);
        } else {
            LOGGER.info("Not using disruption tolerance.");
        }
    }

    /**
     * Gives the whole configuration, the plugin context and the policy to the
     * PipelineBuilderFactory instance; it runs after configureServices, so the executor already
     * holds every task processing service.
     */
    private void loadPipelineBuilder() throws IOException, RequiredPluginNotFoundException,
            RogerInstantiationException, InstantiationException, IllegalAccessException,
            URISyntaxException {
        PipelineBuilderFactory.getInstance().initialize(configMgr.getConfiguration(), pluginContext,
                ifp);
    }

    /*
     * Services must be configured before plugins and pipelines are built.
     */
    private void configureServices() throws InstantiationException, RogerInstantiationException,
            IllegalAccessException, InsufficientConfigurationException, IOException,
            RequiredPluginNotFoundException, ClassNotFoundException {

        // Order is fixed: utility, serialization, programmatic, disruption tolerance when in use,
        // gateway chaining, then every other type in enum order. The exclusion test in the loop
        // must name exactly these five types so that none is configured twice.
        LOGGER.info("Configuring UtilityService...");
        configureService(ServiceType.UtilityService);
        LOGGER.info("Configured UtilityService");
        LOGGER.info("Configuring SerializationService...");
        configureSerializationService();
        LOGGER.info("Configured SerializationService");
        LOGGER.info("Configuring ProgrammaticService...");
        configureProgrammaticService();
        LOGGER.info("Configured ProgrammaticService");
        if (isUsingDisruptionTolerance()) {
            LOGGER.info("Configuring DisruptionToleranceService...");
            configureDisruptionToleranceService();
            LOGGER.info("Configured DisruptionToleranceService");
        }
        LOGGER.info("Configuring GatewayChainingService...");
        configureService(ServiceType.GatewayChainingService);
        LOGGER.info("Configured GatewayChainingService");
        for (ServiceType serviceType : ServiceType.values()) {
            // Configure the rest of the services, already configured some of them
            if (!ServiceType.ProgrammaticService.equals(serviceType)
                    && !ServiceType.UtilityService.equals(serviceType) && !ServiceType.SerializationService
                    .equals(serviceType) && !ServiceType.DisruptionTolerance.equals(serviceType) &&
                    !ServiceType.GatewayChainingService.equals(serviceType)) {
                LOGGER.info("Configuring {} service...", serviceType);
                configureService(serviceType);
                // The synchronization instance was created by instantiateServices, so this lookup
                // finds it even if SynchronizationService is configured later in this loop.
                if (ServiceType.NetworkCommunication.equals(serviceType)) {
                    /*
                     * When both are present, give the NC service a reference to the
                     * synchronization service; loadBridges does the rest.
                     */
                    NetworkCommunicationService ncService = (NetworkCommunicationService) services
                            .get(ServiceType.NetworkCommunication);
                    SynchronizationService syncService = (SynchronizationService) services
                            .get(ServiceType.SynchronizationService);
                    if ((ncService != null) && (syncService != null)) {
                        LOGGER.debug("Setting the NC Service's reference the synchronization service");
                        ncService.setSynchronizationService(syncService);
                    }
                }

                LOGGER.info("Configured {} service", serviceType);
            }
        }
    }

    /**
     * Dynamic plugins are added only when a ProgrammaticService configuration exists, and they are
     * added before the service is configured. Any entry that is not a MessageCreator is cast to
     * MessageCallback. configureService then runs in every case and only logs when no
     * configuration exists.
     */
    private void configureProgrammaticService() throws InsufficientConfigurationException,
            InstantiationException, IllegalAccessException, RogerInstantiationException, IOException,
            RequiredPluginNotFoundException, ClassNotFoundException {

        ServiceConfiguration serviceConfig = configMgr
                .getConfigurationForService(ServiceType.ProgrammaticService);
        if (serviceConfig != null) {
            ProgrammaticService programmaticService = (ProgrammaticService) services
                    .get(ServiceType.ProgrammaticService);
            for (Map.Entry<String, Object> entry : dynamicAPIMethods.entrySet()) {
                String name = entry.getKey();
                Object method = entry.getValue();
                if (method instanceof MessageCreator) {
                    LOGGER.info("Adding dynamically built input plugin: " + name);
                    programmaticService.addInputPlugin(name, (MessageCreator<?>) method);
                } else {
                    LOGGER.info("Adding dynamically built output plugin: " + name);
                    programmaticService.addOutputPlugin(name, (MessageCallback) method);
                }
            }
        }
        configureService(ServiceType.ProgrammaticService);
    }

    /**
     * Built-in serialization plugins are always attached, each named after its class and
     * registered with the loader. Configured plugins follow, named from their configuration. A
     * class missing from the loader's descriptors throws RequiredPluginNotFoundException before
     * the service is configured. The service is configured even with no configuration at all,
     * which works because instantiateServices always creates it.
     */
    private void configureSerializationService()
            throws InstantiationException, IllegalAccessException,
            InsufficientConfigurationException, RogerInstantiationException, IOException,
            RequiredPluginNotFoundException {

        List<PluginDescriptor> descriptors = new ArrayList<>();
        Set<InProcessJavaPluginClassDescriptor> serializationPlugins = inProcessJavaPluginLoader
                .getBuiltInSerializationPlugins();
        LOGGER.debug("Configuring Serialization Service. have {} serialization plugins",
                serializationPlugins.size());
        for (InProcessJavaPluginClassDescriptor classDescriptor : serializationPlugins) {
            LOGGER.trace("\t{}", classDescriptor.getClassName());
            PluginDescriptor descriptor = new PluginDescriptor(classDescriptor,
                    classDescriptor.getClassName());
            descriptors.add(descriptor);
            inProcessJavaPluginLoader.addPluginDescriptor(descriptor);
        }

        ServiceConfiguration serviceConfig = configMgr
                .getConfigurationForService(ServiceType.SerializationService);

        if (serviceConfig != null) {
            LOGGER.info("Loading additional serialization plugins from configuration");
            List<PluginConfiguration> pluginsFromConfigFile = serviceConfig
                    .getPluginConfigurations();
            LOGGER.debug(
                    "Plugin configurations for SerializationService: {}",
                    serviceConfig.getPluginConfigurations());

            //_____In-Process Java Plugin Loading _____
            Set<String> pluginClassNames = pluginsFromConfigFile.stream()
                    .map(pluginConfig -> pluginConfig.getClassName())
                    .collect(Collectors.toSet());
            Map<String, InProcessJavaPluginClassDescriptor> pluginClassDescriptors =
                    inProcessJavaPluginLoader
                            .getPluginsClassDescriptors(pluginClassNames);
            for (PluginConfiguration plgConf : pluginsFromConfigFile) {
                String className = plgConf.getClassName();
                if (pluginClassDescriptors.containsKey(className)) {
                    InProcessJavaPluginClassDescriptor classDescriptor =
                            pluginClassDescriptors.get(className);
                    PluginDescriptor newDescriptor =
                            new PluginDescriptor(classDescriptor, plgConf.getName());
                    descriptors.add(newDescriptor);
                    this.inProcessJavaPluginLoader.addPluginDescriptor(newDescriptor);
                } else {
                    throw new RequiredPluginNotFoundException(
                            "Trying to load plugin with classname=" + className
                                    + ", but cannot find plugin class descriptor. Have classes: "
                                    + pluginClassDescriptors.keySet().toString());
                }
            }
        }
        LOGGER.info("Number of plugin descriptors associated with serialization service: {}",
                descriptors.size());
        /*
         * serviceConfig is null if no service configuration was given.
         */
        AbstractService serviceInstance = services.get(ServiceType.SerializationService);
        serviceInstance.configure(serviceConfig, descriptors, serviceContext, pluginContext);
    }

    /**
     * Created here if absent, since disruption tolerance needs no ServiceConfiguration of its own.
     * It is configured with a null configuration, an empty plugin list and both contexts.
     */
    private void configureDisruptionToleranceService() throws
            InsufficientConfigurationException, RogerInstantiationException,
            InstantiationException, IllegalAccessException, IOException {

        DisruptionToleranceService service = (DisruptionToleranceService) services
                .get(ServiceType.DisruptionTolerance);
        if (service == null) {
            service = (DisruptionToleranceService) ServiceType.DisruptionTolerance.getServiceClass()
                    .newInstance();
            services.put(ServiceType.DisruptionTolerance, service);
        }
        service.configure(null, new ArrayList<>(), this.serviceContext, this.pluginContext);

    }

    /**
     * Only logs when the type has no configuration. Otherwise each plugin configuration becomes a
     * descriptor. IN_PROCESS plugins resolve their class through the loader's pre-loaded
     * descriptors, and any other deployment model is treated as remote and resolved through the
     * host named by its hostID. The first unresolved plugin throws before the service is
     * configured. The service instance is created if needed, then configured with the descriptors
     * and both contexts.
     */
    private void configureService(ServiceType serviceType)
            throws InstantiationException, IllegalAccessException, InsufficientConfigurationException,
            RogerInstantiationException, IOException, RequiredPluginNotFoundException,
            ClassNotFoundException {
        ServiceConfiguration serviceConfig = configMgr.getConfigurationForService(serviceType);
        if (serviceConfig == null) {
            LOGGER.info("No service configuration found for {}.", serviceType);
        } else {
            // Only load plugins if Service in Config file
            List<PluginConfiguration> pluginsFromConfigFile = serviceConfig.getPluginConfigurations();
            LOGGER.debug("Plugin configurations: {}", serviceConfig.getPluginConfigurations());

            // Get only required in-process java plugins from **PRE-LOADED/VALIDATED** manifest
            Set<String> pluginClassNames = pluginsFromConfigFile.stream()
                    .map(pluginConfig -> pluginConfig.getClassName())
                    .collect(Collectors.toSet());
            Map<String, InProcessJavaPluginClassDescriptor> inProcessClassDescriptors =
                    inProcessJavaPluginLoader.getPluginsClassDescriptors(pluginClassNames);

            LOGGER.debug("Manifest Plugins for service {}: {}", serviceType, inProcessClassDescriptors);

            List<PluginDescriptor> listOfPluginDescriptorsToConfigureForThisService = new ArrayList<>();
            for (PluginConfiguration plgConf : pluginsFromConfigFile) {
                PluginConfiguration.DeploymentModel deploymentModel = plgConf.getDeploymentModel();
                if (deploymentModel == PluginConfiguration.DeploymentModel.IN_PROCESS) {
                    LOGGER.info("Loading in-process plugin from ROGER config: {}", plgConf);
                    String className = plgConf.getClassName();
                    String pluginName = plgConf.getName();
                    if (inProcessClassDescriptors.containsKey(className)) {
                        InProcessJavaPluginClassDescriptor classDescriptor =
                                inProcessClassDescriptors.get(className);
                        PluginDescriptor newDescriptor =
                                new PluginDescriptor(classDescriptor, pluginName);
                        listOfPluginDescriptorsToConfigureForThisService.add(newDescriptor);
                        inProcessJavaPluginLoader.addPluginDescriptor(newDescriptor);
                    } else {
                        throw new RequiredPluginNotFoundException(
                                "Trying to load plugin with classname=" + className
                                        + ", but cannot find plugin class descriptor. Have classes: "
                                        + inProcessClassDescriptors.keySet().toString());
                    }
                } else // Remote Plugin
                {
                    LOGGER.info("Loading remote plugin from ROGER config: {}",
                            plgConf);
                    String pluginName = plgConf.getName();
                    LOGGER.info("Loading remote plugin named: {}", pluginName);
                    String hostID = plgConf.getHostID();
                    String className = plgConf.getClassName();
                    // only can reference hostID's that have been defined in the host's
                    // configuration
                    RemoteHost remoteHost = remotePluginLoader.getRemoteHostByHostID(hostID);
                    if (remoteHost != null) {
                        // The bootstrap, created on first use, supplies the plugin's interface and
                        // goals for that host and class.
                        Class<? extends Plugin> implementingInterface = getRemotePluginBootStrap()
                                .getImplementingInterface(remoteHost, className);
                        PluginGoal[] pluginGoals = getRemotePluginBootStrap()
                                .getPluginGoals(remoteHost, className);
                        // The host's port is held as a string and parsed here; a non-numeric value
                        // throws NumberFormatException.
                        RemotePluginDescriptor remotePluginDescriptor = new RemotePluginDescriptor(
                                hostID, remoteHost.getLanguage(), remoteHost.getRemoteHostAddress(),
                                Integer.parseInt(remoteHost.getRemotePort()),
                                className, pluginGoals, implementingInterface);
                        PluginDescriptor newDescriptor =
                                new PluginDescriptor(deploymentModel,
                                        remotePluginDescriptor, pluginName);
                        listOfPluginDescriptorsToConfigureForThisService.add(newDescriptor);
                        remotePluginLoader.addPluginDescriptor(newDescriptor);
                    } else {
                        throw new RequiredPluginNotFoundException(
                                "Trying to load remote plugin named=" + pluginName
                                        + ", but cannot find hostID = " + hostID);
                    }
                }
            }
            AbstractService serviceInstance = services.get(serviceType);
            if (serviceInstance == null) {
                serviceInstance = serviceType.getServiceClass().newInstance();
                services.put(serviceType, serviceInstance);
            }
            LOGGER.info("Number of plugin descriptors associated with this service: {}",
                    listOfPluginDescriptorsToConfigureForThisService.size());
            serviceInstance.configure(serviceConfig, listOfPluginDescriptorsToConfigureForThisService,
                    this.serviceContext, this.pluginContext);
            // Only task processing services are registered with the pipeline executor; other
            // services are configured but not registered there.
            if (serviceInstance instanceof AbstractTaskProcessingService) {
                pipelineExec.setService(serviceType, (AbstractTaskProcessingService) serviceInstance);
            }
        }
    }

    /**
     * Runs start on a separate thread and keeps any exception, so startServices can attach them to
     * ServiceNotStartedException instead of losing them on that thread.
     */
    private static class ServiceStartRunnable implements Runnable {

        final private AbstractService service;
        final private List<Exception> exceptions = new ArrayList<>();

        ServiceStartRunnable(final AbstractService service) {
            this.service = service;
        }

        @Override
        public void run() {
            try {
                service.start();
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        public List<Exception> getExceptions() {
            return exceptions;
        }
    }

    /**
     * Same pattern for stop; stopServices logs the collected exceptions when a service still
     * reports started.
     */
    private static class ServiceStopRunnable implements Runnable {

        final private AbstractService service;
        final private List<Exception> exceptions = new ArrayList<>();

        ServiceStopRunnable(final AbstractService service) {
            this.service = service;
        }

        @Override
        public void run() {
            try {
                service.stop();
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        public List<Exception> getExceptions() {
            return exceptions;
        }
    }

    /**
     * Same pattern for shutdown, run on its own named thread by shutdownServices.
     */
    private static class ServiceShutdownRunnable implements Runnable {

        final private AbstractService service;
        final private List<Exception> exceptions = new ArrayList<>();

        ServiceShutdownRunnable(final AbstractService service) {
            this.service = service;
        }

        @Override
        public void run() {
            try {
                service.shutdown();
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        public List<Exception> getExceptions() {
            return exceptions;
        }
    }

    /**
     * Static, so shared by every gateway in the process. Only startServices assigns it;
     * stopServices and shutdownServices use the value from the last start. Before any start it is
     * 0, so their wait loops end at once.
     */
    private static long timeout;

    /**
     * Services start one after another, in the map's iteration order. Each starts on a named
     * thread while this thread polls isStarted while holding the service's monitor, which wait
     * requires. The first service not started when the timeout passes or the wait is interrupted
     * ends the loop with ServiceNotStartedException; services started before it stay started.
     */
    private void startServices() throws ServiceNotStartedException {
        /*
         * TODO: Start services in dependency order? For now, start them in a random order.
         */
        timeout = configMgr.getConfiguration().getServiceStartupTimeoutMillis();
        for (AbstractService service : services.values()) {
            LOGGER.info("Starting {} service...", service.getServiceType());
            /* Starting the service in a thread and then polling, that way it's easier to timeout */

            final ServiceStartRunnable serviceStartR = new ServiceStartRunnable(service);
            final Thread serviceStartThread = new Thread(serviceStartR);
            serviceStartThread.setName("ServiceStartThread-" + service.getServiceType());
            serviceStartThread.start();

            synchronized (service) {
                long startTime = System.currentTimeMillis();
                while (!service.isStarted()) {
                    try {
                        long amountWaited = System.currentTimeMillis() - startTime;
                        if (amountWaited < timeout) {
                            // The timeout is split into about 20 waits, so isStarted is rechecked
                            // even without a notify; for example, 5000 ms gives waits of 250 ms.
                            // Math.max keeps each wait at least 1 ms, because a timeout under 20
                            // would give wait(0), which blocks until notified.
                            service.wait(Math.max(1L, timeout / 20));
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        LOGGER.warn("Service start thread for service '{}' was interrupted",
                                service.getServiceType());
                        // Restores the interrupt flag for callers. The check after the loop then
                        // reports the service as not started unless it finished in the meantime.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            if (!service.isStarted()) {
                LOGGER.error("Failed to start service {}", service.getServiceType());
                throw new ServiceNotStartedException(service.getServiceType(),
                        serviceStartR.getExceptions());
            }
            LOGGER.info("Started {} service", service.getServiceType());
            // One status event per started service, sent through the event manager that
            // instantiate created.
            defaultEventManager.publishEvent("Service started: " + service.getClass().getName(),
                    EventName.SERVICE_STATUS.getEventKey());
        }
        LOGGER.info("Started all services.");
    }

    /**
     * Mirrors startServices but waits for isStarted to become false, and it never throws. A
     * service still reporting started after the timeout is logged with its collected exceptions,
     * and the loop moves on. Only services that stopped get a status event.
     */
    private void stopServices() {
        /*
         * TODO: Stop services in dependency order? For now, stop them in a random order.
         */
        LOGGER.info("Stopping all {} services", services.size());
        for (AbstractService service : services.values()) {
            LOGGER.info("Stopping {} service...", service.getServiceType());
            final ServiceStopRunnable serviceStopR = new ServiceStopRunnable(service);
            final Thread serviceStopThread = new Thread(serviceStopR);
            serviceStopThread.setName("ServiceStopThread-" + service.getServiceType());
            serviceStopThread.start();
            /* Try to wait for it to stop, for a while */
            synchronized (service) {
                long startTime = System.currentTimeMillis();
                while (service.isStarted()) {
                    try {
                        long amountWaited = System.currentTimeMillis() - startTime;
                        if (amountWaited < timeout) {
                            service.wait(Math.max(1L, timeout / 20));
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        LOGGER.warn("Service stop thread for service '{}' was interrupted",
                                service.getServiceType());
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            if (service.isStarted()) {
                LOGGER.error("Failed to stop service {}. Exceptions: {}", service.getServiceType(),
                        serviceStopR.getExceptions());
            } else {
                LOGGER.info("Stopped {} service", service.getServiceType());
                defaultEventManager.publishEvent("Service stopped: " + service.getClass().getName(),
                        EventName.SERVICE_STATUS.getEventKey());
            }
        }
        LOGGER.info("Stopped all services.");
    }

    /**
     * Calls shutdown on each service on its own thread and waits only while it still reports
     * started, so services already stopped by stop pass straight through. Failures are logged, not
     * thrown.
     */
    private void shutdownServices() {
        /*
         * TODO: Shutdown services in dependency order? For now, shutdown them in a random order.
         */
        LOGGER.info("Shutting down all {} services", services.size());
        for (AbstractService service : services.values()) {

            LOGGER.info("Shutting down {} service...", service.getServiceType());

            final Thread serviceShutdownThread = new Thread(new ServiceShutdownRunnable(service));
            serviceShutdownThread.setName("ServiceShutdownThread-" + service.getServiceType());
            serviceShutdownThread.start();

            /* Try to wait for it to stop, for a while */
            synchronized (service) {
                long startTime = System.currentTimeMillis();
                while (service.isStarted()) {
                    try {
                        long amountWaited = System.currentTimeMillis() - startTime;
                        if (amountWaited < timeout) {
                            service.wait(Math.max(1L, timeout / 20));
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        LOGGER.warn("Service stop thread for service '{}' was interrupted",
                                service.getServiceType());
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            if (service.isStarted()) {
                LOGGER.error("Failed to shut down service {}", service.getServiceType());
            } else {
                LOGGER.info("Shut down {} service", service.getServiceType());
            }
        }
        LOGGER.info("Shut down all services");
    }

    /**
     * Null until loadOrchestrator has run.
     */
    public Orchestrator getOrchestrator() {
        return orchestrator;
    }

    /**
     * Returns the map's live values view, not a copy, so later changes to the map show through it.
     */
    public Collection<AbstractService> getServices() {
        return services.values();
    }

    public InProcessJavaPluginLoader getInProcessJavaPluginLoader() {
        return inProcessJavaPluginLoader;
    }

    public DisruptionToleranceBridge getDisruptionToleranceBridge() {
        return this.disruptionToleranceBridge;
    }

    public EventManager getDefaultEventManager() {
        return this.defaultEventManager;
    }

    /**
     * Scans every service; if several hold the same name, the last one iterated wins. Returns null
     * when none has it.
     */
    public Plugin getPlugin(String name) {

        Plugin plugin = null;
        for (AbstractService service : getServices()) {
            Map<String, Plugin> plugins = service.getAllPluginsByName();
            if (plugins.containsKey(name)) {
                plugin = plugins.get(name);
            }
        }
        return plugin;
    }

    public ReportingManager getReportingManager() {
        return reportingManager;
    }

    public PluginContext getPluginContext() {
        return this.pluginContext;
    }

    /**
     * Created on first use by configureService for a remote plugin, then reused.
     */
    private RemotePluginBootstrap getRemotePluginBootStrap() {
        if (remotePluginBootstrap == null) {
            remotePluginBootstrap = new RemotePluginBootstrap();
        }
        return remotePluginBootstrap;
    }
}
