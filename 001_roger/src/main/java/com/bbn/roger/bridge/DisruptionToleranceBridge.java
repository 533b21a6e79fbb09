package com.bbn.roger.bridge;

import com.bbn.roger.disruption_tolerance.ConnectionSynchronizer;
import com.bbn.roger.disruption_tolerance.ConnectionSynchronizerImpl;
import com.bbn.roger.disruption_tolerance.DisruptionToleranceCleanup;
import com.bbn.roger.disruption_tolerance.DisruptionToleranceConfig;
import com.bbn.roger.event.ConnectivityEvent;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.event.MessageCausedExceptionEvent;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.disruption_tolerance.NotifierPlugin;
import com.bbn.roger.plugin.disruption_tolerance.TerminationCondition;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.reporting.MessageStatus;
import com.bbn.roger.reporting.ReportingManager;
import com.bbn.roger.services.ServiceContext;
import com.bbn.roger.services.SynchronizationService;
import com.bbn.roger.services.disruption_tolerance.DisruptionToleranceService;
import com.bbn.roger.services.io.NetworkCommunicationService;
import com.bbn.roger.storage.CommonStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.jetty.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Disruption Tolerance Bridge allows the Network Communication Service to coordinate with the
 * Disruption Tolerance Service. In particular, it allows the Network Communications Service to
 * communicate its connection status to the Disruption Tolerance Service so that the Disruption
 * Tolerance Service can take action. It also allows the Disruption Tolerance Service to coordinate
 * with the Network Communications service to request messages.
 *
 * This should ONLY be called by the Plugin Manager.
 */
public class DisruptionToleranceBridge implements MessageStatusMonitor, DisruptionTolerancePrioritizer {

  private static final Logger LOGGER = LoggerFactory.getLogger(DisruptionToleranceBridge.class);

  private final EventManager eventManager;


  private final CommonStore commonStore;


  private final NetworkCommunicationService ncService;


  private final SynchronizationService syncService;


  private final DisruptionToleranceService dtService;

  private final ReportingManager reportingManager;

  private final ConnectionSynchronizer connectionSynchronizer;

  private final Set<DisruptionToleranceConfig> disruptionToleranceConfigs;

  /**
   * Destinations currently treated as disrupted. The boolean results of add and remove decide when
   * lost and regained handling runs, so it runs once per disruption and not once per message.
   */
  private final Set<AddressableEntity> disruptedDests = new ConcurrentHashSet<>();

  private final ConcurrentMap<AddressableEntity, TerminationCondition> endpointToConnectionCleanupCondition =
      new ConcurrentHashMap<>();

  private final ConcurrentMap<AddressableEntity, TerminationCondition>
      endpointToCacheCleanupCondition = new ConcurrentHashMap<>();
  /**
   * One lock per endpoint. It serializes starting and stopping termination conditions with
   * permanent-loss cleanup, and it exists only while conditions may be registered for that
   * endpoint.
   */
  private final ConcurrentMap<AddressableEntity, Lock> endpointToLock = new ConcurrentHashMap<>();

  private final PluginContext pluginContext;

  /**
   * ncService, dtService and pluginContext are dereferenced here and must not be null. The other
   * collaborators are stored without checks.
   */
  public DisruptionToleranceBridge(NetworkCommunicationService ncService,
      SynchronizationService sService, ConnectionSynchronizer connectionSynchronizer,
      DisruptionToleranceService dtService,
      Set<DisruptionToleranceConfig> disruptionToleranceConfigs, ServiceContext serviceContext,
      PluginContext pluginContext) {
    Objects.requireNonNull(serviceContext, "Service context cannot be null");

    this.eventManager =
        Objects.requireNonNull(serviceContext.getDefaultEventManager(),
            "Default event manager cannot be null");

    this.commonStore = Objects.requireNonNull(serviceContext.getCommonStore(),
        "Common store cannot be null");

    this.ncService = ncService;
    this.syncService = sService;
    this.connectionSynchronizer = connectionSynchronizer;
    this.disruptionToleranceConfigs = disruptionToleranceConfigs;

    this.pluginContext = pluginContext;

    // The bridge registers itself as the NC service's monitor and, below, as the DT service's
    // prioritizer, so both services call back into this object.
    ncService.setMessageStatusMonitor(this);

    this.dtService = dtService;
    this.reportingManager = pluginContext.getReportingManager();

    this.dtService.setDisruptionTolerancePrioritizer(this);
    LOGGER.debug("Created DT Bridge");
  }


  @Override
  public void newConnectivityLink(AddressableEntity dest, AddressableEntity source) {
    LOGGER.debug("Adding connectivity link (if new): {} --> {}", dest, source);
    connectionSynchronizer.add(dest, source);
  }

  /**
   * Called when a message of a certain priority fails to send by a plugin. Backs-up the message
   * with the SyncService and notifies the message to the DisruptionToleranceService.
   *
   * @param message message to be stored
   * @param pluginType the type of plugin that failed to send the message
   * @param pluginName name of the plugin that failed to send the message.
   */
  @Override
  public void sendMessageFailed(Message message, PluginType pluginType, String pluginName) {

    if (reportingManager != null) {
      // Record the message's failed status
      reportingManager.trackMessage(message, MessageStatus.FAILURE);
    }

    // Only plugins named in a DT config get the message stored and the endpoint marked disrupted.
    // For other plugins only a lost event is published per destination.
    if (this.findDisruptionToleranceConfiguration(pluginName) != null) {

      this.syncService.storeMessage(message);

      for (AddressableEntity dest : message.getDestinations()) {

        // add returns false for a destination that is already disrupted. Notifications,
        // termination conditions and the store key then happen only on the first failure, while
        // each failed message is still stored above.
        if (disruptedDests.add(dest)) {

          eventManager.publishEvent(dest, EventName.CONNECTIVITY_LOST.getEventKey());

          // Notify Disruption Tolerance Service
          this.dtService.handleConnectionBroken(dest, pluginType, pluginName);

          // Notify the NC service that this particular endpoint is currently unavailable
          this.ncService.endpointUnavailable(dest, pluginName);

          // Start all the termination conditions and disruption notifier.
          this.startTerminationConditions(dest, pluginName);

          this.startNotifiers(dest, pluginName);

          LOGGER.debug("Storing key for disconnected endpoint {}", dest);
          // Records false under [NETWORK_HEALTH_STATUS key, dest] while the endpoint is down. The
          // recovery paths remove it.
          this.commonStore.storeValue(false, this.newCommonStoreKey(dest));
        }
      }
    } else {
      // Communicate this via the event manager
      for (AddressableEntity dest : message.getDestinations()) {
        eventManager.publishEvent(dest, EventName.CONNECTIVITY_LOST.getEventKey());
        LOGGER
            .warn("Not performing disruption tolerance for endpoint {}, because no DT config was found.",
                dest);
      }
    }
  }

  @Override
  public void sendMessageFailed(final Message message, final PluginType pluginType,
      final String pluginName, final Throwable throwable) {
    // The exception event is published before the usual failure handling, so listeners see it even
    // when no DT config matches.
    eventManager.publishEvent(new MessageCausedExceptionEvent(message, throwable),
        EventName.MSG_CAUSED_EXCEPTION.getEventKey());
    sendMessageFailed(message, pluginType, pluginName);
  }


  /**
   * Called when a connection for a specific endpoint is lost by a plugin. Notifies the Synchronizer
   * Service, and marks the status of the endpoint (broken). It also halts attempts to carry out
   * Backup FECs and Normal Communications.
   *
   * @param endpoint Entity that the DFTN had a certain QoS status, but now does not.
   * @param pluginType Type of plugin that confirmed the connection.
   */
  public void connectivityLost(AddressableEntity endpoint, PluginType pluginType,
      String pluginName, Throwable throwable) {
    // Wraps the endpoint, its linked sources from the connection synchronizer and the throwable.
    // The two-argument overload publishes the bare endpoint instead.
    this.connectivityLost_internal(endpoint, pluginType, pluginName,
        new ConnectivityEvent(endpoint, connectionSynchronizer.get(endpoint), throwable));
  }

  /**
   * Called when a message for a certain priority is successfully sent by a plugin. Notifies the
   * Synchronizer Service, and marks the status of the endpoint (open), re-enabling attempts to
   * carry out Backup FECs and Normal Communications.
   *
   * @param pluginType Type of plugin that sent the message.
   * @param pluginName Name of the plugin that sent the message.
   */

  @Override
  public void sendMessageSucceeded(Message message, PluginType pluginType, String pluginName) {

    if (reportingManager != null) {
      // Record the message's sent status
      reportingManager.trackMessage(message, MessageStatus.SENT);
    }

    for (AddressableEntity dest : message.getDestinations()) {
      // Only destinations previously marked disrupted trigger recovery. For the others the success
      // is only tracked.
      if (disruptedDests.remove(dest)) {

        // Notify the NCService to clean up this endpoint and request resets
        // on all ongoing transmissions.
        this.ncService.endpointAvailable(dest, pluginName);

        // Notify the Disruption Tolerance Service to reset all ongoing transmissions.
        this.dtService.handleConnectionEstablished(dest, pluginType, pluginName);

        eventManager.publishEvent(dest, EventName.CONNECTIVITY_CONFIRMED.getEventKey());

        this.stopTerminationConditions(dest);

        LOGGER.debug("Extracting key for connected endpoint {}", dest);
        String[] key = this.newCommonStoreKey(dest);
        // The key exists only if a loss was recorded, so it is checked before removal.
        if (this.commonStore.retrieveValue(key) != null) {
          this.commonStore.removeValueForKey(key);
        }
      }
    }

  }

  /**
   * Called when a connection for a specific endpoint is established by a plugin. Notifies the
   * Synchronizer Service, and marks the status of the endpoint (open), re-enabling attempts to
   * carry out Backup FECs and Normal Communications.
   *
   * @param endpoint Entity that the DFTN confirmed is reachable.
   * @param pluginType Type of plugin that confirmed the connection.
   */
  public void connectivityConfirmed(AddressableEntity endpoint, PluginType pluginType,
      String pluginName) {

    LOGGER.info("Connection established to endpoint: {}", endpoint);

    // Unlike sendMessageSucceeded, the confirmed event and key removal below run even when the
    // endpoint was not marked disrupted.
    if (disruptedDests.remove(endpoint)) {

      // Notify the NCService to clean up this endpoint and request resets
      // on all ongoing transmissions.
      this.ncService.endpointAvailable(endpoint, pluginName);

      // Notify the Disruption Tolerance Service to reset all ongoing transmissions.
      this.dtService.handleConnectionEstablished(endpoint, pluginType, pluginName);

      this.stopTerminationConditions(endpoint);

    }

    // Communicate this via the event manager
    eventManager.publishEvent(endpoint, EventName.CONNECTIVITY_CONFIRMED.getEventKey());

    LOGGER.debug("Extracting key for connected endpoint {}", endpoint);
    String[] key = this.newCommonStoreKey(endpoint);
    if (this.commonStore.retrieveValue(key) != null) {
      this.commonStore.removeValueForKey(key);
    }
  }

  /**
   * Called when a connection for a specific endpoint is lost by a plugin. Notifies the Synchronizer
   * Service, and marks the status of the endpoint (broken). It also halts attempts to carry out
   * Backup FECs and Normal Communications.
   *
   * @param endpoint Entity that the DFTN had a certain QoS status, but now does not.
   * @param pluginType Type of plugin that confirmed the connection.
   */
  public void connectivityLost(AddressableEntity endpoint, PluginType pluginType,
      String pluginName) {
    this.connectivityLost_internal(endpoint, pluginType, pluginName, endpoint);
  }

  /**
   * event becomes the CONNECTIVITY_LOST payload, either the endpoint itself or a
   * ConnectivityEvent.
   */
  private void connectivityLost_internal(AddressableEntity endpoint, PluginType pluginType,
      String pluginName, Object event) {
    LOGGER.info("Could not establish connection with endpoint: {}", endpoint);

    if (this.findDisruptionToleranceConfiguration(pluginName) != null) {

      // Repeated losses for an endpoint that is already disrupted do nothing here: no event, no
      // notifications, no new conditions.
      if (disruptedDests.add(endpoint)) {

        // Notify Disruption Tolerance Service
        this.dtService.handleConnectionBroken(endpoint, pluginType, pluginName);

        // Notify the NC service that this particular endpoint is currently unavailable
        this.ncService.endpointUnavailable(endpoint, pluginName);

        eventManager.publishEvent(event, EventName.CONNECTIVITY_LOST.getEventKey());

        // Start all the termination conditions and disruption notifier.
        this.startTerminationConditions(endpoint, pluginName);

        this.startNotifiers(endpoint, pluginName);

        LOGGER.debug("Storing key for disconnected endpoint {}", endpoint);
        this.commonStore.storeValue(false, this.newCommonStoreKey(endpoint));
      }
    } else {
      eventManager.publishEvent(event, EventName.CONNECTIVITY_LOST.getEventKey());
      LOGGER.warn("Not performing disruption tolerance for endpoint {}, because no DT config was found.",
          endpoint);
    }
  }

  /**
   * Called by a network plugin when a connection was closed gracefully. Only publishes the
   * graceful-close event; no disruption tolerance is performed.
   */
  public void connectionClosedGracefully(AddressableEntity endpoint, String pluginName) {
    LOGGER.info("Connection closed gracefully: endpoint = {}, plugin name = {}",
        endpoint, pluginName);
    // Communicate this via the event manager
      eventManager
        .publishEvent(endpoint, EventName.CONNECTION_CLOSED_GRACEFULLY.getEventKey());
  }

  /**
   * Called by a plugin. Check whether or not disruption-tolerance should be performed if/when the
   * connection is lost gracefully. If so, perform disruption-tolerance, otherwise no-op.
   */
  public void connectionClosedGracefully(AddressableEntity endpoint, PluginType pluginType,
      String pluginName) {
    LOGGER.info("Connection closed gracefully: endpoint = {}, plugin name = {}",
        endpoint, pluginName);

    DisruptionToleranceConfig config = this.findDisruptionToleranceConfiguration(pluginName);

    if (config == null) {
      LOGGER.warn("Disruption tolerance configuration was null");
      eventManager.publishEvent(endpoint, EventName.CONNECTION_CLOSED_GRACEFULLY.getEventKey());
      return;
    }

    // getHandleNormalDisconnections must not return null, because unboxing it here would throw a
    // NullPointerException.
    Boolean doDt = config.getHandleNormalDisconnections();
    if (doDt) {
      LOGGER.info("...but we're still going to perform disruption tolerance.");
      this.connectivityLost(endpoint, pluginType, pluginName);
    } else {
      // Communicate this via the event manager
      LOGGER.warn("Not performing disruption tolerance for endpoint {}, because no DT config was found.",
          endpoint);
      eventManager
          .publishEvent(endpoint, EventName.CONNECTION_CLOSED_GRACEFULLY.getEventKey());
    }
  }

  /**
   * Called by a Plugin's DFTN Manager. Notifies the Bridge (and consequently the NCService) that
   * it failed to establish a session with the recipient.
   *
   * @param endpoint Entity that the DFTN cannot (for now) communicate with.
   */
  public void connectivityLostPermanently(AddressableEntity endpoint,
      DisruptionToleranceCleanup mode) {
    LOGGER.debug("Permanently failed to connect to endpoint {}; mode = {}", endpoint, mode);

    // No lock means the conditions were already stopped by a reconnect. A late callback then
    // returns here without publishing anything.
    Lock lock = this.endpointToLock.get(endpoint);

    // Lock can be null when connection is established again before a termination condition
    // has triggered. Then this is a no-op.
    if (lock == null) {
      return;
    }

    lock.lock();

    // Published for either mode before the mode-specific cleanup, even when no matching condition
    // is still registered.
    eventManager
        .publishEvent(endpoint, EventName.CONNECTIVITY_LOST_PERMANENTLY.getEventKey());

    try {
      // Each branch runs only while its condition is registered, so a repeated callback for a mode
      // already cleaned up only produces the event.
      if (this.endpointToConnectionCleanupCondition.containsKey(endpoint)
          && mode.equals(DisruptionToleranceCleanup.CLEANUP_CONNECTIONS)) {

        // Get a list of endpoints that have currently broken connections with this endpoint
        // Remove this defunct endpoint from the connection synchronizer data structure.
        // and notify the plugin to close all connections in this list.
        Set<AddressableEntity> dependentConnections = this.connectionSynchronizer.remove(endpoint);
        // remove returns the sources linked to this endpoint. Each one is told to close its
        // connection.
        for (AddressableEntity dependentConnection : dependentConnections) {
          eventManager
              .publishEvent(dependentConnection, EventName.CLOSE_CONNECTION.getEventKey());
        }
        TerminationCondition terminationCondition =
            this.endpointToConnectionCleanupCondition.remove(endpoint);
        terminationCondition.stop();

      } else if (this.endpointToCacheCleanupCondition.containsKey(endpoint)
          && mode.equals(DisruptionToleranceCleanup.CLEANUP_CACHE)) {

        this.syncService.dropMessagesForEndpoint(endpoint);

        // The payload is the constant true, not the endpoint.
        eventManager
            .publishEvent(true, EventName.CACHE_CLEANUP.getEventKey());
        TerminationCondition terminationCondition =
            this.endpointToCacheCleanupCondition.remove(endpoint);
        terminationCondition.stop();
      }

    } finally {

      // The lock entry stays while this endpoint has a condition in either map, and it is dropped
      // once neither map holds one for it. Example: when A's cache cleanup fires while A's
      // connection condition is still registered, the lock stays, so A's later connection callback
      // still finds it.
      if (!this.endpointToCacheCleanupCondition.containsKey(endpoint)
          && !this.endpointToConnectionCleanupCondition.containsKey(endpoint)) {
        this.endpointToLock.remove(endpoint);
      }

      lock.unlock();
    }
  }

  /**
   * Get some messages to send. They can be of any priority, and as many as are specified by the
   * 'n' argument.
   *
   * Called by a {@link DisruptionTolerancePrioritizer}. For any target {@link AddressableEntity},
   * gets 'n' messages to send from all priority levels for the {@link AddressableEntity}
   * (as many high priority messages as possible, then medium, etc...)
   * The messages are removed from the {@link SynchronizationService}
   *
   * @param destination The {@link AddressableEntity} Destination for which to get messages.
   * @param numberMessages The maximum number of messages to return.
   * @return A List of Messages, possibly empty.
   */
  @Override
  public List<Message> getSmallMessagesForDest(AddressableEntity destination, int numberMessages) {
    return this.syncService.getSmallMessagesForDest(destination, numberMessages);
  }

  /**
   * Get some high-priority messages to send. 'Acks' here referrs to 'acknowledge'
   * (not acceptance test).
   *
   * Called by a {@link DisruptionTolerancePrioritizer} For any target {@link AddressableEntity},
   * gets 'n' messages to send from the remote signals (/Acks and hints) for
   * the {@link AddressableEntity}
   * The messages are removed from the {@link SynchronizationService}
   *
   * @param destination The {@link AddressableEntity} Destination for which to get messages.
   * @param numberMessages The maximum number of messages to return.
   * @return A List of Messages, possibly empty.
   */
  public List<Message> getHighPriorityMessagesForDest(AddressableEntity destination,
      int numberMessages) {
    return this.syncService.getHighPriorityMessagesForDest(destination, numberMessages);
  }

  /**
   * Allows the {@link PluginManager} to trigger the plugin to reconnect to the endpoint provided, so
   * that a less costly (local call) failure for sending can occur.
   *
   * @param destination endpoint to reconnect to.
   */
  public void triggerReconnectForDest(AddressableEntity destination) {
    this.ncService.triggerReconnect(destination);
  }

  /**
   * Callers can change the returned set without affecting the bridge. The config objects inside
   * are shared.
   */
  public Set<DisruptionToleranceConfig> getDisruptionToleranceConfigsCopy() {
    return new HashSet<>(disruptionToleranceConfigs);
  }

  /**
   * Returns the first config whose plugin names contain pluginName. If several match, the set's
   * iteration order decides. Returns null when none match, which is logged as an error.
   */
  public DisruptionToleranceConfig findDisruptionToleranceConfiguration(String pluginName) {

    LOGGER.debug("Looking up a disruption tolerance configuration for endpoints "
        + "associated with plugin {}", pluginName);

    for (DisruptionToleranceConfig disruptionToleranceConfig : this.disruptionToleranceConfigs) {
      if (disruptionToleranceConfig.getNetworkPluginNames().contains(pluginName)) {
        return disruptionToleranceConfig;
      }
    }

    LOGGER.error("No plugin named '{}' is associated with a disruption tolerance configuration",
        pluginName);
    if (LOGGER.isDebugEnabled()) {
      for (DisruptionToleranceConfig disruptionToleranceConfig : this.disruptionToleranceConfigs) {
        LOGGER.debug("{}", disruptionToleranceConfig);
      }
    }

    return null;
  }

  /**
   * A null pluginName throws a RuntimeException. A plugin without a config returns before any lock
   * or condition is created.
   */
  private void startTerminationConditions(AddressableEntity endpoint, String pluginName) {

    DisruptionToleranceConfig config = null;
    if (pluginName != null) {
      config = this.findDisruptionToleranceConfiguration(pluginName);
      if (config == null) {
        LOGGER.error(
            "Endpoint {} was not in any of the disruption tolerant networks read in at configuration "
                + "time. Please check your gateway configuration.", endpoint);
        return;
      }
    } else {
      throw new RuntimeException("Plugin name argument should be provided to the Message Status Monitor");
    }

    // Before checking if Termination Condition exists for the endpoint,
    // Need to lock access to status. There may be an event for Cache Cleanup or
    // Connection Cleanup currently in progress, so by locking, allow that to finish
    // before checking the existence of the Termination Condition.
    this.endpointToLock.putIfAbsent(endpoint, new ReentrantLock());
    // putIfAbsent keeps an existing lock, so concurrent callers for one endpoint share the same
    // lock.
    Lock lock = this.endpointToLock.get(endpoint);

    // If Lock returned is null, that means that someone else removed the lock
    // in the interim! This should never happen, because before we call stop for
    // the termination conditions we lock on that endpoint. However in case that
    // still happens, then for some reason the termination conditions were removed
    // already and should NOT be put in, so we bail.
    if (lock == null) {
      return;
    }

    lock.lock();

    // A condition is created only for a mode with none registered, so a repeated loss keeps the
    // running conditions. An exception in the cache branch also skips the connection branch, and
    // it is only logged.
    try {
      // A TC is only being instantiated if the mode it's intended to trigger isn't already started
      // However, if two modes are triggered with the same TC instance - both modes will get
      // cleanup.

      if (!this.endpointToCacheCleanupCondition.containsKey(endpoint)) {
        // Initializing Cache Cleanup Condition if it is not present.
        TerminationCondition cacheCleanupCondition =
            (TerminationCondition) config.getCacheCleanupCondition().newInstance();
        Map<String, Object> cacheCleanupParams = config.getCacheCleanupParameters();

        TerminationCondition runningCacheCleanupCondition =
            this.initializeTerminationCondition(cacheCleanupCondition, cacheCleanupParams, endpoint,
                DisruptionToleranceCleanup.CLEANUP_CACHE);

        // Registered only after initialize and start succeed. A failing condition is left out, so
        // the next loss tries again.
        this.endpointToCacheCleanupCondition.put(endpoint, runningCacheCleanupCondition);
      }

      if (!this.endpointToConnectionCleanupCondition.containsKey(endpoint)) {
        // Initializing Connection Cleanup Condition if it is not present.
        TerminationCondition connectionCleanupCondition =
            (TerminationCondition) config.getConnectionCleanupCondition().newInstance();
        Map<String, Object> connectionCleanupParams = config.getConnectionCleanupParameters();

        TerminationCondition runningConnectionCleanupCondition =
            this.initializeTerminationCondition(connectionCleanupCondition, connectionCleanupParams,
                endpoint, DisruptionToleranceCleanup.CLEANUP_CONNECTIONS);
        this.endpointToConnectionCleanupCondition.put(endpoint, runningConnectionCleanupCondition);
      }
    } catch (InstantiationException | IllegalAccessException | InsufficientConfigurationException
        | RogerInstantiationException exception) {
      LOGGER.error("Unable to start termination conditions for endpoint {}", endpoint, exception);
    } finally {
      lock.unlock();
    }

  }

  /**
   * Configuration, endpoint, this bridge as callback and cleanup mode are all set before
   * initialize. An exception from initialize propagates and start is never reached.
   */
  private TerminationCondition initializeTerminationCondition(TerminationCondition cleanupCondition,
      Map<String, Object> cleanupConditionParams, AddressableEntity endpoint,
      DisruptionToleranceCleanup mode)
      throws InsufficientConfigurationException, RogerInstantiationException {

    cleanupCondition.configure(cleanupConditionParams, this.pluginContext);
    cleanupCondition.setEndpoint(endpoint);
    cleanupCondition.setCallback(this);
    cleanupCondition.setCleanupMode(mode);
    // Initialize
    cleanupCondition.initialize();
    // If there was an issue with initializing, the exception is triggered,
    // and we don't start the cleanupCondition.
    // Call start
    cleanupCondition.start();
    return cleanupCondition;
  }

  /**
   * Stops and unregisters both conditions, then always drops the lock entry, so a pending
   * permanent-loss callback becomes a no-op and a later loss creates a new lock.
   */
  private void stopTerminationConditions(AddressableEntity endpoint) {

    Lock lock = this.endpointToLock.get(endpoint);
    if (lock == null) {
      return;
    }
    lock.lock();

    try {
      if (this.endpointToCacheCleanupCondition.containsKey(endpoint)) {
        TerminationCondition cacheCleanupCondition = this.endpointToCacheCleanupCondition.get(
            endpoint);
        cacheCleanupCondition.stop();
        this.endpointToCacheCleanupCondition.remove(endpoint);
      }

      if (this.endpointToConnectionCleanupCondition.containsKey(endpoint)) {
        TerminationCondition connectionCleanupCondition = this.endpointToConnectionCleanupCondition
            .get(endpoint);
        connectionCleanupCondition.stop();
        this.endpointToConnectionCleanupCondition.remove(endpoint);
      }
    } finally {
      this.endpointToLock.remove(endpoint);
      lock.unlock();
    }
  }

  /**
   * A new notifier instance is created on each recorded loss and no reference to it is kept. The
   * same pluginName and config rules apply as for termination conditions.
   */
  private void startNotifiers(AddressableEntity endpoint, String pluginName) {

    DisruptionToleranceConfig config = null;
    if (pluginName != null) {
      config = this.findDisruptionToleranceConfiguration(pluginName);
      if (config == null) {
        LOGGER.error(
            "Endpoint {} was not in any of the disruption tolerant networks read in at configuration "
                + "time. Please check your gateway configuration.", endpoint);
        return;
      }
    } else {
      throw new RuntimeException("Plugin name argument should be provided to the Message Status Monitor");
    }

    // Before starting the Disruption Notifier for the endpoint,
    // Need to lock access to status. There may be an event for Cache Cleanup or
    // Connection Cleanup currently in progress, so by locking, allow that to finish
    // before starting the Disruption Notifier.
    this.endpointToLock.putIfAbsent(endpoint, new ReentrantLock());
    Lock lock = this.endpointToLock.get(endpoint);

    // If Lock returned is null, that means that someone else removed the lock
    // in the interim! This should never happen, because before we call stop for
    // the termination conditions we lock on that endpoint. However in case that
    // still happens, then for some reason the termination conditions were removed
    // already and should NOT be put in, so we bail.
    if (lock == null) {
      return;
    }

    lock.lock();

    try {

      if (config.getDisruptionNotifier() != null) {

        // Initializing Disruption Notifier if one is configured.
        NotifierPlugin notifier = (NotifierPlugin) config.getDisruptionNotifier().newInstance();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Starting disruption notifier {} for endpoint {}",
              config.getDisruptionNotifier().getPluginName(), endpoint);
        }
        // Without parameters the notifier is instantiated but never configured, initialized or
        // notified.
        if (config.getDisruptionNotifierParams() != null) {
          Map<String, Object> notifierParams = config.getDisruptionNotifierParams();
          notifier.configure(notifierParams, this.pluginContext);
          // Initialize
          notifier.initialize();
          // notify
          notifier.notify(endpoint, this.connectionSynchronizer.get(endpoint));
        }

      }
    } catch (InstantiationException | IllegalAccessException | InsufficientConfigurationException
        | RogerInstantiationException exception) {
      LOGGER.error("Unable to instantiate disruption notifier for endpoint {}",
          endpoint, exception);
    } finally {
      lock.unlock();
    }
  }


  /**
   * Requires the synchronizer to be a ConnectionSynchronizerImpl, otherwise the cast throws a
   * ClassCastException. The bridge's instance itself is not returned.
   */
  public ConnectionSynchronizer getConnectionSynchronizerCopy() {
    return new ConnectionSynchronizerImpl((ConnectionSynchronizerImpl) this.connectionSynchronizer);
  }

  /**
   * Example: for dest D the key is [NETWORK_HEALTH_STATUS event key, D.toString()]. The same array
   * is built for storing and for removing.
   */
  private String[] newCommonStoreKey(AddressableEntity dest) {
    List<String> keyList = new ArrayList<>();
    keyList.addAll(Arrays
        .asList(EventName.NETWORK_HEALTH_STATUS.getEventKey()));
    keyList.add(dest.toString());

    String[] keys = new String[keyList.size()];
    return keyList.toArray(keys);
  }
}
