package com.bbn.roger.services;

import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.UtilityPluginManager;
import com.bbn.roger.plugin.datastore.DataStorePlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Service which implements behavior provided by a number of plugin implementations
 */
public class UtilityService extends AbstractService {
  private static final Logger LOGGER = LoggerFactory.getLogger(UtilityService.class);

  /** A data structure for looking up utility plugins by name */
  private UtilityPluginManager utilityManager;

  /**
   * Adds a new {@link com.bbn.roger.plugin.UtilityPlugin} to this service's manager and to the
   * service itself
   * @param pluginDescriptor
   * @return
   */
  @Override
  public Plugin addPlugin(PluginDescriptor pluginDescriptor,
      PluginConfiguration pluginConfiguration, PluginContext pluginContext)
      throws RogerInstantiationException, InstantiationException, IllegalAccessException,
      InsufficientConfigurationException, IOException {

    // The base service builds the plugin first, so if it throws, the manager never holds a
    // half-built plugin.
    Plugin plugin = super.addPlugin(pluginDescriptor, pluginConfiguration, pluginContext);
    if (plugin instanceof DataStorePlugin) {
      ((DataStorePlugin) plugin).setName(pluginDescriptor.getPluginName());
    }
    utilityManager.registerPlugin(pluginDescriptor.getPluginName(), plugin);

    return plugin;
  }

  /**
   * Removes {@link com.bbn.roger.plugin.UtilityPlugin} with the provided name from all data structures that
   * reference it
   * @param pluginName name of the plugin to remove
   * @return A reference to the removed plugin
   */
  @Override
  public Plugin removePlugin(String pluginName){
    // The manager entry is removed first, so other plugins stop finding it through the manager
    // before it leaves this service.
    utilityManager.removePlugin(pluginName);
    return super.removePlugin(pluginName);
  }

  /**
   * Configures this Service based on provided {@link ServiceConfiguration}, {@link List} Plugin
   * Descriptors, and {@link PluginContext}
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
  @Override
  public void configure(ServiceConfiguration serviceConfig,
      List<PluginDescriptor> plugins, ServiceContext serviceContext,
      PluginContext pluginContext)
      throws InsufficientConfigurationException, RogerInstantiationException, InstantiationException,
      IllegalAccessException, IOException {
    // A null configuration is rejected before any state is touched. The list of missing keys is
    // empty.
    if (serviceConfig == null) {
      throw new InsufficientConfigurationException("Null service configuration", new String[0]);
    }

    /* Put additionalProperties list into a Map keyed by plugin name */
    populatePluginConfigMap(serviceConfig);

    // addPlugin also uses this field, so configure must run before any addPlugin call.
    this.utilityManager = serviceContext.getUtilityPluginManager();

    /* Instantiate UtilityPlugins from provided descriptors */
    for (PluginDescriptor descriptor : plugins) {
      // Verbose logging option for plugin descriptors
      if ( LOGGER.isDebugEnabled() ) {
        // Debug level logs the whole descriptor; info level logs only its name.
        LOGGER.debug("Setting up plugin: {}", descriptor);
      } else {
        if ( LOGGER.isInfoEnabled() ) {
          LOGGER.info("Setting up plugin: {}", descriptor.getPluginName());
        }
      }

      final Plugin p = setupPlugin(descriptor, pluginContext);
      // A datastore names itself by its plugin name in the database events it publishes.
      if (p instanceof DataStorePlugin) {
        ((DataStorePlugin) p).setName(descriptor.getPluginName());
      }
      // A repeated plugin name replaces the earlier plugin here and in the manager.
      pluginsByName.put(descriptor.getPluginName(), p);

      //Register the plugin with the UtilityPluginManager (can be used by other plugins!)
      this.utilityManager.registerPlugin(descriptor.getPluginName(), p);
    }

    // An empty plugin list is allowed; it is only logged, and configuration still succeeds.
    if (pluginsByName.isEmpty()) {
      LOGGER.error("No plug-ins were configured for this service. Was this intentional?");
    }
  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.UtilityService;
  }
}
