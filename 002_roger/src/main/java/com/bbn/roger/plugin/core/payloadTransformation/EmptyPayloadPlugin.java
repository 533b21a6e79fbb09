/*
 * Discards whatever payload a message carries and puts a new default-constructed ByteArrayPayload
 * in its place. It accepts every message and needs no configuration. Its attribute sets and goals
 * are static, so all instances share them.
 */
package com.bbn.roger.plugin.core.payloadTransformation;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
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

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Plugin(
    author = "ROGER developers",
    description = "Replaces payload with empty ByteArrayPayload",
    version = "1.0"
)
public class EmptyPayloadPlugin implements BasePlugin{

  /**
   * These sets are returned directly, so a caller that adds to one changes what every instance
   * reports.
   */
  private static final Set<AttributeDescription> REQUIRED_MSG_ATTRS;
  private static final Set<AttributeDescription> GENERATED_MSG_ATTRS;
  private static final PluginGoal[] GOALS;

  static {
    REQUIRED_MSG_ATTRS = new HashSet<>();
    GENERATED_MSG_ATTRS = new HashSet<>();
    GOALS = new PluginGoal[] {
        PluginGoal.TRANSFORM_PAYLOAD
    };
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // Always true, because handleMessage replaces any payload type and needs no check first.
    return true;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return REQUIRED_MSG_ATTRS;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return GENERATED_MSG_ATTRS;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // Pairs the base Payload type with ByteArrayPayload, which matches handleMessage: any payload
    // goes in and a byte array comes out.
    return PayloadMapUtils.oneToOne(Payload.class, ByteArrayPayload.class);
  }

  @Override
  public PluginGoal[] getGoals() {
    return GOALS;
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {

  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    // The raw empty set is immutable, so adding to the returned set throws
    // UnsupportedOperationException.
    return Collections.EMPTY_SET;
  }

  @Override
  public void handleMessage(Message message) throws AbstractPluginException {
    // The old payload object is dropped unchanged rather than cleared.
    message.setPayload(new ByteArrayPayload());
  }
}
