/*
 * A plugin that accepts every message and, for each one it handles, increments a per-instance
 * counter and writes the new count into the message's metadata under "testCounterMetadata". Apart
 * from that metadata entry it leaves the message alone, and it needs no configuration or
 * initialization.
 */
package com.bbn.roger.plugin.core.performance;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Plugin(description = "This plugin does nothing to a message")
public class NoOpBasePlugin implements BasePlugin {
	/**
	 * Starts at zero and is incremented before use, so the first handled message is stamped with
	 * 1, the second with 2, and so on.
	 */
	private long counter = 0;

	@Override
	public void configure(Map<String, Object> configurationOptions, PluginContext context)
			throws InsufficientConfigurationException {
		// no configuration required
  }

	@Override
	public void initialize() throws RogerInstantiationException {
		// no initialization required
	}

	@Override
	public boolean isApplicableTo(Message message) throws MalformedMetadataException {
		return true;
	}

	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		// Returns null rather than an empty set, as do the two message-attribute getters below.
		return null;
	}

	@Override
	public Set<AttributeDescription> getRequiredMessageAttributes() {
		return null;
	}

	@Override
	public Set<AttributeDescription> getGeneratedMessageAttributes() {
		return null;
	}

	@Override
	public Map<Class<? extends Payload>, Class<? extends Payload>>
          getPayloadMap() {
		Map<Class<? extends Payload>, Class<? extends Payload>> map =
		      new HashMap<>();
		// The single entry maps the base Payload type to itself, so any payload is accepted and
		// declared to come out as the same type.
		map.put(Payload.class, Payload.class);
		return map;
	}

	@Override
	public PluginGoal[] getGoals() {
		return new PluginGoal[] { PluginGoal.LOGGING };
	}

	@Override
	public void handleMessage(Message message) throws AbstractPluginException {
		counter++;
    // The long counter is boxed, so the stored metadata value is a Long.
    message.setMetadataValue("testCounterMetadata", counter);
	}

}
