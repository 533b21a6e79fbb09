/*
 * Routes messages to a gateway-chaining destination that a plug-in picks. configure takes the
 * GatewayChainingManager from the ServiceContext, gives it the orchestrator, and builds one
 * plug-in per descriptor into the inherited pluginsByName map. process finds the plug-in named by
 * a PluginTask, or walks the descriptor list of a GoalTask's goal. An applicable plug-in may
 * return a GatewayChainingServiceRequest, which the manager then tries to send. The boolean result
 * is false when a send succeeds or the task type is unrecognized, and true otherwise.
 */
package com.bbn.roger.services;

import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.gateway_chaining.GatewayChainingManager;
import com.bbn.roger.gateway_chaining.GatewayChainingServiceRequest;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.orchestration.ifp.GoalTask;
import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.orchestration.ifp.PluginTask;
import com.bbn.roger.orchestration.pipeline.PipelineException;
import com.bbn.roger.plugin.GatewayChainingPlugin;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.reporting.MessageStatus;
import com.bbn.roger.reporting.ReportingManager;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayChainingService extends AbstractTaskProcessingService {
  private static final Logger LOGGER = LoggerFactory.getLogger(GatewayChainingService.class);
  
  /**
   * Read from the plug-in context, not the service context, and checked for null before each
   * trackMessage call.
   */
  private ReportingManager reportingManager;
  /**
   * Shared manager from the service context that performs the send, so its result decides what
   * process returns.
   */
  private GatewayChainingManager gatewayChainingManager;
  
  @Override
  public void configure(ServiceConfiguration serviceConfiguration,
      List<PluginDescriptor> pluginDescriptors, ServiceContext serviceContext, PluginContext pluginContext)
      throws InsufficientConfigurationException, RogerInstantiationException, InstantiationException,
      IllegalAccessException, IOException {    
    
    // Read before the configuration null check, so this field is set even when configure then
    // throws.
    gatewayChainingManager = serviceContext.getGatewayChainingManager();
    
    if(serviceConfiguration == null) {
      throw new InsufficientConfigurationException("Null service configuration");
    }
    
    // Hands the manager the orchestrator from the same context before any plug-in is set up.
    gatewayChainingManager.setOrchestrator(serviceContext.getOrchestrator());

    // Runs before the plug-in loop; the config map and setupPlugin both come from
    // AbstractTaskProcessingService.
    populatePluginConfigMap(serviceConfiguration);
    
    for(PluginDescriptor pluginDescriptor : pluginDescriptors) {
      Plugin plugin = setupPlugin(pluginDescriptor, pluginContext);
      // A later descriptor with the same plug-in name replaces the earlier plug-in in the map.
      pluginsByName.put(pluginDescriptor.getPluginName(), plugin);
    }
    
    // An empty service is allowed and only logged. Any later PluginTask then throws a
    // PipelineException, because its lookup finds no plug-in.
    if(pluginsByName.isEmpty()) {
      LOGGER.error("No plug-ins were configured for this service. Was this intentional?");
    }
    // Assigned last, so configure must complete before any task is processed. It is null when
    // reporting was not requested.
    reportingManager = pluginContext.getReportingManager();
  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.GatewayChainingService;
  }

  /**
   * @throws PipelineException In case of internal error.
   * 
   * @return Boolean which tells to organizer should continue processing data in the normal way.
   * Returning FALSE after a successful send means that data is sent to the gateway chaining and should not be
   * processed in other services.
   */
  @Override
  public boolean process(InfoFlowPolicyTask task, Message message) throws PipelineException {    
    GatewayChainingPlugin plugin;
    // Taken before the lookup, so the audit record on a null request covers both the applicability
    // check and the plug-in's decision.
    long startTime = System.currentTimeMillis();

    if(task instanceof PluginTask) {
      String pluginName = ((PluginTask)task).getDescriptor().getPluginName();
      // The cast requires every plug-in in this service to be a GatewayChainingPlugin; any other
      // type raises ClassCastException here.
      plugin = (GatewayChainingPlugin) pluginsByName.get(pluginName);
      
      if(plugin == null) {
        throw new PipelineException("No plug-in found for task " + task + ". Have plugins: "+pluginsByName);
      }
      try {
        if(plugin.isApplicableTo(message)) {
          GatewayChainingServiceRequest serviceRequest = plugin.determineGatewayChainingServiceForMessage(message);
          if (serviceRequest != null) {
            LOGGER.info("pluginName: {} returns serviceRequest: {} for message {}", pluginName, serviceRequest, message.getMessageID());
            // The manager's answer decides the result: a send returns false, so the message leaves
            // the normal pipeline, and a failed send returns true.
            boolean isSent = gatewayChainingManager.sendDataToGatewayChaining(serviceRequest, message);
            if (isSent) {
              LOGGER.info("pluginName: {} sent message {} to gateway chaining", pluginName, message.getMessageID());
              if (reportingManager != null) {
                // A sent message is tracked as SENT, but only the null-request path below writes
                // an audit record.
                reportingManager.trackMessage(message, MessageStatus.SENT);
              }
              return false;
            } else { 
              LOGGER.info("pluginName: {} cannot send message {} to gateway chaining", pluginName, message.getMessageID());
              return true;
            }
          } else {
            LOGGER.info("pluginName: {} returns null for message {}", pluginName, message.getMessageID());
            // Example: startTime 1000 and a current time of 1004 give an audit record spanning 4
            // ms for this plug-in.
            PluginExecutionAuditRecord auditRecord = new PluginExecutionAuditRecord(pluginName, startTime, System.currentTimeMillis());
            message.recordProvenanceEvent(auditRecord);
            return true;
          }
        } else {
          // A plug-in that does not apply returns true, so normal processing continues.
          LOGGER.info("pluginName: {} is not applicable to message {}", pluginName, message.getMessageID());
          return true;
        }
      } catch (MalformedMetadataException e) {
        // Metadata errors from the plug-in are wrapped, so callers only have to handle
        // PipelineException.
        throw new PipelineException("MalformedMetadataException", e);
      }
    } else if(task instanceof GoalTask) {
      // Plug-ins are tried in list order. The first applicable one decides the result, and the
      // rest are not consulted.
      List<PluginDescriptor> descs = pluginsByGoal.get(((GoalTask) task).getGoal());
      
      // Only a missing goal entry is an error. An empty list, or one where no plug-in applies,
      // returns true, so normal processing continues.
      if(descs == null) {
        throw new PipelineException("Cannot find plugin for goal "+((GoalTask) task).getGoal().toString());
      }
      for (PluginDescriptor desc : descs) {
        String pluginName = desc.getPluginName();
        plugin = (GatewayChainingPlugin) pluginsByName.get(pluginName);
        try {
          if(plugin.isApplicableTo(message)) {
            GatewayChainingServiceRequest serviceRequest = plugin.determineGatewayChainingServiceForMessage(message);
            if (serviceRequest != null) {
              LOGGER.info("pluginName: {} returns serviceRequest: {} for message {}", pluginName, serviceRequest, message.getMessageID());
              // Same send rules as the PluginTask path: success returns false, failure returns
              // true.
              boolean isSent = gatewayChainingManager.sendDataToGatewayChaining(serviceRequest, message);
              if (isSent) {
                LOGGER.info("pluginName: {} sent message {} to gateway chaining", pluginName, message.getMessageID());
                if (reportingManager != null) {
                  reportingManager.trackMessage(message, MessageStatus.SENT);
                }
                return false;
              } else { 
                LOGGER.info("pluginName: {} cannot send message {} to gateway chaining", pluginName, message.getMessageID());
                return true;
              }
            } else {
              LOGGER.info("pluginName: {} returns null for message {}", pluginName, message.getMessageID());
              PluginExecutionAuditRecord auditRecord = new PluginExecutionAuditRecord(pluginName, startTime, System.currentTimeMillis());
              message.recordProvenanceEvent(auditRecord);
              return true;
            }
          } else {
            LOGGER.info("pluginName: {} is not applicable to message {}", pluginName, message.getMessageID());
            // continue to the next plugin if any;
          }
        } catch (MalformedMetadataException e) {
          throw new PipelineException("MalformedMetadataException", e);
        }
      }
      // Reached only when the list holds no applicable plug-in.
      return true;
    } else {
      LOGGER.error("Unrecognized IFP task: {}", task);
    }

    // Only the unrecognized-task branch gets here, so such a task also stops normal processing.
    return false;
  }

}
