package com.bbn.roger.services;

import com.bbn.roger.bridge.DisruptionTolerancePrioritizer;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginWrapperFactory;
import com.bbn.roger.plugin.StartablePlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.RestfulPlugin;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for services that hold plugins by name. One reentrant read/write lock guards both maps and
 * the started flag. A method holding the write lock may call other locking methods such as
 * setupPlugin, isStarted or setStarted. A read-lock holder must not call a write-locking method,
 * because ReentrantReadWriteLock does not upgrade read to write.
 */
public abstract class AbstractService {
  protected final ReadWriteLock serviceStateLock = new ReentrantReadWriteLock();
  /**
   * Keyed by plugin name and kept in insertion order. A name counts as taken as soon as it appears
   * here (see addPlugin).
   */
  protected final Map<String, PluginConfiguration> pluginConfigMap = new LinkedHashMap<>();
  /**
   * A LinkedHashMap, so start, stop and shutdown visit plugins in registration order.
   */
  protected final Map<String, Plugin> pluginsByName = new LinkedHashMap<>();

  /**
   * Read and written through isStarted and setStarted, which take the lock.
   */
  protected boolean started = false;

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractService.class);

  /**
   * A method that takes in a config file and sets up a context and plugins
   *
   * @param serviceConfigration the confugratio object
   * @param pluginDescriptors configured plugins
   * @param serviceContext configured context for plugins
   * @throws InsufficientConfigurationException exception
   * @throws RogerInstantiationException exception
   * @throws InstantiationException exception
   * @throws IllegalAccessException exception
   * @throws IOException exception
   */
  public abstract void configure(ServiceConfiguration serviceConfigration,
                                 List<PluginDescriptor> pluginDescriptors,
                                 ServiceContext serviceContext, PluginContext pluginContext)
          throws InsufficientConfigurationException, RogerInstantiationException, InstantiationException, IllegalAccessException, IOException;


  /**
   * set Up a plugin from the configuration, and return the plugin handle
   *
   * @param pluginDescriptor plugin description
   * @return a handle to the plugin
   * @throws RogerInstantiationException exception
   * @throws InstantiationException exception
   * @throws IllegalAccessException exception
   * @throws InsufficientConfigurationException exception
   * @throws IOException exception
   */
  protected Plugin setupPlugin(PluginDescriptor pluginDescriptor, PluginContext context) throws RogerInstantiationException, InstantiationException,
          IllegalAccessException, InsufficientConfigurationException, IOException {

    if (context == null)
      throw new InsufficientConfigurationException("Context cannot be null when setting up plugins");

    // Callers such as addPlugin already hold the write lock; reentrancy lets this acquire it
    // again.
    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      // The configuration must already be in pluginConfigMap under the descriptor's name.
      // addPlugin puts it there before calling this.
      PluginConfiguration config = this.pluginConfigMap.get(pluginDescriptor.getPluginName());
      Plugin plugin = PluginWrapperFactory.getInstance().wrapPlugin(pluginDescriptor, config, context);
      Map<String, Object> configuration = config.getAdditionalProperties();

      // Only in-process plugins get the required-attribute check and the class-loader switch.
      // Other deployment models are configured and initialized directly.
      if (pluginDescriptor.getDeploymentModel() == PluginConfiguration.DeploymentModel.IN_PROCESS) {

        pluginConfigurationHasRequiredAttrs(configuration, plugin);

        // The configure and initialize of in process classes must be done using the
        // plugin class loader's context. This allows the plugin writers to load any jars
        // they provide using ClassForNamen get Resrouce etc

        ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
        try {
        //if the plugin is restful, use the static configure methods since that's what
        //we use to configure inside the Rest server when deploying it out of process
        if (plugin instanceof RestfulPlugin) {
          LOGGER.info("Setting configuration options and plugin context statically for restful plugin of type "
            + plugin.getClass().getSimpleName() + ". " + "Configuration options: " + configuration);
          RestfulPlugin wrapper = (RestfulPlugin) plugin;
          // On this path only configureStatic runs; initialize is not called.
          wrapper.configureStatic(configuration, context, plugin.getClass());
        } else {
          LOGGER.info("Calling non-static configure method for plugin of type:" + plugin.getClass().getSimpleName());
          // configure runs before initialize, so initialize can rely on the configuration.
          plugin.configure(configuration, context);
          plugin.initialize();
        }
        } finally {
          // Reset the setting of CCL so that the current thread can do its own job
          Thread.currentThread().setContextClassLoader(rogerCCL);
        }
      } else {
        plugin.configure(configuration, context);
        plugin.initialize();
      }

      return plugin;
    } finally {
      lock.unlock();
    }
  }


  /**
   * Create a plugin so that it has not been configured.
   *
   * @param pluginDescriptor A plugin descriptor
   * @return a plugin object
   * @throws RogerInstantiationException exception
   * @throws InstantiationException exception
   * @throws IllegalAccessException exception
   * @throws InsufficientConfigurationException exception
   * @throws IOException exception
   */
  protected Plugin createPlugin(PluginDescriptor pluginDescriptor, PluginContext context) throws RogerInstantiationException, InstantiationException,
          IllegalAccessException, InsufficientConfigurationException, IOException {

    if (context == null)
      throw new InsufficientConfigurationException("Context cannot be null when setting up plugins");

    // A read lock is enough because this only reads pluginConfigMap. The plugin is neither
    // registered nor configured.
    Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();
      PluginConfiguration config = this.pluginConfigMap.get(pluginDescriptor.getPluginName());
      Map<String, Object> configuration = config.getAdditionalProperties();
      Plugin plugin = PluginWrapperFactory.getInstance().wrapPlugin(pluginDescriptor, config, context);

      if (pluginDescriptor.getDeploymentModel() == PluginConfiguration.DeploymentModel.IN_PROCESS) {
        pluginConfigurationHasRequiredAttrs(configuration, plugin);
      }

      return plugin;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Check that the plugin configuration has all the required attributes
   *
   * @param pluginConfig the configuration provided in the plugin base configuration
   * @param plugin an instance of the plugin whose getConfigurationAttributes() function will be called
   * @throws InsufficientConfigurationException exception
   */
  public static void pluginConfigurationHasRequiredAttrs(Map<String, Object> pluginConfig, Plugin plugin)
          throws InsufficientConfigurationException {

    // Set the CCL to the plugins so that the function is called inside the plugin classloader
    ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
    Set<AttributeDescription> configAttrs = plugin.getConfigurationAttributes();
    // Reset the setting of CCL so that the current thread can do its own job
    Thread.currentThread().setContextClassLoader(rogerCCL);

    // A plugin returning null declares no attributes, so any configuration passes, including null.
    if (configAttrs == null) {
      return;
    }

    // First check that all the required descriptions are part of the configuration
    Set<AttributeDescription> requiredAttr = configAttrs
            .stream()
            .filter(AttributeDescription::isRequired)
            .collect(Collectors.toSet());

    // If there are any required attributes then pluginConfig should not be null
    if (!requiredAttr.isEmpty() && pluginConfig == null) {
      // Only reached with at least one required attribute. With none, a null configuration passes.
      throw new InsufficientConfigurationException("plugin configuration for plugin " + plugin.getClass() + " was null but there are "
              + requiredAttr.size() + " required attributes");
    }

    // We have a non null configuration, check that all required attributes appear as keys
    for (AttributeDescription attr : requiredAttr) {
      String attrName = attr.getName();
      // Only the key has to be present; a key mapped to null passes this test.
      if (!pluginConfig.containsKey(attrName)) {
        throw new InsufficientConfigurationException("plugin configuration" + pluginConfig + "for plugin" + plugin.getClass()
                + " was missing required attribute", attrName);
      }

      // If there is an associated class name, then the object should be of that type
      Object value = pluginConfig.get(attrName);
      Class<?> reqClass = attr.getObjectClass();
      // Without a declared class, any value is accepted, including null.
      if (reqClass == null) {
        continue;
      }

      // isInstance(null) is false, so a null value fails whenever a class is declared. Subclass
      // instances pass.
      if (!reqClass.isInstance(value)) {
        throw new InsufficientConfigurationException("plugin configuration for plugin" + plugin.getClass()
                + " had attribute of incorrect class. Expecting " + attr.getObjectClass()
                + " but found " + (value == null ? null : value.getClass()), attrName);
      }

    }
  }



  /**
   * An entry with a repeated name overwrites the earlier one but keeps the first entry's position.
   * Entries with other names are left as they are.
   */
  protected void populatePluginConfigMap(ServiceConfiguration serviceConfigration) {
    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      List<PluginConfiguration> pluginConfigurations = serviceConfigration.getPluginConfigurations();
      pluginConfigurations.stream().forEach(pluginConfig -> {
        this.pluginConfigMap.put(pluginConfig.getName(), pluginConfig);
      });
    } finally {
      lock.unlock();
    }
  }

  /**
   * Starts each StartablePlugin in registration order, with the plugin's class loader as the
   * context loader. The started flag is set only after every start call returns.
   */
  public void start() {
    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      this.pluginsByName
              .values()
              .stream()
              .forEach(plugin -> {
                if (plugin instanceof StartablePlugin) {
                  // Starting in process plugins must be done using the
                  // plugin class loader's context. This allows the plugin writers tou load any jars
                  // they provide using ClassForNamen get Resrouce etc

                  ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
                  Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
                  ((StartablePlugin) plugin).start();
                  // Reset the setting of CCL so that the current thread can do its own job
                  Thread.currentThread().setContextClassLoader(rogerCCL);
                }
              });
      // setStarted takes the write lock again, which reentrancy allows.
      this.setStarted(true);
    } finally {
      lock.unlock();
    }
  }

  public void stop() {
    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      LOGGER.info("Stopping Abstract Service");
      // The flag is cleared before any plugin is stopped. isStarted callers still wait until the
      // whole loop ends, because the write lock is held.
      this.setStarted(false);
      this.pluginsByName
              .values()
              .stream()
              .forEach(plugin -> {
                if (plugin instanceof StartablePlugin) {
                  ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
                  Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
                  ((StartablePlugin) plugin).stop();
                  Thread.currentThread().setContextClassLoader(rogerCCL);
                }
              });
    } finally {
      lock.unlock();
    }
  }

  public void shutdown() {
    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      // Calls shutdown directly without calling stop first. Plugins stay registered in
      // pluginsByName.
      this.setStarted(false);
        this.pluginsByName
                .values()
                .stream()
                .forEach(plugin -> {
                  if (plugin instanceof StartablePlugin) {
                    ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
                    try {
                      Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
                      ((StartablePlugin) plugin).shutdown();
                    } catch (InterruptedException e) {
                      // An interrupted shutdown is logged and the loop goes on to the next plugin.
                      LOGGER.error("Error shutting down plugin ", e);
                      Thread.currentThread().interrupt();
                    } finally {
                      // Reset the setting of CCL so that the current thread can do its own job
                      Thread.currentThread().setContextClassLoader(rogerCCL);
                    }
                  }
                });
    } finally {
      lock.unlock();
    }
  }

  /**
   * Boxed Boolean, never null here.
   */
  public Boolean isStarted() {
    Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();
      return started;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Called from start, stop and shutdown while they already hold the write lock.
   */
  private void setStarted(boolean started) {
    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      LOGGER.debug("setStarted: {}", started);
      this.started = started;
    } finally {
      lock.unlock();
    }
  }

  public abstract ServiceType getServiceType();

  /**
   * Hands the service the prioritizer of disruption tolerance; services that do not use it
   * ignore it.
   */
  public void setDisruptionTolerancePrioritizer(DisruptionTolerancePrioritizer dtPrioritizer) {
  }

  /**
   * Set up the plugin and register it under its name, starting it if the
   * service is already started.
   *
   * @param pluginDescriptor plugin descriptor
   * @param pluginConfig plugin configuration
   * @param context plugin context
   * @return a plugin object
   * @throws RogerInstantiationException exception
   * @throws InstantiationException exception
   * @throws IllegalAccessException exception
   * @throws InsufficientConfigurationException exception
   * @throws IOException exception
   */
  public Plugin addPlugin(PluginDescriptor pluginDescriptor,
                          PluginConfiguration pluginConfig, PluginContext context)
          throws RogerInstantiationException, InstantiationException, IllegalAccessException,
          InsufficientConfigurationException, IOException {

    // Held across the duplicate check, registration and start, so no other thread sees a plugin
    // half added.
    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();

      String pluginName = pluginDescriptor.getPluginName();
      // The check is against pluginConfigMap. A name already filled in by populatePluginConfigMap
      // is rejected here even if no plugin is registered under it.
      if (this.pluginConfigMap.containsKey(pluginName)) {
        throw new InsufficientConfigurationException("Already have a plugin named " + pluginName);
      }

      // This must precede setupPlugin, which looks the configuration up by this name.
      this.pluginConfigMap.put(pluginName, pluginConfig);

      Plugin plugin;
      try {
        plugin = this.setupPlugin(pluginDescriptor, context);
      } catch (Exception e) {
        this.pluginConfigMap.remove(pluginName);
        throw e;
      }
      this.pluginsByName.put(pluginName, plugin);

      // A plugin added after start() is started right away. One added earlier waits for start().
      if (this.isStarted() && plugin instanceof StartablePlugin) {
        ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
        ((StartablePlugin) plugin).start();
        // Reset the setting of CCL so that the current thread can do its own job
        Thread.currentThread().setContextClassLoader(rogerCCL);
      }
      return plugin;
    } finally {
      lock.unlock();
    }
  }

  /**
   * @param pluginName String name of the plugin to remove
   * @return Plugin instance which was removed
   */
  public Plugin removePlugin(String pluginName) {
    Plugin plugin;

    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      // The configuration entry is removed even when no plugin was registered under the name.
      plugin = this.pluginsByName.remove(pluginName);
      this.pluginConfigMap.remove(pluginName);
      if (plugin == null) {
        LOGGER.warn("Could not find plugin with name='{}'", pluginName);
        return null;
      }
    } finally {
      lock.unlock();
    }

    /*
       * No point locking around stop/shutdown.
       */
    if (plugin instanceof StartablePlugin) {
      // isStarted takes the read lock anew, so it reflects the state now, not at the time of
      // removal. Stop runs only on a started service; shutdown always runs.
      if (this.isStarted()) {
        ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
        ((StartablePlugin) plugin).stop();
        Thread.currentThread().setContextClassLoader(rogerCCL);
      }

      ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
      try {
        ((StartablePlugin) plugin).shutdown();
      } catch (InterruptedException e) {
        LOGGER.error("Interrupted shutting down plugin: {}", pluginName, e);
        Thread.currentThread().interrupt();
      }
      // Reset the setting of CCL so that the current thread can do its own job
      Thread.currentThread().setContextClassLoader(rogerCCL);
    }

    return plugin;
  }

  /**
   * Returns a HashMap copy. Later changes to the service don't show in it, and registration order
   * is not kept.
   */
  public Map<String, Plugin> getAllPluginsByName() {
    Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();
      return new HashMap<>(this.pluginsByName);
    } finally {
      lock.unlock();
    }
  }
}
