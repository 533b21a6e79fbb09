/*
 * Marks each message with a boolean isDataStoreQuery metadata value: true when its string payload
 * begins with QUERY_PREFIX, false otherwise. The plugin needs no configuration, requires no
 * incoming attributes and accepts every message. Its single output attribute is declared in the
 * static block. getPayloadMap says that it takes a StringPayload and leaves the payload type
 * unchanged. handleMessage depends on that, because it casts the payload to StringPayload before
 * testing the prefix.
 */
package com.bbn.roger.plugin.core.datastore;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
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
 * Annotates a message to record whether its payload is a DataStore query.
 *
 * Annotates the message to contain isDataStoreQuery = true/false
 */
@Plugin(
    author = "Jordan Sample",
    description = "Classifies messages in DataStore"
)
public class DataStoreMessageClassifierPlugin implements BasePlugin {

  /**
   * The match is exact and case-sensitive. "DSQLQuery=find" is flagged true, while
   * "dsqlquery=find" and " DSQLQuery=find" (leading space) are flagged false.
   */
  public static final String QUERY_PREFIX = "DSQLQuery=";

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;

  private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES;

  private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES;

  /*
   * Initialize the attribute sets; only the generated metadata attribute is declared.
   */
  static {
    CONFIGURATION_ATTRIBUTES = new HashSet<>();
    RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
    RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();
    // The only attribute this plugin declares is the generated isDataStoreQuery flag, typed as
    // Boolean. The configuration and required-input sets stay empty.
    RUNTIME_OUTPUT_ATTRIBUTES.add(new AttributeDescription("isDataStoreQuery",
        "determines if a message is a DataStore Query message",
        true, Boolean.class, false));
  }


  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException {
    // No configuration needed
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // Nothing to initialize
  }

  @Override
  public boolean isApplicableTo(Message m) throws MalformedMetadataException {
    // Every message is accepted, so every message handled ends up with the flag set to either true
    // or false.
    return true;
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[]{PluginGoal.ADD_METADATA};
  }

  @Override
  public void handleMessage(Message m) throws AbstractPluginException {

    // The cast assumes a StringPayload, the only payload type listed in getPayloadMap.
    String payloadString = ((StringPayload) m.getPayload()).getContent();

    // An empty payload cannot start with the prefix, so it is flagged false.
    if (payloadString.startsWith(QUERY_PREFIX)) {
      m.setMetadataValue("isDataStoreQuery", true);
    } else {
      m.setMetadataValue("isDataStoreQuery", false);
    }
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return RUNTIME_INPUT_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return RUNTIME_OUTPUT_ATTRIBUTES;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // A new map is built on each call. Mapping StringPayload to itself means the plugin accepts
    // string payloads and passes them on as string payloads.
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    map.put(StringPayload.class, StringPayload.class);
    return map;
  }
}
