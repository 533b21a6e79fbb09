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
 * A simple registry that keeps a map of plugins and their service destinations.
 *
 */
public class SimpleRegistry extends NetworkPluginRegistry {
  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleRegistry.class);
  private final Map<Object, String> registrationMap;
  private final Set<Class> supportedTypes;

  /**
   * Creates a new instance of a Simple Registry which defaults to use a hash map.
   *
   */
  public SimpleRegistry(final Class<?> keyType, final Map<NetworkCommunicationPlugin, String>
      pluginToName,
      final EventManager eventManager) {
    super(keyType, pluginToName, eventManager);
    // Map to hold names and destinations
    registrationMap = new HashMap<>();
    supportedTypes = new HashSet<>();
    supportedTypes.add(keyType);
  }

  /**
   * Matches on exact class name, so an instance of a subclass of the key class is rejected; a null
   * key throws NullPointerException.
   */
  private boolean isValid(Object key) {
    return keyClass.getName().equals(key.getClass().getName());
  }

  /**
   * Adds a registry entry for the plugin.
   *
   * @param plugin The plugin to add.
   * @param key Where plugin is sending things
   */
  @Override
  public boolean register(final NetworkCommunicationPlugin plugin, Object key) {
    // Checked first so a key of the wrong type never reaches the map or publishes an event.
    if (!isValid(key)) {
      LOGGER.error(
              "Key type '{}' is not of the expected type '{}'",
          key.getClass().getName(),
          keyClass.getName());
      return false;
    }
    // The first registration of a key wins; a repeat is refused even from the same plugin. A
    // plugin absent from pluginMap cannot register. The stored value is the plugin's name, not the
    // plugin.
    if (!registrationMap.containsKey(key) && pluginMap.containsKey(plugin)) {
      // Add this entry to the map.
      registrationMap.put(key, pluginMap.get(plugin));
      // The event below passes the key as both entity arguments; true marks an addition.
      LOGGER.debug("Registration Map: {}, PluginMap: {}", registrationMap, pluginMap);

      //Publish an ADDED registry event
      eventManager.publishEvent(
          new RegistryEvent(pluginMap.get(plugin),
              new AddressableEntity<>(key), new AddressableEntity<>(key), getClass(), true),
          EventName.REGISTRY_ENTRY_ADDED.getEventKey());
      return true;
    } else if (registrationMap.containsKey(key)) {
      LOGGER.error("Registry already contains an entry for key. Not adding it to the map. Key: {}",
              key);
    } else {
      LOGGER.error("Unable to add registry key to map: {}", key);
    }
    return false;
  }

  /**
   * Removes a registry entry for the plugin.
   *
   * @param plugin The plugin to remove.
   * @param key Where plugin is sending things
   */
  @Override
  public boolean unregister(final NetworkCommunicationPlugin plugin, Object key) {
    if (!isValid(key)) {
      LOGGER.error("Invalid key");
      return false;
    }
    // Removes only when the key maps to this plugin's name, so another plugin's entry stays.
    if (registrationMap.containsKey(key) && pluginMap.containsKey(plugin)
            && registrationMap.get(key).equals(pluginMap.get(plugin))) {
      registrationMap.remove(key);
    } else {
      return false;
    }
    LOGGER.debug("After unregistering plugin {}. Registration Map: {}, PluginMap: {}",
            plugin, registrationMap, pluginMap);

    // Published, and true returned, only when an entry was removed above; false marks a
    // removal.
    eventManager.publishEvent(
        new RegistryEvent(pluginMap.get(plugin),
            new AddressableEntity<>(key), new AddressableEntity<>(key), getClass(), false),
        EventName.REGISTRY_ENTRY_REMOVED.getEventKey());
    return true;
  }

    @Override
    public String getPluginName(Object key) {
        // A null key throws NullPointerException here; an unregistered key yields null.
        LOGGER.debug("Searching simple registry's map for key: {}, key class: {}", key.toString(), key.getClass().getName());
        LOGGER.debug("REGISTRATION MAP: {}", registrationMap.toString());
        return registrationMap.get(key);
    }

  @Override
  public boolean contains(Object key) {
    return registrationMap.containsKey(key);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(50);
    for (Map.Entry<Object, String> entry : registrationMap.entrySet()) {
      builder.append("\n\t'")
          .append(entry.getKey().toString())
          .append("': '")
          .append(entry.getValue())
          .append('\'');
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
    // Returns the internal set itself, so changes made by callers alter it.
    return supportedTypes;
  }
}
