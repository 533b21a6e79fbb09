package com.bbn.roger.services.disruption_tolerance;

import com.bbn.roger.bridge.DisruptionToleranceBridge;
import com.bbn.roger.bridge.DisruptionTolerancePrioritizer;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.disruption_tolerance.DisruptionToleranceConfig;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.disruption_tolerance.MessageSelectionCriteria;
import com.bbn.roger.plugin.disruption_tolerance.NetworkHealthStatus;
import com.bbn.roger.plugin.disruption_tolerance.SelfSchedulingPlugin;
import com.bbn.roger.plugin.disruption_tolerance.SelfSchedulingPluginCallback;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.services.AbstractService;
import com.bbn.roger.services.ServiceContext;
import com.bbn.roger.services.ServiceType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Service which implements disruption tolerance behavior
 */
public class DisruptionToleranceService extends AbstractService {
  private final static Logger LOGGER = LoggerFactory
      .getLogger(DisruptionToleranceService.class);
  /**
   * Holds at most one running scheduler per endpoint. An entry is removed when its task completes
   * or is replaced, or when the service stops.
   */
  private final Map<AddressableEntity, SelfSchedulingPlugin> endpointToPlugin = new ConcurrentHashMap<>();
  /**
   * One lock per endpoint, so events for one endpoint are handled in order while other endpoints
   * proceed in parallel. Only a broken event creates a lock.
   */
  private final Map<AddressableEntity, Lock> endpointToLock = new ConcurrentHashMap<>();
  /**
   * One thread is shared by every scheduler plugin, so their scheduled work runs one task at a
   * time.
   */
  private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
  private DisruptionTolerancePrioritizer prioritizer;
  private PluginContext pluginContext;
  private final SelfSchedulingPluginCallback callback = new SelfSchedulingPluginCallbackImpl(this);

  /**
   * Configures service based on provided {@link ServiceConfiguration}, {@link List} Plugin
   * Descriptors, {@link ServiceContext}, and {@link PluginContext}
   * @param serviceConfig
   * @param plugins
   * @param serviceContext
   * @param pluginContext
   * @throws InsufficientConfigurationException
   * @throws RogerInstantiationException
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws IOException
   */
  @Override public void configure(ServiceConfiguration serviceConfig,
      List<PluginDescriptor> plugins, ServiceContext serviceContext,
      PluginContext pluginContext)
      throws InsufficientConfigurationException, RogerInstantiationException, InstantiationException,
      IllegalAccessException, IOException {
    // The configuration and descriptors are not used; schedulers are created per endpoint when
    // connection events arrive.
    this.pluginContext = Objects.requireNonNull(pluginContext, "Plugin context cannot be null");
  }

  /**
   * Starts service (starts plugins associated with this service to perform their service) if this
   * service isn't already started
   */
  @Override public void start() {
    LOGGER.info("Started disruption tolerance service");
    setStarted(true);
  }

  /**
   * notifyAll wakes any thread waiting on this object for a change of the started flag.
   */
  private void setStarted(boolean began) {
    synchronized (this) {
      started = began;
      notifyAll();
    }
  }

  /**
   * Ignored until the service is started. Only clients get a disruption task. A server still gets
   * a lock, and any old task is stopped.
   */
  public void handleConnectionBroken(AddressableEntity endpoint, PluginType type, String pluginName) {

    if (!started) {
      return;
    }

    // putIfAbsent keeps the first lock if two threads race, so both threads lock the same object.
    endpointToLock.putIfAbsent(endpoint, new ReentrantLock());

    final Lock lock = endpointToLock.get(endpoint);

    // The lock can already be gone if onTaskComplete or stop removed it after the put; the event
    // is then dropped.
    if (lock == null) {
      return;
    }

    /* Lock on the lock we have for this endpoint */
    lock.lock();

    // If the lock was removed while we waited, handle the event again with the current lock.
    if (endpointToLock.get(endpoint) != lock) {
      lock.unlock();
      handleConnectionBroken(endpoint, type, pluginName);
      return;
    }

    try {
      LOGGER.debug("Connection broken event occurred for endpoint {}", endpoint);

      /* If we already have a task for this endpoint */
      if (endpointToPlugin.containsKey(endpoint)) {

        // The old task is stopped and removed before a new one starts, so an endpoint never has
        // two schedulers.
        final SelfSchedulingPlugin oldTask = endpointToPlugin.get(endpoint);

        /*
        If our old task for this endpoint is the same disrupted task as this one, then there is no need to
        change tasks. We stick with our old one.
         */
        if (!oldTask.getPurpose().equals(NetworkHealthStatus.DISRUPTED)) {
          LOGGER.debug("Stopping an old task for this endpoint");
          /* If this endpoint was associated with a different task previously, stop it */
          oldTask.stop();
          endpointToPlugin.remove(endpoint);

          /* Only clients start a disruption task; servers are done. */
          if (type.equals(PluginType.Client)) {
            startDisruptionTask(endpoint, pluginName);
          }
        } else {
          LOGGER.debug("Doing nothing, because this endpoint already has a relevant task...");
        }
      } else {
        LOGGER.debug("This is a completely new endpoint");
        /* If this is a brand new endpoint, we have to start a correct task for it */

        /* Only clients start a disruption task; servers are done. */
        if (type.equals(PluginType.Client)) {
          startDisruptionTask(endpoint, pluginName);
        }
      }
    } catch (InsufficientConfigurationException | RogerInstantiationException | IllegalAccessException | InstantiationException e) {
      // Checked exceptions are rethrown unchecked. The finally block still releases the lock.
      throw new RuntimeException(e.getLocalizedMessage(), e);
    } finally{
      lock.unlock();
    }
  }

  /**
   * Never creates a lock. An endpoint with no lock (never broken, or its task already completed)
   * is ignored.
   */
  public void handleConnectionEstablished(AddressableEntity endpoint, PluginType type, String pluginName) {

    if (!started) {
      return;
    }

    /* We can't do anything if we have no lock to use */
    final Lock lock = endpointToLock.get(endpoint);
    if (lock == null) {
      return;
    }

    /* Lock on the lock we have for this endpoint */
    lock.lock();

    try {
      /* The lock was removed while we waited; the endpoint has no lock now */
      if (endpointToLock.get(endpoint) != lock) {
        return;
      }

      LOGGER.debug("Connection established event occurred for endpoint {}", endpoint);

      /* If we already have a task for this endpoint */
      if (endpointToPlugin.containsKey(endpoint)) {

        final SelfSchedulingPlugin oldTask = endpointToPlugin.get(endpoint);

        /*
        If our old task for this endpoint is the same normal task as this one, then there is no need to
        change tasks. We stick with our old one.
         */
        if (!oldTask.getPurpose().equals(NetworkHealthStatus.NORMAL)) {
          LOGGER.debug("Stopping an old task for this endpoint");
          /* If this endpoint was associated with a different task previously, stop it */
          oldTask.stop();
          endpointToPlugin.remove(endpoint);
          // Any task other than a normal one is replaced by a normal task, for clients and servers
          // alike.
          startNormalTask(endpoint, pluginName);  // reactivate
        } else {
          LOGGER.debug("Doing nothing, because this endpoint already has a relevant task...");
        }
      } else {

        /* If we're a server and we have no running task for this endpoint, something weird happened */
        if (type.equals(PluginType.Server)) {

          // Reached, for example, when a server endpoint had an earlier broken event: that event
          // created the lock but started no task.
          startNormalTask(endpoint, pluginName);
        } else {
          /* If we're a client, having the random connection established event for an endpoint we've never
          had a problem with before shouldn't necessitate action. Just leave clients alone */
          LOGGER.debug("Nothing to do for connections that were never previously broken");
        }
      }
    } catch (InsufficientConfigurationException | RogerInstantiationException | IllegalAccessException | InstantiationException e) {
      throw new RuntimeException(e.getLocalizedMessage(), e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Stops service (stops plugins associated with this service from performing their service)
   */
  @Override public void stop() {

    // Schedulers are stopped without their endpoint locks. Clearing the started flag makes later
    // events return at once.
    for (SelfSchedulingPlugin s : endpointToPlugin.values()) {
      s.stop();
    }
    endpointToPlugin.clear();
    endpointToLock.clear();
    setStarted(false);
  }

  public void setDisruptionTolerancePrioritizer(DisruptionTolerancePrioritizer prioritizer) {
    this.prioritizer = prioritizer;
  }

  /**
   * Called as a callback from a Self Scheduling Plugin when the task is done. Removes references to
   * the plugin from this service's data structures
   *
   * @param endpoint
   */
  void onTaskComplete(AddressableEntity endpoint) {
    // Removes both the task and the lock. A later established event for this endpoint is then
    // ignored until a new broken event creates a lock.
    final Lock lock = endpointToLock.get(endpoint);

    if (lock == null) {
      return;
    }

    lock.lock();
    try {
      if (endpointToLock.get(endpoint) != lock) {
        return;
      }
      final SelfSchedulingPlugin removedPlugin = endpointToPlugin.remove(endpoint);
      if (removedPlugin == null) {
        LOGGER
            .warn("Tried to remove endpoint {}, but it wasn't found", endpoint);
      }

      final Lock removedLock = endpointToLock.remove(endpoint);
      if (removedLock == null) {
        LOGGER.warn("Tried to remove lock for endpoint {}, but it wasn't found", endpoint);
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Gets a copy of the map of plugins maintained by this service
   * @return
   */
  public Map<AddressableEntity, SelfSchedulingPlugin> getPluginMapCopy() {
    // A snapshot; later changes to the service do not show up in it.
    return new ConcurrentHashMap<>(endpointToPlugin);
  }

  /**
   * Returns mapping of plugin names to Plugin instances
   */
  @Override
  public Map<String, Plugin> getAllPluginsByName() {
    // Keys are the endpoints' toString values, so two endpoints with equal strings fall into one
    // entry. Every scheduler must also be a Plugin.
    Map<String, Plugin> pluginsByName = new HashMap<>();
    for(Map.Entry<AddressableEntity, SelfSchedulingPlugin> entry : endpointToPlugin.entrySet()){
      pluginsByName.put(entry.getKey().toString(), (Plugin) entry.getValue());
    }
    return pluginsByName;
  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.DisruptionTolerance;
  }

  /**
   * The prioritizer must have been set to a DisruptionToleranceBridge. A null plugin name throws.
   * An unknown network is logged and the endpoint is left with no task.
   */
  private void startDisruptionTask(AddressableEntity endpoint, String pluginName)
      throws InstantiationException, IllegalAccessException, InsufficientConfigurationException, RogerInstantiationException {
    final DisruptionToleranceConfig network;
    if (pluginName != null) {
      network = ((DisruptionToleranceBridge) this.prioritizer).findDisruptionToleranceConfiguration(pluginName);

      if (network == null) {
        LOGGER.error(
            "Disrupted endpoint '{}' did not belong to the set of networks this " + "plugin knows about.", endpoint.toString());
        return;
      }
    } else{
      throw new RuntimeException("Plugin name argument should be provided to the Disruption Tolerance Service");
    }

    final SelfSchedulingPlugin disruptionScheduler = (SelfSchedulingPlugin) network.getDisruptionScheduler().newInstance();
    final Map<String, Object> disruptionSchedulerParams = network.getDisruptionSchedulerParameters();
    final MessageSelectionCriteria action = network.getDisruptionAction();
    final NetworkHealthStatus purpose = NetworkHealthStatus.DISRUPTED;

    // The scheduler is fully configured and stored before it starts, so a task that completes at
    // once still finds its entry to remove.
    configureScheduler(disruptionScheduler, action, endpoint, purpose, disruptionSchedulerParams);
    endpointToPlugin.put(endpoint, disruptionScheduler);
    disruptionScheduler.start();
  }

  /**
   * Same rules as startDisruptionTask, but it uses the normal scheduler, parameters and action.
   */
  private void startNormalTask(AddressableEntity endpoint, String pluginName)
      throws InstantiationException, IllegalAccessException, InsufficientConfigurationException, RogerInstantiationException {
    final DisruptionToleranceConfig network;

    if (pluginName != null) {
      network = ((DisruptionToleranceBridge) this.prioritizer).findDisruptionToleranceConfiguration(pluginName);
      if (network == null) {
        LOGGER.error(
            "Connected endpoint '{}' did not belong to the set of networks this " + "plugin knows about.", endpoint.toString());
        return;
      }
    } else{
      throw new RuntimeException("Plugin name argument should be provided to the Disruption Tolerance Service");
    }

    final SelfSchedulingPlugin normalScheduler = (SelfSchedulingPlugin) network.getNormalScheduler().newInstance();
    final Map<String, Object> normalSchedulerParams = network.getNormalSchedulerParameters();
    final MessageSelectionCriteria action = network.getNormalAction();
    // The normal action must not be null, since name() is called on it.
    LOGGER.debug("Normal action: {}",action.name());
    final NetworkHealthStatus purpose = NetworkHealthStatus.NORMAL;

    configureScheduler(normalScheduler, action, endpoint, purpose, normalSchedulerParams);
    endpointToPlugin.put(endpoint, normalScheduler);
    normalScheduler.start();
  }

  private void configureScheduler(SelfSchedulingPlugin plugin,
      MessageSelectionCriteria action, AddressableEntity endpoint,
      NetworkHealthStatus purpose, Map<String, Object> params)
      throws InsufficientConfigurationException,
      RogerInstantiationException {
    // configure and initialize run before the setters, so initialize cannot rely on the timer,
    // action, endpoint, purpose or callback.
    plugin.configure(params, this.pluginContext);
    plugin.initialize();
    plugin.setTimer(timer);
    plugin.setAction(action);
    plugin.setDisruptionTolerancePrioritizer(this.prioritizer);
    plugin.setEndpoint(endpoint);
    plugin.setPurpose(purpose);
    plugin.setCallback(callback);
  }
}
