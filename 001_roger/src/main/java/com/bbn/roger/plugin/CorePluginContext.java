/*
 * Holds the core services a plugin may use, all set once and returned unchanged by the getters. It
 * can be built from each part given separately, or from a ServiceContext, in which case the
 * orchestrator is wrapped in a new OrchestratorProxy so plugins see the proxy rather than the
 * context's own orchestrator. The shared-object map is kept by reference, so every holder of this
 * context and of the source map sees the same entries.
 */
package com.bbn.roger.plugin;

import com.bbn.roger.event.EventManager;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.orchestration.OrchestratorProxy;
import com.bbn.roger.plugin.serialization.Serializer;
import com.bbn.roger.policy.PolicyManager;
import com.bbn.roger.reporting.ReportingManager;
import com.bbn.roger.services.ServiceContext;
import com.bbn.roger.storage.CommonStore;
import com.bbn.roger.synchronization.SynchronizationServiceProxy;

import java.util.Map;

/**
 * Data container for core level resources which may be used by any plugin.
 */
public class CorePluginContext implements PluginContext {
    private final EventManager eventManager;
    private final UtilityPluginManager utilityManager;
    private final CommonStore commonStore;
    /**
     * Typed as Orchestrator so that the OrchestratorProxy from either constructor fits;
     * getOrchestrator hands out that proxy.
     */
    private final Orchestrator orchestrator;
    private final ReportingManager reportingManager;
    private final Serializer serializer;
    private final IFPManager ifpManager;
    private final PolicyManager policyManager;
    private final SynchronizationServiceProxy synchronizationServiceProxy;
    private final String gatewayName;
    private final Map<String, Object> sharedObject;

    /**
     * Takes each resource directly; the orchestrator argument must already be an
     * OrchestratorProxy, and no argument is checked for null.
     */
    public CorePluginContext(EventManager eventManager,
                             CommonStore commonStore,
                             OrchestratorProxy orchestrator,
                             UtilityPluginManager utilityPluginManager,
                             ReportingManager reportingManager,
                             Serializer serializer,
                             IFPManager ifpManager,
                             PolicyManager policyManager,
                             SynchronizationServiceProxy synchronizationServiceProxy,
                             String gatewayName,
                             Map<String, Object> sharedObject) {
        this.eventManager = eventManager;
        this.utilityManager = utilityPluginManager;
        this.commonStore = commonStore;
        this.orchestrator = orchestrator;
        this.reportingManager = reportingManager;
        this.serializer = serializer;
        this.ifpManager = ifpManager;
        this.policyManager = policyManager;
        this.synchronizationServiceProxy = synchronizationServiceProxy;
        this.gatewayName = gatewayName;
        this.sharedObject = sharedObject;
    }

    /**
     * Reads each resource from the service context once, at construction, so if the context later
     * returns different objects this context keeps the old ones.
     */
    public CorePluginContext(ServiceContext serviceContext) {
        this.eventManager = serviceContext.getDefaultEventManager();
        this.utilityManager = serviceContext.getUtilityPluginManager();
        this.commonStore = serviceContext.getCommonStore();
        // Wrapping here means getOrchestrator returns the proxy, not the context's orchestrator
        // itself.
        this.orchestrator = new OrchestratorProxy(serviceContext.getOrchestrator());
        this.reportingManager = serviceContext.getReportingManager();
        this.serializer = serviceContext.getSerializer();
        this.ifpManager = serviceContext.getIFPManager();
        this.policyManager = serviceContext.getPolicyManager();
        this.synchronizationServiceProxy = serviceContext.getSynchronizationServiceProxy();
        this.gatewayName = serviceContext.getGatewayName();
        // The map returned by the context is stored, not a copy, so writes plugins make through
        // getSharedObjects land in that same map.
        this.sharedObject = serviceContext.getSharedObjects();
    }

    @Override
    public EventManager getDefaultEventManager() {
        return eventManager;
    }

    @Override
    public UtilityPluginManager getUtilityPluginManager() {
        return utilityManager;
    }

    @Override
    public CommonStore getCommonStore() {
        return commonStore;
    }

    @Override
    public Orchestrator getOrchestrator() {
        return orchestrator;
    }

    @Override
    public ReportingManager getReportingManager() {
        return reportingManager;
    }

    @Override
    public Serializer getSerializer() {
        return serializer;
    }

    public IFPManager getIFPManager() {
        return ifpManager;
    }

    @Override
    public PolicyManager getPolicyManager() {
        return policyManager;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public SynchronizationServiceProxy getSynchronizationServiceProxy() {
        return synchronizationServiceProxy;
    }

    public Map<String, Object> getSharedObjects() {
        // Returns the stored map itself; a plugin that mutates it affects every other user of it.
        return sharedObject;
    }
}
