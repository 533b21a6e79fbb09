/*
 * Builds one GatewayChainingServiceRequest from "serviceType" and "serviceName" in configure and
 * returns that same request for every message, having declared itself applicable to all of them.
 * It declares the GATEWAY_CHAINING goal, a Payload-to-Payload payload mapping, and no attributes.
 */
package com.bbn.roger.gateway_chaining;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.GatewayChainingPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Test plugin for the GatewayChainingService: asks gateway chaining, for every message, for the
 * service named by its configuration ("serviceType", "serviceName").
 */
public class ServiceRequestChainingPlugin implements GatewayChainingPlugin {

  /**
   * One static empty set is returned by all three attribute getters, so the plugin declares no
   * configuration, required or generated attributes.
   */
  private static final Set<AttributeDescription> ATTRS = new HashSet<>();

  private GatewayChainingServiceRequest serviceRequest;

  @Override
  public void configure(Map<String, Object> values, PluginContext context) {
    // The request is built once; only type and name are given, and the remaining three arguments
    // are left null.
    serviceRequest = new GatewayChainingServiceRequest((String) values.get("serviceType"),
        (String) values.get("serviceName"), null, null, null);
  }

  @Override
  public void initialize() {
  }

  @Override
  public GatewayChainingServiceRequest determineGatewayChainingServiceForMessage(Message originalMessage) {
    // The same request instance is returned whatever the message holds, so it is null until
    // configure has run.
    return serviceRequest;
  }

  @Override
  public boolean isApplicableTo(Message msg) {
    return true;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return ATTRS;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return ATTRS;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return ATTRS;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    // Mapping the base Payload type to itself declares that the plugin accepts any payload and
    // leaves its type unchanged.
    map.put(Payload.class, Payload.class);
    return map;
  }

  @Override
  public PluginGoal[] getGoals() {
    return new PluginGoal[] { PluginGoal.GATEWAY_CHAINING };
  }
}
