package com.bbn.roger.plugin;

import com.bbn.roger.config.ConfigurationManager;
import com.bbn.roger.config.RemoteHost;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton that holds remote host configuration and remote plugin descriptors for other classes to grab.
 *
 * <p>
 * This class is a singleton so that a reference to it does not have to be passed everywhere it's used.
 *
 */
public final class RemotePluginLoader {

  /**
   * Set only by initInstance. Until that runs, getInstance returns null.
   */
  private static RemotePluginLoader instance = null;
  private static final Logger LOGGER = LoggerFactory.getLogger(RemotePluginLoader.class);

  // Remote hosts by host ID and plugin descriptors by plugin name.
  private final Map<String, RemoteHost> remoteHostByHostID;
  private final Map<String, PluginDescriptor> pluginDescriptorByPluginName;

  /**
   * Creates the instance if it does not exist yet.
   *
   * @return the current instance of the RemotePluginLoader object.
   */
  public static RemotePluginLoader initInstance() {
    // Locking on the class makes concurrent first calls create a single instance.
    synchronized (RemotePluginLoader.class) {

      if (instance == null) {
        instance = new RemotePluginLoader();
      }
      return instance;
    }
  }

  public static RemotePluginLoader getInstance() {
    return instance;
  }

  /**
   * Plain HashMaps. Nothing here locks access after creation.
   */
  private RemotePluginLoader() {
    remoteHostByHostID = new HashMap<>();
    pluginDescriptorByPluginName = new HashMap<>();
  }

  /**
   * Load remote host configuration.
   *
   * @param configMgr config manager containing remote host configuration
   */
  public void loadRemoteHostsConfig(final ConfigurationManager configMgr)
      throws JsonProcessingException, IOException, ClassNotFoundException {
    final List<RemoteHost> remoteHosts = configMgr.getConfiguration().getRemoteHosts();
    // A later host with the same host ID replaces the earlier one.
    remoteHosts.forEach(remoteHost -> remoteHostByHostID.put(remoteHost.getHostID(), remoteHost));
  }

  public int getNumberOfRemoteHostIDs() {
    return remoteHostByHostID.size();
  }

  public int getNumberOfRemotePlugins() {
    return pluginDescriptorByPluginName.size();
  }

  public PluginDescriptor getPluginDescriptor(final String name) {
    return pluginDescriptorByPluginName.get(name);
  }

  /**
   * Add the plugin descriptor.
   *
   * @param descriptor Plugin Descriptor to add.
   */
  public void addPluginDescriptor(final PluginDescriptor descriptor) {
    LOGGER.debug("Added addPluginDescriptor {} ", descriptor.getPluginName());
    // A descriptor whose name is already present replaces the earlier descriptor.
    this.pluginDescriptorByPluginName.put(descriptor.getPluginName(), descriptor);
  }

  public RemoteHost getRemoteHostByHostID(final String hostID) {
    return remoteHostByHostID.get(hostID);
  }

  /**
   * Only descriptors are cleared; remote hosts stay loaded.
   */
  public void clearPluginDescriptors() {
    pluginDescriptorByPluginName.clear();
  }
}
