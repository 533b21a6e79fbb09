/*
 * A filter plugin that applies to every message and passes it only when it has no "drop" metadata
 * value; it needs and adds no attributes and declares a Payload-to-Payload map.
 */
package com.bbn.roger.services;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Test plugin for the BaseService: lets through every message without a "drop" metadata value.
 */
public class DropMarkedFilterPlugin implements FilterPlugin {

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return Collections.emptySet();
  }

  @Override
  public void configure(Map<String, Object> values, PluginContext context) {
  }

  @Override
  public void initialize() {
  }

  @Override
  public boolean filter(Message message) {
    // Any non-null value drops the message, so even false rejects it; only absence lets it
    // through.
    return message.getMetadata("drop") == null;
  }

  @Override
  public boolean isApplicableTo(Message message) {
    return true;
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
    // One entry, Payload to Payload.
    return Collections.singletonMap(Payload.class, Payload.class);
  }
}
