package com.bbn.roger.services.security;

import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.orchestration.ifp.GoalTask;
import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.orchestration.ifp.PluginTask;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.security.ValidationPlugin;
import com.bbn.roger.reporting.MessageStatus;
import com.bbn.roger.reporting.ReportingManager;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that handles the subject validation for the SecurityService
 */
public class SubjectValidationHandler {
    /**
     * Entries from this class appear under the SecurityService logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityService.class);
    /**
     * These are the same instances SecurityService holds, not copies.
     */
    private final Map<PluginType, List<PluginDescriptor>> pluginOrderByType;
    private final Map<String, Plugin> pluginsByName;
    private final ReportingManager reportingManager;

    /**
     * Instantiate the validation handler
     *
     * @param pluginOrderByType a map of plugin orders by PluginType
     * @param pluginsByName     map between plugin names and plugin instances
     */
    public SubjectValidationHandler(Map<PluginType, List<PluginDescriptor>> pluginOrderByType,
                                    Map<String, Plugin> pluginsByName,
                                    ReportingManager reportingManager) {
        this.pluginOrderByType = pluginOrderByType;
        this.pluginsByName = pluginsByName;
        this.reportingManager = reportingManager;
    }

    /**
     * Return true iff. message meets black list criteria (which means it should NOT be sent along)
     *
     * @param message the message to validate
     * @return boolean regarding black list acceptability
     */
    @SuppressWarnings("unchecked")
    public boolean isBlacklisted(Message message) {
        // Each plugin runs under its own class loader, and the caller's loader is put back before
        // each return shown.
        final ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        // Plugins run in configured order; the first one that rejects the message ends the check.
        for (PluginDescriptor blacklistDescriptor : this.pluginOrderByType.get(PluginType.BlackList)) {
            ValidationPlugin blacklistPlugin =
                    (ValidationPlugin) this.pluginsByName.get(blacklistDescriptor.getPluginName());

            Thread.currentThread().setContextClassLoader(blacklistPlugin.getClass().getClassLoader());
            try {
                if (blacklistPlugin.isApplicableTo(message)) {
                    //record PluginExecutionAudit entries for the blacklist.
                    long startTime = System.currentTimeMillis();

                    // The record is added before validate runs with its end equal to its start. On
                    // a rejection the end time is never updated.
                    PluginExecutionAuditRecord auditRecord = new PluginExecutionAuditRecord(
                                blacklistDescriptor.getPluginName(), startTime, startTime);
                        message.recordProvenanceEvent(auditRecord);

                    // Passing validate means the message cleared this blacklist plugin; false
                    // means it is blacklisted.
                    if (blacklistPlugin.validate(message)) {
                        auditRecord.setProcessEndTime(System.currentTimeMillis());
                        // reportingManager is null when reporting was not requested.
                        if (reportingManager != null) {
                            reportingManager.trackMessage(message, MessageStatus.UPDATE);
                        }
                    } else {
                        return true;
                    }
                }
            } catch (MalformedMetadataException mme) {
                // Malformed metadata counts as blacklisted.
                LOGGER.error("Metadata or Subject was malformed during black list check. ", mme);
                return true;
            } finally {
                Thread.currentThread().setContextClassLoader(rogerCCL);
            }
        }

        return false;
    }

    /**
     * Return true iff. message meets white list criteria (which means it should continue on the agent)
     *
     * @param message the Message to validate
     * @return boolean regarding white list acceptability
     */
    @SuppressWarnings("unchecked")
    public boolean isWhiteListed(Message message) {
        final ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        // The first applicable plugin that validates ends the search. If no plugin applies or none
        // passes, the result is false.
        for (PluginDescriptor whiteListDescriptor : this.pluginOrderByType.get(PluginType.WhiteList)) {
            ValidationPlugin whiteListPlugin =
                    (ValidationPlugin) this.pluginsByName.get(whiteListDescriptor.getPluginName());
            Thread.currentThread().setContextClassLoader(whiteListPlugin.getClass().getClassLoader());
            try {
                if (whiteListPlugin.isApplicableTo(message)) {
                    //record PluginExecutionAudit entries for the whitelist.
                    long startTime = System.currentTimeMillis();

                    PluginExecutionAuditRecord auditRecord = new PluginExecutionAuditRecord(
                                whiteListDescriptor.getPluginName(), startTime, startTime);
                        message.recordProvenanceEvent(auditRecord);

                    if (whiteListPlugin.validate(message)) {
                        auditRecord.setProcessEndTime(System.currentTimeMillis());
                        return true;
                    } else {
                        auditRecord.setProcessEndTime(System.currentTimeMillis());
                    }
                }
            } catch (MalformedMetadataException mme) {
                // Unlike the blacklist, malformed metadata only skips this plugin, and the
                // remaining plugins still run.
                LOGGER.error("Metadata or Subject was malformed during white list check. ", mme);
            } finally {
                Thread.currentThread().setContextClassLoader(rogerCCL);
            }
        }
        return false;
    }

    /**
     * @param request The IFPTask to check
     * @return whether it is a subject validation task
     */
    public boolean isSubjectValidationTask(InfoFlowPolicyTask request) {
        // A GoalTask is judged by its goal; a PluginTask by whether its named plugin is a
        // ValidationPlugin. An unknown name gives false.
        if (request instanceof GoalTask) {
            return PluginGoal.SUBJECT_VALIDATION.equals(((GoalTask) request).getGoal());
        } else if (request instanceof PluginTask) {
            String pluginName = ((PluginTask) request).getDescriptor().getPluginName();
            Plugin plugin = this.pluginsByName.get(pluginName);
            return plugin instanceof ValidationPlugin;
        } else {
            LOGGER.error("Unexpected IFPTask {}", request);
            return false;
        }
    }

}
