/*
 * Acts as a client network plugin that logs each outgoing message instead of sending it. configure
 * reads an optional list of integer destinations. start then registers the plugin with the
 * injected registry once per destination, so setRegistry must be called before start. start and
 * stop toggle the started flag under the object's monitor, which also wakes any threads waiting on
 * it.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This simple plugin writes the messages it is asked to send to the log.
 */
public class EchoEgressAdapter implements NetworkCommunicationPlugin {

	private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
	private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
	private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();
	private static final Logger LOGGER = LoggerFactory.getLogger(EchoEgressAdapter.class);

	private Boolean started = false;
	private NetworkPluginRegistry registry;

	/**
	 * Empty by default, so start with no configured destinations registers nothing.
	 */
	private List<Integer> destinations = new ArrayList<>();

	private String name;

	public static final String DESTINATIONS_ATTR_NAME = "destinations";

	static {
		// Declares "destinations", typed List, as the only configuration attribute.
		CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(DESTINATIONS_ATTR_NAME, "destinations", false, List.class, false));
	}

	@Override
	public void configure(Map<String, Object> globalConfigurationOptions, PluginContext pluginContext)
			throws InsufficientConfigurationException {

		if (globalConfigurationOptions.containsKey(DESTINATIONS_ATTR_NAME)) {
			// The cast does not check the elements, so a list holding non-Integer values fails
			// only later, in start, with ClassCastException.
			destinations = (List<Integer>) globalConfigurationOptions.get(DESTINATIONS_ATTR_NAME);
		}

		LOGGER.info("configured");
	}

	@Override
	public void send(Message message) {
		// The logged text comes from the message's toString; a null message throws
		// NullPointerException.
		LOGGER.info("Sending message: " + message.toString());
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		return CONFIGURATION_ATTRIBUTES;
	}

	@Override
	public Set<AttributeDescription> getRequiredMessageAttributes() {
		return RUNTIME_INPUT_ATTRIBUTES;
	}

	@Override
	public Set<AttributeDescription> getGeneratedMessageAttributes() {
		return RUNTIME_OUTPUT_ATTRIBUTES;
	}

	@Override
	public PluginType getType() {
		return PluginType.Client;
	}

	@Override
	public void initialize() {

		LOGGER.info("initialized");
	}

	@Override
	public void setRegistry(NetworkPluginRegistry registry) {

		this.registry = registry;
	}

	@Override
	public void setMessageStatusMonitor(MessageStatusMonitor messageStatusMonitor) {
		// The monitor is not kept; the only effect is a warning in the log.
		LOGGER.warn("This plugin is not disruption-tolerance compatable");
	}

	@Override
	public void start() {

		// Duplicate ports in the list lead to repeated register calls for the same port.
		for (Integer port : destinations) {
			registry.register(this, port);
		}

		setStarted(true);
		LOGGER.info("started");
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	private void setStarted(boolean started) {
		// notifyAll requires holding this object's monitor, so the write and the wake-up happen
		// inside one synchronized block.
		synchronized (this) {
			this.started = started;
			this.notifyAll();
		}
	}

	@Override
	public void stop() {
		setStarted(false);
		LOGGER.info("stopped");

	}

	@Override
	public String getRegistryType() {

		// Registry keys are integers, matching the Integer ports passed to register.
		return Integer.class.getName();
	}

	@Override
	public void setName(String name) {
		this.name = name;

	}
}
