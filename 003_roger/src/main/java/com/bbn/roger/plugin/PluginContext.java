/*
 * Hands a plugin the gateway's shared services: managers, stores, orchestrator, serializer,
 * synchronization proxy and name. Plugin.configure and PluginEstimator.configure receive it
 * alongside their attribute values.
 */
package com.bbn.roger.plugin;

import com.bbn.roger.event.EventManager;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.serialization.Serializer;
import com.bbn.roger.policy.PolicyManager;
import com.bbn.roger.reporting.ReportingManager;
import com.bbn.roger.storage.CommonStore;
import com.bbn.roger.synchronization.SynchronizationServiceProxy;

import java.util.Map;

public interface PluginContext {
  EventManager getDefaultEventManager();

  UtilityPluginManager getUtilityPluginManager();

  CommonStore getCommonStore();

  /**
   * The orchestrator through which a plugin can pass received or generated messages into the
   * pipelines.
   */
  Orchestrator getOrchestrator();

  ReportingManager getReportingManager();

  Serializer getSerializer();

  IFPManager getIFPManager();

  PolicyManager getPolicyManager();

  SynchronizationServiceProxy getSynchronizationServiceProxy();

  String getGatewayName();

  /**
   * Objects shared between plugins for interoperability.
   *
   * @return the shared objects, keyed by name
   */
  Map<String, Object> getSharedObjects();
}
