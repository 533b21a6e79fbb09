/*
 * Keeps a name-to-plugin registry in a ConcurrentHashMap, so threads can register, look up and
 * remove plugins by name; registering an existing name replaces the earlier plugin.
 */
package com.bbn.roger.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UtilityPluginManager {

  private final Map<String, Plugin> registeredPlugins;

  public UtilityPluginManager() {
    this.registeredPlugins = new ConcurrentHashMap<>();
  }

  public void registerPlugin(String name, Plugin instance) {
    this.registeredPlugins.put(name, instance);
  }

  public void removePlugin(String name) {
    this.registeredPlugins.remove(name);
  }

  public Plugin getPluginByName(String name) {
    // Returns null for unknown names, while a null name throws NullPointerException.
    return this.registeredPlugins.getOrDefault(name, null);
  }


  @Override
  public String toString() {
    return "UtilityPluginManager with " + this.registeredPlugins.toString();
  }
}
