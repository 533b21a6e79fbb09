package com.bbn.roger.services.security;

import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.ifp.GoalTask;
import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.orchestration.ifp.PluginTask;
import com.bbn.roger.plugin.MessageProcessingPlugin;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.security.ValidationPlugin;
import com.bbn.roger.services.AbstractTaskProcessingService;
import com.bbn.roger.services.ServiceContext;
import com.bbn.roger.services.ServiceType;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Security Service that validates Message subject information and authorizes the Message's destinations. Works through
 * PluginTasks and GoalTasks. Validation is handled through SubjectValidationHandler meanwhile authorization is
 * processed through AuthorizationHandler.
 */
@SuppressWarnings("rawtypes")
public class SecurityService extends AbstractTaskProcessingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityService.class);
    private PluginContext pluginContext;
    /**
     * Authorization descriptors are kept in configuration order, and AUTHORIZE goal tasks are
     * built in that same order.
     */
    private final List<PluginDescriptor> authorizationPlugins = new ArrayList<>();
    /**
     * Validation descriptors are grouped by the type each plugin reports, in phaseConfigs order
     * within a type. This map instance is handed to SubjectValidationHandler as is, so both see
     * the same lists.
     */
    private final Map<PluginType, List<PluginDescriptor>> validationPluginOrderByType = new
            HashMap<>();
    private SubjectValidationHandler subjectValidationHandler;
    private AuthorizationHandler authorizationHandler;
    /**
     * Static and shared by every instance; getGoals hands out this same set.
     */
    private static final Set<PluginGoal> GOAL_SET = new HashSet<>();
    /**The class that must be extended by the plugin for there to be validation support*/
    protected static final Class<? extends Plugin> VALIDATION_CLASS = ValidationPlugin.class;

    /**
     * A constant which is the metadata key whose value is an array of AddressableEntity instances removed from the
     * message's destinations because the plugin failed.
     */
    public static final String UNAUTHORIZED_DESTINATIONS = "unauthorizedDestinations";

    /**
     * A constant which is used in the event to keep track of the time that event occurred
     */
    public static final String FAILURE_TIME = "securityFailureTime";

    static {
        GOAL_SET.add(PluginGoal.SUBJECT_VALIDATION);
        GOAL_SET.add(PluginGoal.AUTHORIZE);
    }

    /**
     * Configure and load all the plugins that affect this AbstractTaskProcessingService.
     *
     * @param config         the ServiceConfiguration
     * @param phaseConfigs   the private, processed PluginDescriptors for this phase of system configuration
     * @param serviceContext allows the AbstractTaskProcessingService to interact with a context running on a specific
     *                       node
     * @param pluginContext  allows a PluginContext to be passed to the plugins
     *
     */
    @SuppressWarnings("unchecked")
    @Override
    public void configure(ServiceConfiguration config, List<PluginDescriptor> phaseConfigs,
                          ServiceContext serviceContext, PluginContext pluginContext)
            throws InsufficientConfigurationException, RogerInstantiationException,
            InstantiationException, IllegalAccessException, IOException {
        populatePluginConfigMap(config);
        // Both lists exist even when no plugin of that type is configured, as the handlers read both.
        validationPluginOrderByType.put(PluginType.BlackList, new ArrayList<>());
        validationPluginOrderByType.put(PluginType.WhiteList, new ArrayList<>());

        for (PluginDescriptor mpd : phaseConfigs) {
            // Every descriptor is set up and registered by name before it is sorted. A later
            // descriptor with the same name replaces the instance in pluginsByName, but both
            // descriptors stay in the lists.
            MessageProcessingPlugin plugin = (MessageProcessingPlugin) setupPlugin(mpd, pluginContext);
            pluginsByName.put(mpd.getPluginName(), plugin);
            Class<? extends Plugin> pluginInterface = mpd.getImplementingInterface();
            // Sorting uses exact equality with the declared interface, not a subtype check.
            if (AuthorizationHandler.AUTHORIZOR_CLASS.equals(pluginInterface)) {
                authorizationPlugins.add(mpd);
            } else if (VALIDATION_CLASS.equals(pluginInterface)) {
                // Keep the caller's context class loader so it can be put back once getType has
                // run under the plugin's own loader.
                final ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
                //this ensures that the classloader is set properly and that we're getting the behavior that is specific
                //to a singular plugin implementation.
                Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
                final PluginType pluginType = ((ValidationPlugin) plugin).getType();
                Thread.currentThread().setContextClassLoader(rogerCCL);
                // The first plugin of a type creates its list; later ones append, so phaseConfigs
                // order is kept.
                if (this.validationPluginOrderByType.containsKey(pluginType)) {
                    this.validationPluginOrderByType.get(pluginType).add(mpd);
                } else {
                    this.validationPluginOrderByType.put(pluginType, new ArrayList<>());
                    this.validationPluginOrderByType.get(pluginType).add(mpd);
                }
            } else {
                // Any other interface stops configuration, even though plugins set up earlier are
                // already in pluginsByName.
                throw new RogerInstantiationException("Security Service tried to load plugin, " +
                        mpd + ", but is not an authorization plugin or validation plugin");
            }
        }
        // The handlers are built only after every descriptor is sorted, and they get the same map
        // and list instances.
        this.subjectValidationHandler = new SubjectValidationHandler(this.validationPluginOrderByType,
                this.pluginsByName, pluginContext.getReportingManager());
        this.authorizationHandler = new AuthorizationHandler(this.authorizationPlugins, this.pluginsByName,
                pluginContext.getReportingManager());
        // logSecurityEvent needs this for the event manager, so configure must run before any
        // process call.
        this.pluginContext = pluginContext;
    }

    /**
     * Process a task against a message: subject validation tasks authenticate the message, authorization tasks
     * authorize it. Any other task is rejected.
     *
     * @param task    the InfoFlowPolicyTask to run
     * @param message Message containing data and metadata
     * @return true iff. the task succeeded for the message
     */
    @Override
    public boolean process(InfoFlowPolicyTask task, Message message) {
        // Validation is checked first, so a task that matches both kinds is treated as subject
        // validation.
        if (this.subjectValidationHandler.isSubjectValidationTask(task)) {
            return authenticate(message);
        } else if (this.authorizationHandler.isAuthorizationTask(task)) {
            return authorize(message, task);
        } else {
            // An unrecognised task fails without setting metadata or publishing a security event.
            return false;
        }
    }

    /**
     * Return the plugins to invoke when instantiating the goal task on a node
     *
     * @param task    the GoalTask in question
     * @param message the Message to verify applicability against
     * @return the list of plugin descriptors for the plugins that can be used to implement the goal
     */
    @Override
    public List<PluginTask> getTaskFromGoal(GoalTask task, Message message) {
        // Goals other than the two shown give an empty list.
        List<PluginTask> taskList = new ArrayList<>();

        // Blacklist plugins are listed before whitelist ones, the same order authenticate uses.
        if (PluginGoal.SUBJECT_VALIDATION.equals(task.getGoal())) {
            for (PluginDescriptor descriptor : validationPluginOrderByType.get(PluginType.BlackList)) {
                addDescriptorToTaskList(descriptor, taskList, message);
            }

            for (PluginDescriptor descriptor : validationPluginOrderByType.get(PluginType.WhiteList)) {
                addDescriptorToTaskList(descriptor, taskList, message);
            }
        } else if (PluginGoal.AUTHORIZE.equals(task.getGoal())) {
            for (PluginDescriptor descriptor : authorizationPlugins) {
                addDescriptorToTaskList(descriptor, taskList, message);
            }
        }

        return taskList;
    }

    /**
     * A plugin whose applicability check throws is logged and left out, so one bad plugin does not
     * fail the whole goal.
     */
    private void addDescriptorToTaskList(PluginDescriptor descriptor, List<PluginTask> taskList, Message message) {
        MessageProcessingPlugin plugin = (MessageProcessingPlugin) pluginsByName.get(descriptor.getPluginName());
        try {
            if (plugin.isApplicableTo(message)) {
                taskList.add(new PluginTask(descriptor));
            }
        } catch (MalformedMetadataException exception) {
            LOGGER.error("Error: {}", exception);
        }
    }

    /**
     * Return true iff. the the subject of the message is black listed
     *
     * @param message the message in question
     * @return true iff. the subject of the message is black listed
     */
    protected boolean isBlackListed(Message message) {
        return this.subjectValidationHandler.isBlacklisted(message);
    }

    /**
     * Return true iff. the subject of the message is white listed
     *
     * @param message the message in question
     * @return true iff. the subject of the message is white listed
     */
    protected boolean isWhiteListed(Message message) {
        return this.subjectValidationHandler.isWhiteListed(message);
    }

    /**
     * Run a single authorization against the message and a destination and return true iff. the message's destination
     * is authorized.
     *
     * @param request     the PluginTask running the authorization
     * @param message     the Message to evaluate
     * @param destination the AddressableEntity that the message is being sent to
     * @return true iff. the subject of the message is authorized
     */
    protected boolean runSingleAuthorizationPlugin(PluginTask request, Message message,
                                                   AddressableEntity<?> destination) {
        return this.authorizationHandler.runSingleAuthorizationPlugin(request.getDescriptor(), message,
                destination);
    }

    /**
     * Run all authorization against the message and a destination and return true iff. the message's destination is
     * authorized.
     *
     * @param message     the Message to evaluate
     * @param destination the AddressableEntity that the message is being sent to
     * @return true iff. the subject of the message is authorized
     */
    protected boolean runAllAuthorizationPlugins(Message message, AddressableEntity<?> destination) {
        return this.authorizationHandler.runAllAuthorizationPlugins(message, destination);
    }

    /**
     * Authenticate the Message's subject. This includes black and white listing.
     *
     * @param message the message to authenticate
     * @return true iff. the subject is authenticated
     */
    protected boolean authenticate(Message message) {
        // Starts false, so a blacklisted subject is never checked against the whitelist.
        boolean isValid = false;
        if (!isBlackListed(message)) {
            isValid = isWhiteListed(message);
        }
        // isValid is written on every call, pass or fail.
        message.setMetadataValue("isValid", isValid);
        if (!isValid) {
            logSecurityEvent(message);
        }
        return isValid;
    }

    /**
     * Authorize a message by applying its destinations to the authorization plugins. Throws out destinations that fail.
     *
     * @param message the message to evaluated
     * @return true iff. any of the message destinations have been authorized
     */
    protected boolean authorize(Message message, InfoFlowPolicyTask request) {
        boolean isAuthorized = false;
        // With no destinations, the plugins run once with a null destination.
        if (message.getDestinations().isEmpty()) {
            isAuthorized = authorizeMessageWithNoDestinations(message, request);
        } else {
            isAuthorized = authorizeMessageWithDestinations(message, request);
        }
        // isAuthorized is written on every call, pass or fail.
        message.setMetadataValue("isAuthorized", isAuthorized);
        if (!isAuthorized) {
            logSecurityEvent(message);
        }
        return isAuthorized;
    }

    /**
     * @param message the Message object to authorize
     * @param request the IFPTask being scheduled
     * @return true iff. at least one destination remains authorized
     */
    protected boolean authorizeMessageWithDestinations(Message message, InfoFlowPolicyTask request) {
        List<AddressableEntity<?>> unauthorizedDestinations = new ArrayList<>();

        // An explicit iterator lets failing destinations be removed from the message's own
        // destination collection during the loop.
        for (Iterator<AddressableEntity<?>> itr = message.getDestinations().iterator(); itr.hasNext(); ) {
            AddressableEntity<?> destination = itr.next();

            // A PluginTask runs only its own plugin. A GoalTask runs all authorization plugins,
            // but only for the AUTHORIZE goal. Any other task fails every destination.
            if ((request instanceof PluginTask &&
                    runSingleAuthorizationPlugin((PluginTask) request, message, destination)) ||
                    (request instanceof GoalTask
                            && PluginGoal.AUTHORIZE.equals(((GoalTask) request).getGoal()) &&
                            runAllAuthorizationPlugins(message, destination))) {
                continue;
            }
            unauthorizedDestinations.add(destination);
            itr.remove();
        }
        // Always written, as an empty array when every destination passes, and it replaces any
        // earlier value.
        message.setMetadataValue(UNAUTHORIZED_DESTINATIONS, unauthorizedDestinations.toArray(new AddressableEntity[0]));
        // With three destinations of which one fails, two remain and the result is true. If all
        // three fail, none remain and the result is false.
        return !message.getDestinations().isEmpty();
    }


    /**
     * @param message the message without destinations
     * @param request the IFPTask being scheduled
     * @return true iff. the message is authorized
     */
    protected boolean authorizeMessageWithNoDestinations(Message message, InfoFlowPolicyTask request) {
        if (request instanceof PluginTask && runSingleAuthorizationPlugin((PluginTask) request, message,
                null)) {
            return true;
        } else if (request instanceof GoalTask
                && PluginGoal.AUTHORIZE.equals(((GoalTask) request).getGoal()) && runAllAuthorizationPlugins(message, null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Indicate the type of this service
     *
     * @return the ServiceType associated with this class
     */
    @Override
    public ServiceType getServiceType() {
        return ServiceType.SecurityService;
    }

    @Override
    public Set<PluginGoal> getGoals() {
        return GOAL_SET;
    }

    /**
     * Log the security failure and tag the failing method.
     * @param message the Message that has failed authorization or authentication
     */
    protected void logSecurityEvent(Message message) {
        // The failure time is stamped on the message before publishing, so the published message
        // carries it.
        message.setMetadataValue(FAILURE_TIME, ZonedDateTime.now());
        pluginContext.getDefaultEventManager().publishEvent(
                message,
                new String[]{"com", "bbn", "roger", "security"});
    }
}
