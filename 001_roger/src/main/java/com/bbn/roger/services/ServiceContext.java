/*
 * Holds the framework managers and shared state that are handed to each service's configure
 * method. Each getter returns its constructor argument unchanged. There are no null checks, so any
 * getter can return null if null was passed in. The services here take the orchestrator and the
 * gateway-chaining manager from it.
 */
package com.bbn.roger.services;

import com.bbn.roger.event.EventManager;
import com.bbn.roger.gateway_chaining.GatewayChainingManager;
import com.bbn.roger.orchestration.InternalOrchestrator;
import com.bbn.roger.plugin.IFPManager;
import com.bbn.roger.plugin.UtilityPluginManager;
import com.bbn.roger.plugin.serialization.Serializer;
import com.bbn.roger.policy.PolicyManager;
import com.bbn.roger.reporting.ReportingManager;
import com.bbn.roger.storage.CommonStore;
import com.bbn.roger.synchronization.SynchronizationServiceProxy;

import java.util.Map;

public class ServiceContext {
  /**
   * Returned by getDefaultEventManager; the getter name differs from the field name.
   */
  private final EventManager eventManager;
  /**
   * Filled from the utilityPluginManager parameter, which comes fourth in the constructor, after
   * the orchestrator.
   */
  private final UtilityPluginManager utilityManager;
  private final CommonStore commonStore;
  /**
   * Typed as InternalOrchestrator, and handed on by GatewayChainingService to its gateway-chaining
   * manager.
   */
  private final InternalOrchestrator orchestrator;
  private final ReportingManager reportingManager;
  private final Serializer serializer;
  private final IFPManager ifpManager;
  private final PolicyManager policyManager;
  private final SynchronizationServiceProxy synchronizationServiceProxy;
  private final GatewayChainingManager gatewayChainingManager;
  private final String gatewayName;
  /**
   * Stored and returned as the same reference, so changes made through it by one holder are
   * visible to every other holder.
   */
  private final Map<String, Object> sharedObjects;

  /**
   * The parameter order differs from the field order (commonStore is second, utilityPluginManager
   * fourth), so callers must match the arguments by position with care.
   */
  public ServiceContext(
          final EventManager eventManager, 
          final CommonStore commonStore,          
          final InternalOrchestrator orchestrator, 
          final UtilityPluginManager utilityPluginManager,
          final ReportingManager reportingManager,
          final Serializer serializer,
          final IFPManager ifpManager,
          final PolicyManager policyManager,
          final SynchronizationServiceProxy synchronizationServiceProxy,
          final GatewayChainingManager gatewayChainingManager,
          final String gatewayName,
          final Map<String,Object> sharedObjects
      ) 
  {
    this.eventManager = eventManager;
    this.utilityManager = utilityPluginManager;
    this.commonStore = commonStore;
    this.orchestrator = orchestrator;
    this.reportingManager = reportingManager;
    this.serializer = serializer;
    this.ifpManager = ifpManager;
    this.policyManager = policyManager;
    this.synchronizationServiceProxy = synchronizationServiceProxy;
    this.gatewayChainingManager = gatewayChainingManager;
    this.gatewayName = gatewayName;
    this.sharedObjects = sharedObjects;
  }

  public EventManager getDefaultEventManager() {
    return eventManager;
  }

  public UtilityPluginManager getUtilityPluginManager() {
    return utilityManager;
  }

  public CommonStore getCommonStore() {
    return commonStore;
  }

  public InternalOrchestrator getOrchestrator() {
    return orchestrator;
  }

  public ReportingManager getReportingManager() {
    return reportingManager;
  }

  public Serializer getSerializer() {
    return serializer;
  }

  public IFPManager getIFPManager() {
    return ifpManager;
  }

  public PolicyManager getPolicyManager() {
    return policyManager;
  }

  public String getGatewayName() {
    return gatewayName;
  }

  public SynchronizationServiceProxy getSynchronizationServiceProxy() {
    return synchronizationServiceProxy;
  }

  public GatewayChainingManager getGatewayChainingManager() {
    return gatewayChainingManager;
  }

  /**
   * Returns the map passed in, not a copy, so callers can change shared state through it.
   */
  public Map<String, Object> getSharedObjects() { return sharedObjects; }

}
