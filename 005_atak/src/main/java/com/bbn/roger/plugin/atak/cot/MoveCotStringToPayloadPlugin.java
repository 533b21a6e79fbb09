/*
 * Does the reverse of the metadata-moving plugin. A CoT string kept in a metadata entry, named by
 * configuration, becomes the message's StringPayload, and the entry is then removed. configure
 * must set metadataKey before isApplicableTo or handleMessage run. isApplicableTo logs what it
 * finds under the key for debugging. It then accepts the message only if the value is a String
 * containing "<event", ignoring case. handleMessage casts the value without checking it again, so
 * it relies on that test. getPayloadMap declares a change from a byte-array payload to a string
 * payload.
 */
package com.bbn.roger.plugin.atak.cot;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This plugin takes a CoT string stored in an item of metadata (named by the user configuration),
 * makes it the message's payload and removes it from the metadata
 *
 */
@Plugin(
		author = "Jordan Blake",
		description = "Plugin that moves cot string metadata to the message's payload")
public class MoveCotStringToPayloadPlugin implements BasePlugin
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MoveCotStringToPayloadPlugin.class);
	private static final PluginGoal[] GOALS
		= new PluginGoal[] {PluginGoal.TRANSFORM_PAYLOAD};
	private static final Set<AttributeDescription> CONFIGURATION_ATTRS
		= new HashSet<AttributeDescription>();
	private final static String METADATA_KEY = "metadata key";
	private String metadataKey;
	
	static
	{
		CONFIGURATION_ATTRS.add(
			new AttributeDescription(METADATA_KEY, "metadata key that CoT is stored under", true, String.class, false));
	}
	
	@Override
	public boolean isApplicableTo(Message m) throws MalformedMetadataException
	{
		// These branches only log. The return expression repeats the lookups itself, so the result
		// does not depend on which branch ran.
		if (m.containsMetadata(metadataKey))
		{
			LOGGER.debug("Message metadata key {} is of type {} and has value {}",
					metadataKey, m.getMetadata(metadataKey).getClass().getName(), m.getMetadata(metadataKey));
		}
		else
		{
			LOGGER.debug("Message does not contain the key {}", metadataKey);
			// The full message is logged at trace level only when the key is absent, to help see
			// which metadata it does carry.
			LOGGER.trace("Message: {}", m);
		}
		// instanceof is false for null and non-String values, so the cast only runs on a real
		// String. For example, a value "<EVENT version='2.0'/>" passes, but a byte[] stored under
		// the same key returns false.
		return 	m.containsMetadata(metadataKey) &&
				m.getMetadata(metadataKey) instanceof String &&
				((String)(m.getMetadata(metadataKey))).toLowerCase().contains("<event");
	}


	@Override
	public Set<AttributeDescription> getRequiredMessageAttributes()
	{
		return new HashSet<>();
	}


	@Override
	public Set<AttributeDescription> getGeneratedMessageAttributes()
	{
		return new HashSet<>();
	}


	@Override
	public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap()
	{
		Map<Class<? extends Payload>, Class<? extends Payload>> map =
				new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
		// Mirrors the metadata plugin's map, which turns StringPayload into ByteArrayPayload. Here
		// ByteArrayPayload becomes StringPayload again.
		map.put(ByteArrayPayload.class, StringPayload.class);
		return map;
	}


	@Override
	public PluginGoal[] getGoals()
	{
		return GOALS;
	}


	@Override
	public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException
	{
		metadataKey = (String)configurationOptions.get(METADATA_KEY);
	}


	@Override
	public void initialize() throws RogerInstantiationException
	{
		
	}


	@Override
	public Set<AttributeDescription> getConfigurationAttributes()
	{
		return CONFIGURATION_ATTRS;
	}


	@Override
	public void handleMessage(Message m) throws AbstractPluginException
	{
		// The unchecked cast relies on isApplicableTo having confirmed a String under this key.
		String cot = (String)(m.getMetadata(metadataKey));
		
		// The payload is set before the entry is removed. The text is already held in cot, so
		// removing the entry afterwards loses nothing.
		m.setPayload(new StringPayload(cot));
		
		m.removeMetadata(metadataKey); // removes the metadata entry
	}


}
