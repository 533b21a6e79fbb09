/*
 * Moves a message's CoT text out of its string payload and into a metadata entry whose key comes
 * from configuration, then puts a new ByteArrayPayload in place of the payload. configure must run
 * before handleMessage, or metadataKey is still null when the value is stored. isApplicableTo
 * checks that the payload is a StringPayload whose text contains "<event". handleMessage casts the
 * payload without checking it again, so it relies on that test having passed for the same message.
 * getPayloadMap and getGoals tell the framework that this plugin turns a string payload into a
 * byte-array payload.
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

/**
 * 
 * This plugin takes a CoT string payload and stores it in an item of metadata (named by the user
 * configuration), replacing the payload with an empty byte array payload
 *
 */
@Plugin(
		author = "Jordan Blake",
		description = "Plugin that moves cot string payload to the message's metadata")
public class MoveCotStringToMetadataPlugin implements BasePlugin
{
	
	/**
	 * Shared by every instance; getGoals hands back this same array rather than a copy.
	 */
	private static final PluginGoal[] GOALS
		= new PluginGoal[] {PluginGoal.TRANSFORM_PAYLOAD};
	private static final Set<AttributeDescription> CONFIGURATION_ATTRS
		= new HashSet<AttributeDescription>();
	private final static String METADATA_KEY = "metadata key";
	private String metadataKey;
	
	static
	{
		// Declares the single configuration option. Its value names the metadata entry that
		// receives the CoT text.
		CONFIGURATION_ATTRS.add(
			new AttributeDescription(METADATA_KEY, "metadata key to store CoT", true, String.class, false));
	}
	
	@Override
	public boolean isApplicableTo(Message m) throws MalformedMetadataException
	{
		// The short-circuit order keeps the cast and toLowerCase safe: a null payload, a
		// non-string payload or null content each yield false first. The match ignores case, so
		// content "<Event uid='a'/>" lowercases to "<event uid='a'/>" and passes, while text
		// without "<event" fails.
		return m.getPayload() != null &&
				m.getPayload() instanceof StringPayload &&
				((StringPayload)(m.getPayload())).getContent() != null &&
				((StringPayload)(m.getPayload())).getContent().toLowerCase().contains("<event");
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
		// The only mapping is StringPayload to ByteArrayPayload. A new map is built on each call,
		// so callers may change it freely.
		map.put(StringPayload.class, ByteArrayPayload.class);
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
		// The cast throws ClassCastException if the option holds a non-String value. A missing
		// option leaves metadataKey null.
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
		StringPayload payload = (StringPayload)(m.getPayload());
		
		// Stores the original content, not the lowercased copy used by isApplicableTo. The local
		// reference keeps the text reachable after the payload is replaced below.
		m.setMetadataValue(metadataKey, payload.getContent());
		
		m.setPayload(new ByteArrayPayload()); //removes the string payload
	}


}
