/*
 * Keeps a map from keys of one accepted class to the name of the plugin that registered them, and
 * publishes a registry event on each successful add or removal. Both register and unregister check
 * the key's class name against keyClass, then resolve the plugin to its name through the inherited
 * pluginMap. A key belongs to at most one plugin at a time, and only that plugin can remove it.
 * The lookups getPluginName, contains and size read the same map without a class check.
 */
package com.bbn.roger.registry;

import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.event.RegistryEvent;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple registry. It just maintains an internal map.
 *
 */
public class SimpleRegistry extends NetworkPluginRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleRegistry.class);

  /**
   * Values are plugin names taken from pluginMap, not plugin objects, so lookups return names.
   */
  private final Map<Object, String> registrationMap = new HashMap<>();
  /**
   * Holds only keyClass after construction, and getSupportedTypes hands back this set itself
   * rather than a copy.
   */
  private final Set<Class> supportedTypes = new HashSet<>();

  public SimpleRegistry(Class<?> keyClass, Map<NetworkCommunicationPlugin, String> pluginToName,
                        EventManager eventManager) {
    super(keyClass, pluginToName, eventManager);
    supportedTypes.add(keyClass);
  }

  /**
   * Comparing class names rather than using instanceof means a subclass of keyClass is rejected; a
   * null key throws NullPointerException here.
   */
  private boolean isValid(Object key) {
    return keyClass.getName().equals(key.getClass().getName());
  }

  @Override
  public boolean register(NetworkCommunicationPlugin plugin, Object key) {
    if (!isValid(key)) {
      LOGGER.error("Key type '{}' is not of the expected type '{}'",
          key.getClass().getName(), keyClass.getName());
      return false;
    }
    // A second registration of the same key fails even from the plugin that already owns it, so
    // the first owner is kept.
    if (!registrationMap.containsKey(key)) {
      // A plugin absent from pluginMap has no name to store, so the key is not added.
      if (pluginMap.containsKey(plugin)) {
        registrationMap.put(key, pluginMap.get(plugin));
        LOGGER.debug("Registration Map: {}, PluginMap: {}", registrationMap, pluginMap);
        // The event carries the plugin name and the key wrapped twice, with true marking an
        // addition.
        eventManager.publishEvent(
            new RegistryEvent(pluginMap.get(plugin),
                new AddressableEntity<Object>(key),
                new AddressableEntity<Object>(key), getClass(), true),
            EventName.REGISTRY_ENTRY_ADDED.getEventKey());
        return true;
      } else {
        LOGGER.error("Unable to add registry key to map: {}", key);
      }
    } else {
      LOGGER.error("Registry already contains an entry for key. Not adding it to the map. Key: {}",
                    key);
    }
    return false;
  }

  @Override
  public boolean unregister(NetworkCommunicationPlugin plugin, Object key) {
    if (!isValid(key)) {
      LOGGER.error("Invalid key");
      return false;
    }
    // If it exists in the registration map and its registered to the same plugin,
    // remove it.
    if (registrationMap.containsKey(key)
        && pluginMap.containsKey(plugin)
        && registrationMap.get(key).equals(pluginMap.get(plugin))) {
      registrationMap.remove(key);
    } else {
      return false;
    }
    LOGGER.debug("After unregistering plugin {}. Registration Map: {}, PluginMap: {}",
        plugin, registrationMap, pluginMap);
    // A removal event is published, and true returned, only when an entry was removed above.
    eventManager.publishEvent(
        new RegistryEvent(pluginMap.get(plugin),
            new AddressableEntity<Object>(key),
            new AddressableEntity<Object>(key), getClass(), false),
        EventName.REGISTRY_ENTRY_REMOVED.getEventKey());
    return true;
  }

  @Override
  public String getPluginName(Object key) {
    // A null key throws here before the lookup is reached.
    LOGGER.debug("Searching simple registry's map for key: {}, key class: {}", key.toString(),
        key.getClass().getName());

    LOGGER.debug("REGISTRATION MAP: {}", registrationMap.toString());

    // Yields null for a key that was never registered or has been removed.
    return registrationMap.get(key);
  }

  @Override
  public boolean contains(Object key) {
    return registrationMap.containsKey(key);
  }

  @Override
  public String toString() {
    // 50 is only the starting capacity; the builder grows as entries are appended.
    StringBuilder builder = new StringBuilder(50);
    for (Map.Entry<Object, String> entry : registrationMap.entrySet()) {
      builder.append("\n\t'").append(entry.getKey().toString()).append("': '").
          append(entry.getValue()).append('\'');
    }
    builder.append("\nSupported types:");
    for (Class supportedType : supportedTypes) {
      builder.append("\n\t").append(supportedType.getName());
    }
    return builder.toString();
  }

  @Override
  public int size() {
    return registrationMap.size();
  }

  @Override
  public Set<Class> getSupportedTypes() {
    return supportedTypes;
  }

}
