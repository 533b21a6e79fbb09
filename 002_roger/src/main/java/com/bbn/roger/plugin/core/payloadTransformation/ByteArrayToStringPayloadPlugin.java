/*
 * Replaces a message's byte-array payload with a string payload decoded from those bytes.
 * handleMessage relies on isApplicableTo having accepted the message, because its cast is
 * unchecked and any other payload type throws ClassCastException. The plugin needs no
 * configuration and declares no message attributes.
 */
package com.bbn.roger.plugin.core.payloadTransformation;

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

@Plugin(
    description = "Converts payload from a byte array to a string")
public class ByteArrayToStringPayloadPlugin implements BasePlugin {

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {

  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public void handleMessage(Message message) throws AbstractPluginException {

    ByteArrayPayload payload = (ByteArrayPayload) message.getPayload();

    // new String(byte[]) decodes with the platform default charset, so non-ASCII bytes can decode
    // differently on hosts whose defaults differ.
    StringPayload newPayload = new StringPayload(new String(payload.getBytes()));

    message.setPayload(newPayload);



  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // Comparing class names accepts only ByteArrayPayload itself and rejects its subclasses,
    // unlike an instanceof test.
    return message.getPayload().getClass().getName().equals(ByteArrayPayload.class.getName());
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
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    // Declares the single conversion this plugin performs: byte array in, string out.
    map.put(ByteArrayPayload.class, StringPayload.class);
    return map;
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[]{PluginGoal.TRANSFORM_PAYLOAD};
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return new HashSet<>();
  }
}
