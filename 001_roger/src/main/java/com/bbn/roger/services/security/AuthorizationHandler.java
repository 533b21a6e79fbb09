/*
 * Decides whether a message may go to a destination by running authorization plugins in the order
 * of the descriptor list, looking each up by name in the shared pluginsByName map. One applicable
 * plugin that approves is enough, and anything else, including a caught exception, counts as a
 * refusal. Each plugin that applies leaves a timed audit record on the message's provenance. It
 * also tells whether a policy task asks for authorization.
 */
package com.bbn.roger.services.security;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.orchestration.ifp.GoalTask;
import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.orchestration.ifp.PluginTask;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.security.AuthenticationFailureException;
import com.bbn.roger.plugin.security.AuthorizationPlugin;
import com.bbn.roger.reporting.MessageStatus;
import com.bbn.roger.reporting.ReportingManager;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AuthorizationHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizationHandler.class);
  private final List<PluginDescriptor> authorizationPlugins;
  private final Map<String, Plugin> pluginsByName;
  private final ReportingManager reportingManager;
  protected static final Class<? extends Plugin> AUTHORIZOR_CLASS = AuthorizationPlugin.class;

  protected AuthorizationHandler(List<PluginDescriptor> authorizationPlugins,
      Map<String, Plugin> pluginsByName, ReportingManager reportingManager) {
    this.authorizationPlugins = authorizationPlugins;
    this.pluginsByName = pluginsByName;
    this.reportingManager = reportingManager;
  }


  /**
   * Stops at the first approval, so later plugins are skipped. With an empty list, or when no
   * plugin approves, the result is false.
   */
  protected boolean runAllAuthorizationPlugins(final Message message,
      AddressableEntity destination) {
    for (PluginDescriptor pluginDescriptor : authorizationPlugins) {
      if (runSingleAuthorizationPlugin(pluginDescriptor, message, destination)) {
        return true;
      }
    }
    return false;
  }

  protected boolean runSingleAuthorizationPlugin(PluginDescriptor pluginDescriptor,
      Message message, AddressableEntity destination) {
    ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
    // Relies on the descriptor's name mapping to a plugin that implements AuthorizationPlugin.
    AuthorizationPlugin plugin = (AuthorizationPlugin) pluginsByName
        .get(pluginDescriptor.getPluginName());
    Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
    try {
      if (plugin.isApplicableTo(message)) {
        long startTime = System.currentTimeMillis();
        // The record starts with end time equal to start time and is attached before authorize
        // runs. If authorize throws, the message still carries the attempt, with a zero duration.
        PluginExecutionAuditRecord auditRecord
            = new PluginExecutionAuditRecord(pluginDescriptor.getPluginName(), startTime, startTime);
        message.recordProvenanceEvent(auditRecord);
        boolean isAuthorized = plugin.authorize(message, destination);
        auditRecord.setProcessEndTime(System.currentTimeMillis());
        // Reported after the end time is set, so the update carries the completed record.
        // reportingManager is null when reporting was not requested.
        if (reportingManager != null) {
          reportingManager.trackMessage(message, MessageStatus.UPDATE);
        }
        return isAuthorized;
      } else {
        LOGGER.debug("Requested plugin was not applicable to message");
      }
    } catch (AuthenticationFailureException pe) {
      // These failures are logged rather than passed up, and fall through to the false return
      // below.
      LOGGER.error("Error running Authorization Plugin", pe);
    } catch (MalformedMetadataException mme) {
      LOGGER.error("Error checking applicability of Authorization Plugin", mme);
    } finally {
      Thread.currentThread().setContextClassLoader(rogerCCL);
    }
    return false;
  }

  protected boolean isAuthorizationTask(InfoFlowPolicyTask request) {
    if (request instanceof GoalTask) {
      return PluginGoal.AUTHORIZE.equals(((GoalTask) request).getGoal());
    } else if (request instanceof PluginTask) {
      String pluginName = ((PluginTask) request).getDescriptor().getPluginName();
      Plugin plugin = pluginsByName.get(pluginName);
      // An unknown plugin name yields null, which fails instanceof, so the answer is false. Task
      // types other than GoalTask and PluginTask are also false.
      return plugin instanceof AuthorizationPlugin;
    }
    return false;
  }
}
