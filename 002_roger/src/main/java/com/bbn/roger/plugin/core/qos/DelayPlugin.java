/*
 * Pauses message handling for a configured number of seconds: configure reads the delay, and
 * handleMessage sleeps that long on the calling thread without changing the message. It accepts
 * every message and any payload type, and needs or adds no message attributes.
 */
package com.bbn.roger.plugin.core.qos;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PayloadMapUtils;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author="Jordan Miller")
public class DelayPlugin implements BasePlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(DelayPlugin.class);
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
  public static final String DELAY_ATTRIBUTE = "delay";

  static {
    CONFIGURATION_ATTRIBUTES
        .add(new AttributeDescription(
            DELAY_ATTRIBUTE,
            "How long to delay this message processing, in seconds",
            true, Integer.class, false));
  }

  private int delay;

  public DelayPlugin() {
  }

  @Override
  public void configure(Map<String, Object> map, PluginContext pluginContext) throws
      InsufficientConfigurationException {
    // Unboxing the map value means a missing key throws NullPointerException and a non-Integer
    // throws ClassCastException; if configure never runs, delay stays 0 and no pause happens.
    delay = (int) map.get("delay");
  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public void handleMessage(Message message) throws AbstractPluginException {
    try {
      LOGGER.debug("Sleeping for {} seconds", delay);
      // Blocks the thread that called handleMessage; a delay of 5 holds it for five seconds, while
      // zero or negative values return at once.
      TimeUnit.SECONDS.sleep(delay);
    } catch (InterruptedException e) {
      LOGGER.warn("Sleep was interrupted!");
      e.printStackTrace();
      // Restores the interrupt flag that the exception cleared, so callers further up can still
      // see it; the method then returns normally with the delay cut short.
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    return true;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return new HashSet<>();
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return new HashSet<>();
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    return PayloadMapUtils.ANY_ANY;
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] {
        PluginGoal.TIMELY_DELIVERY
    };
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }
}
