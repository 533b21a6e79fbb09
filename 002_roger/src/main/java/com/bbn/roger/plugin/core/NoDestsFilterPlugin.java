/*
 * Lets a message through only when it has at least one destination. It needs no configuration,
 * reads and adds no message attributes, applies to every message and maps each payload type to
 * itself, so filter holds its only logic.
 */
package com.bbn.roger.plugin.core;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Plugin(
  author="Alex Sample",
  description="A filter plugin that drops any message with no destinations"
)
public class NoDestsFilterPlugin implements FilterPlugin {

  @Override
  public void configure(Map<String, Object> map, PluginContext pluginContext) throws InsufficientConfigurationException {
    // no config
  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    return true; // This filter plugin is applicable to all messages
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    // Collections.emptySet is immutable, so callers cannot add attributes to these returned sets.
    return Collections.emptySet(); // No config
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return Collections.emptySet();
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return Collections.emptySet();
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // map any payload to itself
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
    map.put(Payload.class, Payload.class);
    return map;
  }

  @Override
  public boolean filter(Message message) {
    // Returns false for a message with an empty destination collection, which is the case the
    // plugin description says is dropped; one or more destinations gives true.
    return !message.getDestinations().isEmpty();
  }
}
