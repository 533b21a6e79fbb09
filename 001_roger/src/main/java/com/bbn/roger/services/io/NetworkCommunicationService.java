/*
 * Runs a set of network-communication plugins and routes each outgoing message to them. configure
 * reads a timeout and the registry setup, builds registries keyed by entity class name, then
 * creates each plugin, binds it to the registry for the type it requests and records it in the
 * name maps. start and stop run each plugin's start or stop on its own thread and poll isStarted
 * until it changes or the timeout passes. process splits a message's destinations into unreachable
 * ones and groups, which are stored through the synchronization service, and the rest, which are
 * grouped by plugin and sent, each plugin getting a message holding only its own destinations.
 * endpointUnavailable, endpointAvailable and triggerReconnect keep the unreachableDestinations map
 * that steers this split, and every call into a plugin runs with the thread's context class loader
 * switched to the plugin's loader and then restored.
 */
package com.bbn.roger.services.io;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.event.MessageCausedExceptionEvent;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.orchestration.ifp.GoalTask;
import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.orchestration.ifp.PluginTask;
import com.bbn.roger.orchestration.pipeline.PipelineException;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.ReceiveCapablePlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.registry.NetworkIdentityRegistry;
import com.bbn.roger.registry.NetworkPluginRegistry;
import com.bbn.roger.services.AbstractTaskProcessingService;
import com.bbn.roger.services.ServiceContext;
import com.bbn.roger.services.ServiceType;
import com.bbn.roger.services.SynchronizationService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A Network Communication service runs one or more network-communication plugins.
 */
public class NetworkCommunicationService extends AbstractTaskProcessingService {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkCommunicationService.class);

    /**
     * Default start and stop wait in milliseconds, 10 seconds, used when the service configuration
     * has no "timeout" property.
     */
    private static final Long TIMEOUT = (long) 10000;

    // Parameters in config file
    private static final String REGISTRIES = "registries";

    /**
     * Config key for registries that are added on top of the default identity registry. configure
     * rejects a configuration that sets both this key and "registries", because "registries" alone
     * replaces the default registry entirely.
     */
    private static final String ADDITIONAL_REGISTRIES = "additionalRegistries";

    /**
     * Key, inside each registry entry, holding the fully qualified class name of the registry that
     * configureCustomRegistries instantiates reflectively.
     */
    private static final String REGISTRY_ATTRIBUTE = "name";

    /**
     * Config key for the per-plugin start and stop wait in milliseconds; configure casts its value
     * to Integer.
     */
    private static final String TIMEOUT_ATTR = "timeout";

    /**
     * Key, inside each registry entry, naming the entity class that the registry handles; that
     * class name also becomes the registry's key in typeToRegistry.
     */
    private static final String KEY_CLASS = "keyClass";
    // End parameters in config file

    /**
     * The human-readable names given to the plugins in the configuration, keyed by plugin
     * instance. This map is shared with the registries.
     */
    private final Map<NetworkCommunicationPlugin, String> namesByPlugin =
            new ConcurrentHashMap<>();

    // Registries keyed by the name of the entity type they handle
    private final Map<String, NetworkPluginRegistry> typeToRegistry =
            new ConcurrentHashMap<>();

    /**
     * Destinations that some plugin reported as unreachable, mapped to the name of the first
     * plugin that reported them. endpointUnavailable fills it, endpointAvailable clears entries,
     * processDTandSync diverts matching destinations to storage, and triggerReconnect uses the
     * stored name to pick the plugin to ask.
     */
    private final Map<AddressableEntity<?>, String> unreachableDestinations =
            new ConcurrentHashMap<>();

    /**
     * Set through setMessageStatusMonitor. updateConnectionSynchronizer requires it to be
     * non-null, so it must be set before any message that still has routable destinations is
     * processed, or that call throws NullPointerException.
     */
    private MessageStatusMonitor monitor;

    /**
     * Milliseconds that startPlugin and stopPlugin wait for isStarted to change. Because polling
     * happens every MIN_TIMEOUT ms, the actual wait ends at the first 500 ms step past this value.
     */
    private long timeout;

    /**
     * Despite its name this is the sleep between isStarted polls, not a limit on how long to wait.
     */
    private static final long MIN_TIMEOUT = 500;

    /**
     * Becomes true only when every plugin started within the timeout. start and stop change it
     * under the write lock, and process reads it under the read lock so that no message is handled
     * before startup completes.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Goals reported by getGoals. At the end of configure it holds the pluginsByGoal keys plus
     * RETRY_SEND and SEND_RECEIVE; addPlugin and removePlugin then add or drop SEND under the
     * write lock, since this is a plain HashSet.
     */
    private final Set<PluginGoal> goalSet = new HashSet<>();

    /**
     * The synchronization service is used to save messages during a partition
     */
    private SynchronizationService synchronizationService;

    /**
     * Default event manager taken from the service context; it publishes MSG_CAUSED_EXCEPTION
     * events for destinations with no plugin and for failed sends.
     */
    private EventManager eventManager;

    /**
     * Validates the configuration and contexts, chooses the timeout, builds the registries, loads
     * the plugin configurations and then configures each descriptor. The order matters:
     * configurePlugin looks up the registry type each plugin asks for in typeToRegistry, so all
     * registries must exist before any plugin is configured.
     */
    @Override
    public void configure(ServiceConfiguration serviceConfiguration,
                          List<PluginDescriptor> pluginDescriptors,
                          ServiceContext serviceContext, PluginContext pluginContext)
            throws InsufficientConfigurationException, RogerInstantiationException,
            InstantiationException, IllegalAccessException, IOException {
        // Verify preconditions
        if (serviceConfiguration == null) {
            throw new InsufficientConfigurationException("Null service configuration");
        }
        // "registries" replaces the default registry while "additionalRegistries" extends it, so
        // the two cannot both apply; this check fails before anything is built.
        if (serviceConfiguration.getAdditionalProperties().containsKey(
                ADDITIONAL_REGISTRIES) && serviceConfiguration.getAdditionalProperties()
                .containsKey(REGISTRIES)) {
            throw new InsufficientConfigurationException(
                    "Syntax error: Cannot set both additional registries and registries");
        }
        if (serviceContext == null) {
            throw new InsufficientConfigurationException("The plugin context cannot be null");
        }
        if (serviceContext.getDefaultEventManager() == null) {
            throw new InsufficientConfigurationException("The event manager cannot be null");
        }
        // The orchestrator is only checked here, not stored.
        if (serviceContext.getOrchestrator() == null) {
            throw new InsufficientConfigurationException("Orchestrator cannot be null");
        }
        // With no descriptors, no SEND list is added to pluginsByGoal here; if pluginsByGoal is
        // still empty afterwards, getGoals reports an empty set even though goalSet gets
        // RETRY_SEND and SEND_RECEIVE below.
        if (pluginDescriptors.isEmpty()) {
            LOGGER.warn("No plugins were configured for this service. Was this intentional?");
        } else {
            // add the plugin goal (SEND) now, before configuring the plugins
            pluginsByGoal.put(PluginGoal.SEND, new LinkedList<PluginDescriptor>());
        }

        // The value is cast to Integer, so it must be a whole number in the configuration; for
        // example "timeout: 2000" makes each plugin start or stop wait about 2 to 2.5 seconds
        // before giving up.
        if (serviceConfiguration.getAdditionalProperties().containsKey(TIMEOUT_ATTR)) {
            timeout = (Integer) serviceConfiguration.getAdditionalProperties().get(TIMEOUT_ATTR);
        } else {
            timeout = TIMEOUT;
        }
        // Get event manager
        eventManager = serviceContext.getDefaultEventManager();

        // Configure the plugin registries
        configureRegistries(serviceConfiguration, pluginContext);
        // Configure the plugins
        // Read in the configuration for plugins - we have to do this manually since we don't know
        // what type each plugin will take on ahead of time.
        populatePluginConfigMap(serviceConfiguration);

        // Each descriptor is added to the SEND list and instantiated in turn. A plugin that
        // requests a registry type with no entry in typeToRegistry makes configure throw
        // InsufficientConfigurationException, leaving any earlier plugins configured.
        for (final PluginDescriptor pluginDescriptor : pluginDescriptors) {
            configurePlugin(pluginDescriptor, pluginContext);
        }

        LOGGER.debug("Plugin goals: {}", pluginsByGoal);
        // RETRY_SEND and SEND_RECEIVE have no plugin list of their own in pluginsByGoal, yet
        // processDTandSync handles both, so they are added to the advertised goals by hand.
        goalSet.addAll(pluginsByGoal.keySet());
        goalSet.add(PluginGoal.RETRY_SEND);
        goalSet.add(PluginGoal.SEND_RECEIVE);
    }

    /**
     * Chooses one of three layouts: only the listed registries, the default identity registry plus
     * the listed ones, or only the default identity registry when neither key is present.
     */
    private void configureRegistries(ServiceConfiguration serviceConfiguration, PluginContext pluginContext) throws InsufficientConfigurationException {
        if (serviceConfiguration.getAdditionalProperties().containsKey(REGISTRIES)) {
            LOGGER.info("Loading registries specified in config file");

            // Unchecked cast: the property must be a list of maps, each map carrying a "name"
            // string and a "keyClass" string.
            List<Map<String, Object>> registries =
                    (List<Map<String, Object>>) serviceConfiguration.getAdditionalProperties()
                            .get(REGISTRIES);

            configureCustomRegistries(registries, pluginContext);

        } else if (serviceConfiguration.getAdditionalProperties().containsKey(ADDITIONAL_REGISTRIES)) {
            LOGGER.info("Loading registries specified in config file and the default registry");

            // If there are additional registries listed, we'll add a default, too, and tack
            // additional ones onto it.
            NetworkIdentityRegistry defaultRegistry = new NetworkIdentityRegistry(namesByPlugin, pluginContext.getDefaultEventManager());
            // The default registry is stored under every class name it supports, so several
            // typeToRegistry keys can point at one registry instance.
            for (Class<?> type : defaultRegistry.getSupportedTypes()) {
                typeToRegistry.put(type.getName(), defaultRegistry);
            }

            List<Map<String, Object>> registries =
                    (List<Map<String, Object>>) serviceConfiguration.getAdditionalProperties()
                            .get(ADDITIONAL_REGISTRIES);

            // Listed registries are added after the default one, so a listed registry whose
            // keyClass matches a type the default supports replaces the default for that key,
            // because put overwrites.
            configureCustomRegistries(registries, pluginContext);

        } else {
            LOGGER.info("Using the default registry");
            // If no registries are listed, we'll load the default
            NetworkIdentityRegistry defaultRegistry = new NetworkIdentityRegistry(namesByPlugin, pluginContext.getDefaultEventManager());
            for (Class<?> type : defaultRegistry.getSupportedTypes()) {
                typeToRegistry.put(type.getName(), defaultRegistry);
            }
        }
    }

    /**
     * Stores the monitor and passes it to every plugin already configured; plugins added later
     * receive it in addPlugin. Each plugin call runs under the plugin's own class loader, and the
     * caller's loader is put back after each plugin.
     */
    public void setMessageStatusMonitor(final MessageStatusMonitor monitor) {
        this.monitor = monitor;
        for (Plugin plugin : pluginsByName.values()) {
            LOGGER.debug("Setting network status monitor for plugin: {}", plugin.getClass().getName());
            ClassLoader rogerCCL = null;
            rogerCCL = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
            ((NetworkCommunicationPlugin) plugin).setMessageStatusMonitor(monitor);
            Thread.currentThread().setContextClassLoader(rogerCCL);
        }
    }

    public void setSynchronizationService(final SynchronizationService service) {
        this.synchronizationService = service;
    }


    /**
     * Runs a plugin's start on a separate thread, so the service thread can poll isStarted and
     * give up after the timeout even when start blocks.
     */
    private static class NCStartPluginRunnable implements Runnable {
        private final Plugin plugin;

        NCStartPluginRunnable(final Plugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public void run() {
            final String name = ((NetworkCommunicationPlugin) plugin).getName();

            // Name the thread
            final String threadName =
                    name != null ? "NCStartPluginRunnable-" + name : "NCStartPluginRunnable-Unknown";
            // For a plugin named "udp" the worker thread becomes "NCStartPluginRunnable-udp",
            // which makes it easy to spot in thread dumps.
            Thread.currentThread().setName(threadName);

            // Temporarily set the context class loader to the class loader of the plugin so the
            // plugin can access resources on the class path
            ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());

            ((NetworkCommunicationPlugin) plugin).start();

            Thread.currentThread().setContextClassLoader(rogerCCL);
        }
    }

    /**
     * Holds the write lock for the whole startup so process, addPlugin and removePlugin wait.
     * Plugins are started one at a time, in the iteration order of pluginsByName.
     */
    @Override
    public void start() {
        serviceStateLock.writeLock().lock();
        try {
            if (started.get()) {
                LOGGER.warn("start: the Network Communication Service has already started");
                return;
            }

            for (final Map.Entry<String, Plugin> entry : pluginsByName.entrySet()) {
                final String name = entry.getKey();
                final Plugin plugin = entry.getValue();
                final boolean timedOut = startPlugin(name, plugin);
                if (timedOut) {
                    LOGGER.error("Timed out waiting for plugin '{}' to start. {}", name, plugin);
                    // A timeout ends startup early and leaves started false, so process keeps
                    // refusing messages; plugins already started keep running, and a later start
                    // call runs startPlugin on every plugin again.
                    return;
                }
            }
            LOGGER.info("Plugin startup sequence complete.");
            started.set(true);
        } finally {
            serviceStateLock.writeLock().unlock();
        }
    }

    /**
     * Launches start on a new thread, then polls isStarted every MIN_TIMEOUT ms. Returns false as
     * soon as the plugin reports started, or true once more than timeout ms have passed; with
     * timeout 10000 and a plugin that never starts, checks happen at about 0, 500, ..., 10000 and
     * 10500 ms, and the 10500 check returns true. The start thread is neither joined nor
     * interrupted.
     */
    private boolean startPlugin(String pluginName, Plugin plugin) {
        LOGGER.info("Starting plugin: {}", pluginName);
        Thread startThread = new Thread(new NCStartPluginRunnable(plugin));
        startThread.start();
        boolean timedOut = false;
        ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        Long startTime = System.currentTimeMillis();

        while (true) {
            // isStarted is called under the plugin's class loader, like every other call into
            // plugin code here.
            Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
            boolean started = ((NetworkCommunicationPlugin) plugin).isStarted();
            Thread.currentThread().setContextClassLoader(rogerCCL);

            if (started) {
                LOGGER.info("Started " + pluginName + " in " +
                        (System.currentTimeMillis() - startTime) + "ms");
                return timedOut;
            } else if ((System.currentTimeMillis() - startTime > timeout)) {
                timedOut = true;
                LOGGER.info("Timed out starting " + pluginName);
                return timedOut;
            }

            try {
                // An interrupt is logged and polling carries on; Thread.sleep clears the interrupt
                // flag when it throws, so the flag stays cleared.
                Thread.sleep(MIN_TIMEOUT);
            } catch (InterruptedException e) {
                LOGGER.error("Caught InterruptedException: ", e);
            }

        }
    }

    /**
     * Runs a plugin's stop and then shutdown on a separate thread so stopPlugin can poll and give
     * up after the timeout. An InterruptedException from shutdown is logged and the thread's
     * loader is still restored.
     */
    private static class NCStopPluginRunnable implements Runnable {
        private final Plugin plugin;

        NCStopPluginRunnable(final Plugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public void run() {
            final String name = ((NetworkCommunicationPlugin) plugin).getName();

            // Name the thread
            final String threadName =
                    name != null ? "NCStopPluginRunnable-" + name : "NCStopPluginRunnable-Unknown";
            Thread.currentThread().setName(threadName);

            // Temporarily set the context class loader to the class loader of the plugin so the
            // plugin can access resources on the class path
            ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());

            ((NetworkCommunicationPlugin) plugin).stop();
            try {
                ((NetworkCommunicationPlugin) plugin).shutdown();
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted shutting down plugin '{}'", name, e);
            }

            Thread.currentThread().setContextClassLoader(rogerCCL);
        }
    }

    /**
     * Stops plugins one at a time under the write lock. A plugin that does not stop in time is
     * only logged; the loop continues and started becomes false regardless.
     */
    @Override
    public void stop() {
        serviceStateLock.writeLock().lock();
        try {
            if (!started.get()) {
                LOGGER.warn("stop: the Network Communication Service has already stopped");
                return;
            }

            for (final Map.Entry<String, Plugin> entry : pluginsByName.entrySet()) {
                final Plugin plugin = entry.getValue();
                final String pluginName = entry.getKey();
                boolean timedOut = stopPlugin(plugin, pluginName);

                if (timedOut) {
                    LOGGER.error("Plugin '{}' did not stop!", pluginName);
                }
            }
            started.set(false);
        } finally {
            serviceStateLock.writeLock().unlock();
        }
    }

    /**
     * Mirrors startPlugin: returns false once isStarted reports false, or true after more than
     * timeout ms. The sleep sits inside the try, so an interrupt skips the rest of that sleep and
     * the next poll happens at once.
     */
    private boolean stopPlugin(Plugin plugin, String pluginName) {
        LOGGER.info("Stopping plugin: {}", pluginName);
        Thread stopThread = new Thread(new NCStopPluginRunnable(plugin));
        stopThread.start();
        boolean timedOut = false;
        ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        Long startTime = System.currentTimeMillis();

        while (true) {
            try {
                Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
                boolean started = ((NetworkCommunicationPlugin) plugin).isStarted();
                Thread.currentThread().setContextClassLoader(rogerCCL);

                if (!started) {
                    return timedOut;
                } else if (System.currentTimeMillis() - startTime > timeout) {
                    timedOut = true;
                    return timedOut;
                }

                Thread.sleep(MIN_TIMEOUT);
            } catch (InterruptedException e) {
                LOGGER.error("Caught InterruptedException: ", e);
            }
        }
    }

    /**
     * The normal path accepts only a GoalTask whose goal is SEND, RETRY_SEND or SEND_RECEIVE;
     * anything else throws PipelineException before the message is changed or sent.
     */
    private GoalTask verifyTaskNormal(InfoFlowPolicyTask task) throws PipelineException {
        if (!(task instanceof GoalTask)) {
            throw new PipelineException("Network communication service can only handle goal tasks");
        }

        GoalTask goalTask = (GoalTask) task;
        if (!goalTask.getGoal().equals(PluginGoal.SEND) &&
                !goalTask.getGoal().equals(PluginGoal.RETRY_SEND) &&
                !goalTask.getGoal().equals(PluginGoal.SEND_RECEIVE)) {
            throw new PipelineException("Network communication service can only handle SEND, " +
                    "SEND_RECEIVE, and RETRY_SEND goals when sending a message normally");
        }
        return goalTask;
    }

    /**
     * Single-shot messages accept only a GoalTask with the SEND goal; any other task throws
     * PipelineException.
     */
    private GoalTask verifyTaskNoDT(InfoFlowPolicyTask task) throws PipelineException {
        if (!(task instanceof GoalTask)) {
            throw new PipelineException("Network communication service can only handle goal tasks");
        }

        GoalTask goalTask = (GoalTask) task;
        if (!goalTask.getGoal().equals(PluginGoal.SEND)) {
            throw new PipelineException("Network communication service can only handle SEND goal " +
                    "when sending a message in 'quick' mode");
        }
        return goalTask;
    }

    /**
     * Runs under the read lock, so many messages can be processed at once while start, stop,
     * addPlugin and removePlugin wait. Messages carrying "single_shot_message" metadata skip the
     * unreachable and group filtering and storage. Each path returns false or throws.
     */
    @Override
    public boolean process(InfoFlowPolicyTask task, Message message) throws PipelineException {
        serviceStateLock.readLock().lock();
        try {
            if (!started.get()) {
                LOGGER.warn("process: Network Communication Service has not yet started, so no " +
                        "processing will occur");
                return false;
            }

            // Process differently if we're doing one-shot
            if (message.containsMetadata("single_shot_message")) {
                return processQuick(task, message);
            }

            return processDTandSync(task, message);
        } finally {
            serviceStateLock.readLock().unlock();
        }
    }

    /**
     * Routes destinations straight to plugins, with no unreachable or group filtering and nothing
     * stored. Because copyAndSend is called with createNCopies false, the original message object
     * goes to the last plugin with its destinations replaced.
     */
    private boolean processQuick(InfoFlowPolicyTask task, Message message) throws PipelineException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Processing message quickly: {}", message.getMessageID());
        }

        // There must be a destination
        if (message.getDestinations().size() < 1) {
            // A message with no destinations is logged and dropped before the task is checked, so
            // the task type is never validated for it.
            LOGGER.error("Message has empty destinations field: {}", message);
            return false;
        }
        LOGGER.trace("Service running with task: {}", task);

        // Verify preconditions
        verifyTaskNoDT(task);

        // Populate the plugin to destinations map to be able to copy and send messages
        Map<NetworkCommunicationPlugin, Set<AddressableEntity<?>>> pluginToEndpoints =
                filterUnregisteredDestinations(message);

        // Copy the destinations from the message if they weren't filtered out
        if (!message.getDestinations().isEmpty()) {

            // Find all destinations in the message that may not be reachable (e.g. they could have
            // been returned from plugin invocations) and register them with the
            // ConnectionSynchronizer
            updateConnectionSynchronizer(message, monitor);

            final boolean receiveResponse = ((GoalTask) task).getGoal().equals(PluginGoal.SEND_RECEIVE);

            // With two plugins, for example, the first gets a copy holding its destinations and
            // the second gets the original message, whose destination set is replaced with the
            // second plugin's set.
            copyAndSend(message, pluginToEndpoints, false, receiveResponse);
        }

        // We reject processed tasks.
        return false;
    }

    /**
     * Handles SEND, SEND_RECEIVE and RETRY_SEND. First sends go only to reachable, non-group
     * destinations, and everything held back is stored for later delivery; retries are routed and
     * sent again without that filtering.
     */
    private boolean processDTandSync(InfoFlowPolicyTask task, Message message) throws PipelineException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Processing message normally: {}", message.toStringVerbose());
            LOGGER.trace(printRegistries());
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Processing message normally: {}", message);
        }

        // There must be a destination
        if (message.getDestinations().size() < 1) {
            LOGGER.error("Message has empty destinations field: {}", message);
            return false;
        }
        LOGGER.debug("Service running with task: {}", task);

        // Verify preconditions
        GoalTask goalTask = verifyTaskNormal(task);
        final boolean receiveResponse = goalTask.getGoal().equals(PluginGoal.SEND_RECEIVE);

        // There are two kinds of normal goals:
        // - RETRY_SEND - a request to resend the message
        // - SEND or SEND_RECEIVE - a request to send for the first time
        if (goalTask.getGoal().equals(PluginGoal.RETRY_SEND)) {
            // A retry is sent to whatever destinations the message carries, even those still
            // marked unreachable, and each plugin gets its own copy.
            LOGGER.debug("Resending message to disconnected endpoint(s)");

            Map<NetworkCommunicationPlugin, Set<AddressableEntity<?>>> pluginToEndpoints =
                    filterUnregisteredDestinations(message);

            copyAndSend(message, pluginToEndpoints, true, receiveResponse);

            // Pass in false to tell the pipeline system that this task was not processed
            return false;
        }

        // Find all destinations in the message that are unreachable and add them to our local
        // variable indicating that they need to be synchronized. Then remove them from the
        // destination list of the message
        Set<AddressableEntity<?>> destinationsToSynchronize = filterUnreachableDestinations(message);
        // Groups are taken out of the destinations and always go to storage on this path, never to
        // a plugin; destinations {A, B, G}, with A marked unreachable and G a Group, leave {B} to
        // send and {A, G} to store.
        Set<AddressableEntity<?>> groupsToSynchronize = filterGroups(message);
        destinationsToSynchronize.addAll(groupsToSynchronize);

        // Populate the plugin to destinations map to be able to copy and send messages
        Map<NetworkCommunicationPlugin, Set<AddressableEntity<?>>> pluginToEndpoints =
                filterUnregisteredDestinations(message);

        // Copy the destinations from the message if they weren't filtered out
        if (!message.getDestinations().isEmpty()) {

            // Find all destinations in the message that may not be reachable (e.g. they could have
            // been returned from plugin invocations) and register them with the
            // ConnectionSynchronizer
            updateConnectionSynchronizer(message, monitor);

            // createNCopies is true, so every plugin gets a copy and the original message is left
            // free to be rewritten for storage below.
            copyAndSend(message, pluginToEndpoints, true , receiveResponse);
        }

        // Slap any destinations that needed synchronized into the synch service
        if (!destinationsToSynchronize.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Preparing message for storage {}", message);
            }
            // The message's destinations become the held-back set, so the stored message targets
            // only unreachable endpoints and groups, while the copies sent above already carried
            // the others.
            prepareMessageForStorage(message, destinationsToSynchronize);
            // setSynchronizationService must have been called before this point; otherwise this
            // line throws NullPointerException.
            synchronizationService.storeMessage(message);
        }

        // We reject processed tasks. If this service fails to send some of the message and the
        // number of sends is exhausted, then it may create a RetrySend task. That situation will be
        // handled above.
        return false;
    }

    /**
     * Only the first plugin to report a destination is recorded. Reports from a different plugin
     * are logged as warnings and repeat reports from the same plugin as info, so the first
     * reporter stays the one triggerReconnect asks.
     */
    public void endpointUnavailable(final AddressableEntity<?> destination, final String pluginName) {
        //Check to see if this location is reachable
        if(unreachableDestinations.containsKey(destination) &&
                !unreachableDestinations.get(destination).equals(pluginName)){
            LOGGER.warn("A plugin besides the one that originally reported the disconnection is trying to report " +
                    "a disconnection. Original plugin name: {}, new plugin name: {}, destination: {}.",
                    unreachableDestinations.get(destination), pluginName, destination);
        } else if(unreachableDestinations.containsKey(destination)){
            LOGGER.info("Endpoint is already marked 'unavailable'. Endpoint: {}, Plugin: {}",
                    destination, pluginName);
        } else{
            LOGGER.trace("Adding unreachable destination to map. Endpoint: {}, Plugin: {}",
                    destination, pluginName);
            unreachableDestinations.put(destination, pluginName);
        }
    }

    /**
     * Clears the unreachable mark whichever plugin reports, then registers the entity with the
     * named plugin in the registry keyed by the entity's runtime class name. Throws
     * NullPointerException when that registry or that plugin name does not exist.
     */
    public void endpointAvailable(final AddressableEntity<?> endpoint, final String pluginName) {
        if (unreachableDestinations.containsKey(endpoint)) {
            unreachableDestinations.remove(endpoint);
        }

        LOGGER.debug("Endpoint {} is now accessible. Adding its entry to a registry if it doesn't already exist.", endpoint);
        final NetworkPluginRegistry registry = typeToRegistry.get(endpoint.getEntity().getClass().getName());
        Objects.requireNonNull(registry,
                "No registry associated with type " + endpoint.getEntity().getClass().getName());
        NetworkCommunicationPlugin plugin = (NetworkCommunicationPlugin) pluginsByName.get(pluginName);
        Objects.requireNonNull(plugin, "No plugin with name '" + pluginName + "' was found");
        // An entity already in the registry keeps its existing plugin, so a report from another
        // plugin does not move it.
        if (!registry.contains(endpoint.getEntity())) {
            registry.register(plugin, endpoint.getEntity());
        }
    }

    /**
     * Asks the plugin that first reported the endpoint unreachable to reconnect. The endpoint
     * stays marked until endpointAvailable clears it, so messages keep going to storage meanwhile.
     */
    public void triggerReconnect(final AddressableEntity<?> endpoint) {
        if(unreachableDestinations.containsKey(endpoint)){
            String pluginName = unreachableDestinations.get(endpoint);
            NetworkCommunicationPlugin plugin = (NetworkCommunicationPlugin) pluginsByName.get(pluginName);
            if (plugin == null) {
                LOGGER.error("No plugin with name '{}' was found", pluginName);
                return;
            }

            plugin.triggerReconnect(endpoint);
        } else{
            LOGGER.warn("Unreachable destination set did not contain endpoint, so doing nothing. Endpoint: '{}'",
                    endpoint);
        }
    }

    /**
     * Returns an empty set when pluginsByGoal is empty; otherwise returns the live goalSet itself,
     * so callers see later changes made by addPlugin and removePlugin.
     */
    @Override
    public Set<PluginGoal> getGoals() {
        if (pluginsByGoal.isEmpty()) {
            return Collections.emptySet();
        }
        return goalSet;
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.NetworkCommunication;
    }

    /**
     * Returns null for every task; routing to plugins happens inside process instead.
     */
    @Override
    public List<PluginTask> getTaskFromGoal(final GoalTask task, final Message message) {
        return null;
    }

    @Override
    public String toString() {
        return NetworkCommunicationService.class.getName() + ": " + getGoals().toString()
                + "; Plugins: " + pluginsByName.keySet();
    }

    /**
     * Each registry class needs a public constructor taking (Class, Map, EventManager); it
     * receives the key class, the shared namesByPlugin map and the default event manager. Any
     * reflection failure becomes InsufficientConfigurationException, which stops configure, and a
     * repeated keyClass lets the later entry replace the earlier one.
     */
    private void configureCustomRegistries(List<Map<String, Object>> registryConfigs, PluginContext pluginContext) throws InsufficientConfigurationException
    {
        // Load the registries specified in the config file
        for (Map<String, Object> registryConfig : registryConfigs) {
            String registryName = (String) registryConfig.get(REGISTRY_ATTRIBUTE);
            String keyClassName = (String) registryConfig.get(KEY_CLASS);

            try {
                Class<?> keyClass = Class.forName(keyClassName);
                LOGGER.info("Configuring registry with custom key class");
                typeToRegistry.put(keyClassName,
                        (NetworkPluginRegistry) Class.forName(registryName).getConstructor(Class.class, Map.class,
                                EventManager.class)
                                .newInstance(keyClass, namesByPlugin, pluginContext.getDefaultEventManager()));
            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                    InstantiationException | IllegalAccessException e) {
                throw new InsufficientConfigurationException("Could not instantiate registry from " +
                        "config file", e);
            }
        }
    }

    /**
     * Configures the given plugin.
     *
     * @return the configured plugin
     */
    private NetworkCommunicationPlugin configurePlugin(final PluginDescriptor pluginDescriptor, PluginContext pluginContext)
            throws RogerInstantiationException, InstantiationException, IllegalAccessException,
            InsufficientConfigurationException, IOException {
        // NOTE: this is a gentle reminder that if you want to add a new goal or plugin type to this
        // service, you have to add it to the verifyTaskNormal()/verifyTaskNoDT() methods and to the
        // goalSet initialization in configure()
        List<PluginDescriptor> list = pluginsByGoal.get(PluginGoal.SEND);
        // configure adds the SEND list only when it has descriptors, so a later addPlugin on a
        // service configured without plugins reaches this branch and creates the list.
        if (list == null) {
            list = new ArrayList<PluginDescriptor>();
            pluginsByGoal.put(PluginGoal.SEND, list);
        }
        list.add(pluginDescriptor);

        final NetworkCommunicationPlugin plugin = (NetworkCommunicationPlugin) setupPlugin(pluginDescriptor,
                pluginContext);

        // Temporarily set the context class loader to the class loader of the plugin so the
        // plugin can access resources on the class path
        ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
        // The returned registry type must match a typeToRegistry key, which is a fully qualified
        // class name, for the check below to pass.
        final String registryType = plugin.getRegistryType();
        Thread.currentThread().setContextClassLoader(rogerCCL);

        // Sanity check - make sure the requested type is in the map
        if (!typeToRegistry.containsKey(registryType)) {
            throw new InsufficientConfigurationException("Unable to configure plugin with registry of requested type. " +
                    "No such registry: '" + registryType + "'. Have registries: " + printRegistries());
        }

        // Temporarily set the context class loader to the class loader of the plugin so the
        // plugin can access resources on the class path
        Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
        // The plugin gets the registry instance itself, the same one findPlugin and
        // endpointAvailable use, so its registrations are what routing sees.
        plugin.setRegistry(typeToRegistry.get(registryType));
        plugin.setName(pluginDescriptor.getPluginName());
        Thread.currentThread().setContextClassLoader(rogerCCL);

        // pluginsByName and namesByPlugin are kept as inverse maps. namesByPlugin is the same map
        // instance handed to every registry, so the registries see the new name at once.
        pluginsByName.put(pluginDescriptor.getPluginName(), plugin);
        namesByPlugin.put(plugin, pluginDescriptor.getPluginName());
        return plugin;
    }

    /**
     * Groups the destinations of the message by the plugin registered for them. Destinations with
     * no registered plugin are reported and removed from the message.
     */
    private Map<NetworkCommunicationPlugin, Set<AddressableEntity<?>>> filterUnregisteredDestinations(
            final Message message) throws PipelineException
    {
        // Each destination is looked up by findPlugin; routed ones are gathered per plugin and
        // into the new destination set, while unrouted ones trigger an exception event and are
        // dropped.
        Map<NetworkCommunicationPlugin, Set<AddressableEntity<?>>> pluginToDestinations = new HashMap<>();
        Set<AddressableEntity<?>> newDestinations = new HashSet<>();
        for (AddressableEntity<?> endpoint : message.getDestinations()) {
            NetworkCommunicationPlugin plugin = findPlugin(endpoint);
            final NetworkPluginRegistry registry = typeToRegistry.get(endpoint.getType());

            // A URI destination with port 0 and a known plugin has its port filled in by the
            // identity registry. The new endpoint replaces the old one in both the plugin's set
            // and the message, although the plugin was found using the port-0 form.
            if(endpoint.getEntity().getClass().equals(URI.class) && ((URI) endpoint.getEntity()).getPort() == 0 &&
                    plugin != null) {
                if(registry instanceof NetworkIdentityRegistry) {
                    endpoint = new AddressableEntity<>
                            (((NetworkIdentityRegistry) registry).replaceWildcardPortWithSpecificPort((URI) endpoint.getEntity()));
                    LOGGER.trace("We just replaced the wildcard port!!!\n");
                } else {
                    LOGGER.error("Can only update the wildcard port if the registry " +
                            "is an ipv4 network registry. Once ipv6 support is implemented, this may change.");
                }
            }

            // A null plugin means no registry or no registration for this endpoint; the
            // destination is published as an exception event and left out of the message.
            if (plugin != null) {
                // Added plugin to endpoints map
                if (!pluginToDestinations.containsKey(plugin)) {
                    pluginToDestinations.put(plugin, new HashSet<>());
                }
                pluginToDestinations.get(plugin).add(endpoint);

                // Add endpoint to list of known destinations
                newDestinations.add(endpoint);

            } else {
                // Send event to event manager and continue
                eventManager.publishEvent(new MessageCausedExceptionEvent(message,
                                new InsufficientConfigurationException("No plugin registered for "
                                        + endpoint)),
                        EventName.MSG_CAUSED_EXCEPTION.getEventKey());
                // With debug enabled the full message and a dump of every registry are logged at
                // error level; otherwise only the message ID is logged, keeping error logs short.
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.error("No plugin was registered for destination: '{}'. " +
                            "Message: {}\n", endpoint, message);
                    LOGGER.error(printRegistries());
                } else {
                    LOGGER.error("No plugin was registered for destination: '{}'. " +
                            "Message UUID: '{}'.\n", endpoint, message.getMessageID());
                }
            }
        }

        // Update the destinations in the message
        message.setDestinations(newDestinations);

        // The message now holds only routed destinations, which is why callers check
        // message.getDestinations().isEmpty() after this call to decide whether anything is left
        // to send.
        return pluginToDestinations;
    }

    /**
     * Moves every destination found in unreachableDestinations from the message to the returned
     * set. Matching depends on the AddressableEntity equals and hashCode agreeing with the keys
     * endpointUnavailable stored.
     */
    private Set<AddressableEntity<?>> filterUnreachableDestinations(Message message) {
        Set<AddressableEntity<?>> destinationsToSynchronize = new HashSet<>();

        // Copy the destinations so the message can be modified while iterating
        Set<AddressableEntity<?>> localCopy = new HashSet<>(message.getDestinations());

        for(Iterator<AddressableEntity<?>> iterator = localCopy.iterator(); iterator.hasNext();){
            final AddressableEntity<?> destination = iterator.next();

            // If the unreachable destinations map contains the destination, remove it from the message
            // and add it to the destinations to synchronize set
            if(unreachableDestinations.containsKey(destination)){
                LOGGER.trace("Unreachable destinations set contains destination {}, " +
                        "so we're removing it from the set of destinations on the message.", destination);
                message.removeDestination(destination);
                destinationsToSynchronize.add(destination);
            }
        }

        return destinationsToSynchronize;
    }

    /**
     * Moves every destination that is an instance of Group out of the message into the returned
     * set, using the same copy-then-remove pattern as filterUnreachableDestinations.
     */
    private Set<AddressableEntity<?>> filterGroups(Message message) {
        Set<AddressableEntity<?>> groups = new HashSet<>();

        // Copy the destinations so the message can be modified while iterating
        Set<AddressableEntity<?>> localCopy = new HashSet<>(message.getDestinations());

        for(Iterator<AddressableEntity<?>> iterator = localCopy.iterator(); iterator.hasNext();){
            final AddressableEntity<?> destination = iterator.next();

            if(destination instanceof Group){
                groups.add(destination);
                message.removeDestination(destination);
            }
        }
        return groups;
    }

    /**
     * Returns null when no registry exists for dest.getType() or when that registry gives no
     * plugin name for the entity; a name that is not in pluginsByName also yields null, since the
     * map get returns null.
     */
    private NetworkCommunicationPlugin findPlugin(final AddressableEntity<?> dest) {
        // Check request type
        if (!typeToRegistry.containsKey(dest.getType())) {
            LOGGER.error("No registry exists for type '{}. Have registries for types: {}'",
                    dest.getType(), typeToRegistry.keySet());
            return null;
        }

        // Get the appropriate registry by message type
        NetworkPluginRegistry registry = typeToRegistry.get(dest.getType());

        String pluginName = registry.getPluginName(dest.getEntity());
        if (pluginName == null) {
            return null;
        }
        LOGGER.debug("According to the registry plugin with " +
                "name '{}' is registered for destination '{}'", pluginName, dest);

        return (NetworkCommunicationPlugin) pluginsByName.get(pluginName);
    }

    /**
     * Records, for every destination still on the message, a connectivity link between that
     * destination and the source's peer ID. A message with a null source only logs a warning; no
     * links are made, but sending still goes ahead.
     */
    private void updateConnectionSynchronizer(final Message message, final MessageStatusMonitor monitor) {
        Objects.requireNonNull(monitor, "Message status monitor cannot be null");
        if (message.getSource() == null) {
            LOGGER.warn("Message source should not be null at this point. 'null' indicates " +
                    "that the source was unknown or undefined. " +
                    "In a ROGER gateway, the source should always be defined.");
            return;
        }
        AddressableEntity source = message.getSource().getPeerId();
        for (final AddressableEntity dest : message.getDestinations()) {
            monitor.newConnectivityLink(dest, source);
        }
    }

    /**
     * @param createNCopies if true, every plugin gets its own copy of the message; if false, the
     *                      last plugin gets the original message.
     */
    private void copyAndSend(final Message message,
                             final Map<NetworkCommunicationPlugin, Set<AddressableEntity<?>>> pluginToDestinations,
                             final boolean createNCopies, final boolean receiveResponse) {
        // counter marks the position in the map so the last entry can be found; the map is a
        // HashMap, so which plugin comes last follows its iteration order.
        int counter = 0;
        for (Map.Entry<NetworkCommunicationPlugin, Set<AddressableEntity<?>>> entry : pluginToDestinations.entrySet())
        {
            NetworkCommunicationPlugin plugin = entry.getKey();
            Set<AddressableEntity<?>> destinations = entry.getValue();
            PluginType pluginType = plugin.getType();
            boolean receiveCapablePlugin = false;

            Message mPrime;
            // With three plugins and createNCopies false, entries 0 and 1 get new Message copies
            // and entry 2 (counter 2 == size - 1) reuses the original. The copies are made first,
            // so they come from the unchanged original. With createNCopies true all three are
            // copies.
            if (counter == pluginToDestinations.size() - 1 && !createNCopies) {
                // If last entry and createNCopies set to false, reuse original message
                mPrime = message;
                mPrime.setDestinations(destinations);
            } else {
                mPrime = new Message(message, destinations);
            }
            // Prepare the copied message for sending

            mPrime.recordProvenanceEvent(new PluginExecutionAuditRecord(
                    this.namesByPlugin.get(plugin), System.currentTimeMillis(), System.currentTimeMillis()));
            // Temporarily set the context class loader to the class loader of the plugin so the
            // plugin can access resources on the class path
            ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
                // For SEND_RECEIVE, a plugin that is not a ReceiveCapablePlugin logs an error and
                // falls back to a plain send, so the message is still delivered but no response
                // path is set up.
                if (receiveResponse) {
                    if (plugin instanceof ReceiveCapablePlugin)
                        receiveCapablePlugin = true;
                    if (receiveCapablePlugin) {
                        LOGGER.trace("Calling 'sendReceive' on plugin '{}' for message: {}", plugin.getName(),
                                message);
                        ((ReceiveCapablePlugin) plugin).sendReceive(mPrime);
                    } else {
                        LOGGER.error("Plugin '{}' not capable of calling 'sendReceive' on for message: {} ",
                                plugin.getName(), message);
                        plugin.send(mPrime);
                    }
                } else {
                    LOGGER.trace("Calling 'send' on plugin '{}' for message: {}", plugin.getName(), message);
                    plugin.send(mPrime);
                }
            } catch (RuntimeException e) {
                LOGGER.error("Unable to send the following message to all destinations: {}", message, e);
                eventManager.publishEvent(
                        new MessageCausedExceptionEvent(mPrime, e),
                        EventName.MSG_CAUSED_EXCEPTION.getEventKey());
            } catch (SendFailedException e) {
                LOGGER.error("Unable to send the following message to all destinations: {}", message, e);
                eventManager.publishEvent(
                        new MessageCausedExceptionEvent(mPrime, e),
                        EventName.MSG_CAUSED_EXCEPTION.getEventKey());
                // The monitor is told of the failure only when the exception asks for caching; it
                // gets the original message together with the plugin's type and name.
                if (e.shouldCacheMessages()) {
                    //TODO: shouldn't we be sending in mPrime instead of the original message
                    this.monitor.sendMessageFailed(message, pluginType, plugin.getName(), e);
                }
            } finally {
                // Restores the caller's loader and advances counter even when sending fails, so
                // the last-entry check stays correct for the remaining plugins.
                Thread.currentThread().setContextClassLoader(rogerCCL);
                ++counter;
            }
        }
    }

    /**
     * Replaces the message's destinations with the given set by clearing and refilling the set
     * that getDestinations returns.
     */
    private void prepareMessageForStorage(final Message message, final Set<AddressableEntity<?>> newDestinations)  {
        message.getDestinations().clear();
        message.addAllDestinations(newDestinations);
    }

    /**
     * Builds one block per typeToRegistry key for logs and error texts; a registry shared by
     * several keys, such as the default one, is printed once per key.
     */
    private String printRegistries() {
        StringBuilder builder = new StringBuilder(25);
        for (final Map.Entry<String, NetworkPluginRegistry> entry : typeToRegistry.entrySet()) {
            builder.append("\n\ttype: ").append(entry.getKey()).append("\n\tentries: ").append(
                    entry.getValue().toString()).append('\n');
        }
        return builder.toString();
    }

    @Override
    public Boolean isStarted() {
        return started.get();
    }

    /**
     * Under the write lock, rejects a name that already has a configuration, then stores the
     * configuration before configurePlugin runs. The plugin gets the monitor if one is set and is
     * started right away when the service is running; a start timeout is only logged, and the
     * plugin stays added and is returned.
     */
    @Override
    public Plugin addPlugin(final PluginDescriptor pluginDescriptor, final PluginConfiguration pluginConfiguration,
                            final PluginContext pluginContext) throws RogerInstantiationException, InstantiationException,
            IllegalAccessException, InsufficientConfigurationException, IOException {
        serviceStateLock.writeLock().lock();
        try {
            final String pluginName = pluginDescriptor.getPluginName();

            if (pluginConfigMap.containsKey(pluginName)) {
                throw new InsufficientConfigurationException("Already have a plugin named " + pluginName);
            } else {
                pluginConfigMap.put(pluginName, pluginConfiguration);

                final NetworkCommunicationPlugin plugin = configurePlugin(pluginDescriptor, pluginContext);
                pluginsByName.put(pluginName, plugin);
                namesByPlugin.put(plugin, pluginName);

                // SEND is added back because removePlugin drops it from goalSet when the last
                // plugin is removed.
                goalSet.add(PluginGoal.SEND);

                // Check to see if there is a message status monitor.
                if (monitor != null) {
                    LOGGER.debug("Setting network status monitor for plugin: {}", plugin.getClass().getName());
                    ClassLoader rogerCCL = null;
                    rogerCCL = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
                    plugin.setMessageStatusMonitor(monitor);
                    Thread.currentThread().setContextClassLoader(rogerCCL);
                }

                if (isStarted()) {
                    final boolean timedOut = startPlugin(pluginName, plugin);
                    if (timedOut) {
                        LOGGER.error("Timed out waiting for plugin '{}' to start. {}", pluginName, plugin);
                    }
                }

                return plugin;
            }
        } finally {
            serviceStateLock.writeLock().unlock();
        }
    }

    /**
     * Drops the configuration first, even for an unknown name. A known plugin is stopped when the
     * service is running, with the timeout result ignored, then removed from both name maps, and
     * SEND leaves goalSet once no plugins remain.
     */
    @Override
    public Plugin removePlugin(final String pluginName) {
        serviceStateLock.writeLock().lock();
        try {
            pluginConfigMap.remove(pluginName);


            final Plugin plugin = pluginsByName.get(pluginName);
            if (plugin == null) {
                LOGGER.warn("Unknown plugin with name='{}', can't remove unknown plugin.", pluginName);
                return null;
            }

            if(isStarted()) {
                stopPlugin(plugin, pluginName);
            }

            pluginsByName.remove(pluginName);
            if (pluginsByName.isEmpty()) {
                goalSet.remove(PluginGoal.SEND);
            }

            namesByPlugin.remove(plugin);

            return plugin;
        } finally {
            serviceStateLock.writeLock().unlock();
        }
    }

    /**
     * Returns a copy of the name-to-plugin map taken under the read lock, so later additions and
     * removals do not show up in it; the plugin objects themselves are shared.
     */
    @Override
    public Map<String, Plugin> getAllPluginsByName() {
        serviceStateLock.readLock().lock();
        try {
            return new HashMap<>(pluginsByName);
        } finally {
            serviceStateLock.readLock().unlock();
        }
    }
}
