package com.bbn.roger.registry;

import com.bbn.roger.event.EventManager;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;

import java.util.Map;
import java.util.Set;

/**
 * This is the base for registries that map plugins to names by key. Subclasses decide which key
 * types they accept.
 */
public abstract class NetworkPluginRegistry {
	/**
	 * Unlike the other fields, this one is not final.
	 */
	protected Class<?> keyClass;
	/**
	 * The map is stored as passed, not copied, so the caller and this registry share it.
	 */
	protected final Map<NetworkCommunicationPlugin, String> pluginMap;
	protected final EventManager eventManager;
	
	
	/**
	 * Arguments are assigned without null checks.
	 */
	public NetworkPluginRegistry(Class<?> keyClass,
			Map<NetworkCommunicationPlugin, String> pluginMap,
			EventManager eventManager) {
		super();
		this.keyClass = keyClass;
		this.pluginMap = pluginMap;
		this.eventManager = eventManager;
	}
	/**
	 * Tries to register a new plugin
	 *
	 * @param plugin The plugin to register
	 * @param key The key to map to the plugin
	 * @return True if the plugin was added successfully, false otherwise
	 */
	public abstract boolean register(NetworkCommunicationPlugin plugin, Object key);
	/** Tries to unregister a plugin
	 * 
	 * @param plugin The plugin to be unregistered
	 * @param key The key mapped to the plugin
	 * @return True if the plugin was successfully unregistered, false otherwise
	 */
	public abstract boolean unregister(NetworkCommunicationPlugin plugin, Object key);
	
	/**
	 * Gets the name of the plugin
	 *
	 * @param key The key mapped to the plugin
	 * @return The name of the plugin mapped to the specified key
	 */
	public abstract String getPluginName(Object key);
	/**
	 * Checks if the key mapped to a plugin exists in this registry
	 *
	 * @param key The key mapped to the plugin
	 * @return True if the key exists in this registry, false otherwise
	 */
	public abstract boolean contains(Object key);
	/**
	 * Get the size of the registry
	 * @return The number of plugins registered 
	 */
	public abstract int size();
	/**
	 * Gets the data types supported by this registry as keys
	 *
	 * @return The data types that are supported by this class
	 */
	public abstract Set<Class> getSupportedTypes();
	
	
}
