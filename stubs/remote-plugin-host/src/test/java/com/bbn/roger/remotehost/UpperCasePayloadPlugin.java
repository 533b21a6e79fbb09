package com.bbn.roger.remotehost;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Test plug-in run on the remote host: upper-cases the payload text and marks the message with the
 * configured "mark" value, so the gateway's copy shows what the remote side did.
 */
public class UpperCasePayloadPlugin implements BasePlugin {

  private String mark;

  @Override
  public void configure(final Map<String, Object> values, final PluginContext context) {
    mark = (String) values.get("mark");
  }

  @Override
  public void initialize() {
  }

  @Override
  public void handleMessage(final Message m) {
    final String text = new String(m.getPayload().getBytes(), StandardCharsets.UTF_8);
    m.setPayload(new StringPayload(text.toUpperCase()));
    m.setMetadataValue("remoteMark", mark);
  }

  @Override
  public boolean isApplicableTo(final Message message) {
    return true;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return new HashSet<>();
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
    return new HashMap<>();
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] {PluginGoal.TRANSFORM_PAYLOAD};
  }
}
