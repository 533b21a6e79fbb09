package com.bbn.roger.plugin.core.routing;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PayloadMapUtils;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This plugin removes messages that contain no destinations.
 */
@Plugin(
    author = "ROGER Developers",
    description = "Filters out messages that don't have a destination",
    dependencies = {}
)
public class DropEmptyDestinationPlugin implements FilterPlugin {

  // The three attribute sets stay empty because this filter reads no message attributes, writes
  // none and takes no configuration. The same static sets are returned on every call.
  private final static Set<AttributeDescription> REQ_MSG_ATTRS = new HashSet<>();
  private final static Set<AttributeDescription> GEN_MSG_ATTRS = new HashSet<>();
  private final static Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();
  private static final PluginGoal[] GOALS = new PluginGoal[]{ PluginGoal.FILTER_CONTENT };

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return REQ_MSG_ATTRS;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return GEN_MSG_ATTRS;
  }

  @Override
  public PluginGoal[] getGoals() {
    return GOALS;
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    // no config
  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIG_ATTRS;
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // Every message reaches filter, which alone decides whether it is kept.
    return true;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // this is filter, we support any payload type
    return PayloadMapUtils.ANY_ANY;
  }

  /**
   * Returns true only when the message has a non-empty destinations list.
   * @param message the message to consider filtering
   * @return true if {@code message} should be kept, false if it can be dropped.
   */
  @Override
  public boolean filter(Message message) {
    // Returning false drops the message. A message whose destinations were all cleared earlier,
    // for example by RemoveAllDestsRoutingPlugin, is dropped here. A null destination collection
    // would throw NullPointerException.
    return !message.getDestinations().isEmpty();
  }
}
