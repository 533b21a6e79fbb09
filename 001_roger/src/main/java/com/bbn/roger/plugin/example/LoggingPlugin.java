/*
 * Logs the metadata of every message at info level, prefixed with the class's simple name, and
 * does nothing else. It takes no configuration, declares no attributes and has logging as its only
 * goal. Messages are only read, never changed.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin used to log a message's metadata at INFO level.
 *
 */
public class LoggingPlugin implements BasePlugin {
  private static final Logger LOGGER = LoggerFactory.getLogger(LoggingPlugin.class);

  /**
   * These sorted sets stay empty, so the plugin declares no configuration, generated or required
   * attributes.
   */
  private static final Set<AttributeDescription> CONFIG_ATTRS = new TreeSet<AttributeDescription>();
  private static final Set<AttributeDescription> GENERATED_ATTRS = new TreeSet<AttributeDescription>();
  private static final Set<AttributeDescription> RUNTIME_ATTRS = new TreeSet<AttributeDescription>();

  @Override
  public void configure(Map<String, Object> attributes, PluginContext ctx)
      throws InsufficientConfigurationException {
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIG_ATTRS;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return GENERATED_ATTRS;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map =
        new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
    // Maps the base Payload class to itself, whereas the disposal plugins map it to null.
    map.put(Payload.class, Payload.class);
    return map;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return RUNTIME_ATTRS;
  }

  @Override
  public void initialize() {

  }

  @Override
  public boolean isApplicableTo(Message msg) {
    // Accepts every message without inspecting it.
    return true;
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] { PluginGoal.LOGGING };
  }

  @Override
  public void handleMessage(Message msg) throws AbstractPluginException {
    // Produces a line such as "[ LoggingPlugin ] " followed by the text of printMetadata.
    LOGGER.info("[ " + LoggingPlugin.class.getSimpleName() + " ] " + msg.printMetadata());
  }
}
