package com.bbn.roger.orchestration.pipeline;

import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.ifp.GoalTask;
import com.bbn.roger.orchestration.ifp.IFPException;
import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.orchestration.ifp.PluginTask;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.reporting.MessageStatus;
import com.bbn.roger.reporting.ReportingManager;
import com.bbn.roger.services.AbstractService;
import com.bbn.roger.services.AbstractTaskProcessingService;
import com.bbn.roger.services.BaseService;
import com.bbn.roger.services.NoSuchServiceException;
import com.bbn.roger.services.ServiceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes a Pipeline for a Message. Orders tasks a service provides, policy
 * lines, etc. Processes those lines. Handles new message pipelines
 */

public class PipelineExecutor {

    /**
     * Shared instance; the public constructor still allows separate executors with their own maps.
     */
    private static final PipelineExecutor INSTANCE = new PipelineExecutor();
    private static final Logger LOGGER = LoggerFactory.getLogger(PipelineExecutor.class);

    /**
     * Stores the services registered with this pipeline executor for handling
     * different types of {@SrviceRequest}s.
     */
    private final Map<ServiceType, AbstractTaskProcessingService> serviceMap;

    /**
     * Maps PluginGoals to the Service which will handle those goals.
     */
    private final Map<PluginGoal, AbstractTaskProcessingService> goalsToServices;

    /**
     * Caches the plugin names found in existing services to make it faster if a task is encountered nested within another
     * existing service request.
     *
     */
    private final Map<String, AbstractTaskProcessingService> pluginNamesToServicesCache;

    /**
     * this is the base service which registers ifp failure tasks
     */
    private BaseService baseService;

    /**
     * Reporting Manager to update with some occurrences
     */
    private ReportingManager reportingManager;

    /**
     * @return instance of the pipeline executor
     */
    public static PipelineExecutor getInstance() {
        return INSTANCE;
    }

    public PipelineExecutor() {
        this.serviceMap = new ConcurrentHashMap<>();
        this.goalsToServices = new ConcurrentHashMap<>();
        this.pluginNamesToServicesCache = new ConcurrentHashMap<>();
        // Null until a BaseService is registered; failure tasks and OR requests go through it.
        this.baseService = null;
    }

    /**
     * Removes all registered services and cached mappings.
     */
    public void clear() {
        // Holds this executor's lock while emptying all maps together.
        synchronized (this) {
            this.serviceMap.clear();
            this.goalsToServices.clear();
            this.pluginNamesToServicesCache.clear();
            this.baseService = null;
        }
    }

    /**
     * Sets the reporting manager for gathering metrics
     * @param reportingManager
     */
    public void setReportingManager(ReportingManager reportingManager) {
		this.reportingManager = reportingManager;
	}

    /**
     * Set a service for the given {@ServiceType}. Once set, the service will be
     * used to handle {@ServiceRequest}s made by incoming Messages.
     *
     * @param serviceType The type of service to set, such as base (required
     *                    currently),
     *                    security, hashing, etc.
     * @param service     the instance of the service.
     * @throws RogerInstantiationException if the serviceType parameter does not
     *                                     match the service's
     *                                     class, if the serviceType is null, if a plugin name is already
     *                                     provided by another service, or if multiple services provide the same goal
     */
    public void setService(ServiceType serviceType, AbstractTaskProcessingService service) throws RogerInstantiationException {

        // Checked first because getServiceClass is called on the type below.
        if (serviceType == null) {
            throw new RogerInstantiationException("Service Type is null");
        }

        final Class<? extends AbstractService> serviceClass = serviceType.getServiceClass();
        // Also false for a null service, so null is rejected as an inconsistent class.
        if (serviceClass.isInstance(service)) {
            // Registered before the plugin-name and goal checks. If either check throws, the
            // service stays in serviceMap, and names cached before a duplicate stay cached.
            serviceMap.put(serviceType, service);
            if (service instanceof BaseService) {
                baseService = (BaseService) service;
            }
            // Cache the mapping between plugin names and services for getService
            updatePluginNamesToServicesCache(service);
            recomputeGoalsToServices();
        } else {
            throw new RogerInstantiationException("Service Type, " + serviceType + ", inconsistent with service class, " + serviceClass.getName());
        }
    }

    private void updatePluginNamesToServicesCache(AbstractTaskProcessingService service) throws RogerInstantiationException {
        final Map<String, Plugin> pluginsByName = service.getAllPluginsByName();
        if (pluginsByName == null) {
            throw new RogerInstantiationException("Service " + service + " has null 'pluginsByName'");
        }
        // Plugin names must be unique across all services. Registering the same service a second
        // time fails here because its names are already cached.
        for (String name : pluginsByName.keySet()) {
            if (pluginNamesToServicesCache.containsKey(name)) {
                throw new RogerInstantiationException("Duplicate plugins with name=" + name + ", service1: " +
                        service + ", service2: " + pluginNamesToServicesCache.get(name).toString());
            }
            pluginNamesToServicesCache.put(name, service);
        }
    }

    /**
     * Re-compute the map of goals to the services which provided them. For use
     * when a service is dynamically added.
     *
     * @throws RogerInstantiationException when there is a non-bijective
     *                                     relationship between goals and services
     */
    private void recomputeGoalsToServices() throws RogerInstantiationException {
        synchronized (goalsToServices) {
            RogerInstantiationException exception = null;

            // Rebuilt from scratch on each call. Lookups in getServiceFor do not take this lock
            // and may briefly see a partial map.
            goalsToServices.clear();
            for (AbstractTaskProcessingService service : serviceMap.values()) {
                Set<PluginGoal> goals = service.getGoals();
                for (PluginGoal goalKey : goals) {
                    if (goalsToServices.containsKey(goalKey)) {
                        // The loop keeps going, so the first service seen keeps a contested goal,
                        // its other goals are still mapped, and only the last conflict is thrown.
                        // Which service is seen first follows ConcurrentHashMap iteration order,
                        // which is not fixed.
                        exception = new RogerInstantiationException("multiple services registered for goal: " + goalKey);
                    } else {
                        goalsToServices.put(goalKey, service);
                    }
                }
            }

            if (exception != null)
                throw exception;
        }
    }

    public AbstractTaskProcessingService getService(ServiceType serviceType) {
        return serviceMap.get(serviceType);
    }

    /**
     * Looks for a service which can provide the given PluginGoal.
     *
     * @param goal the goal to search for
     * @return the service which provide the goal
     * @throws NoSuchServiceException if no service exists for the given goal
     */
    public AbstractTaskProcessingService getServiceFor(PluginGoal goal) throws NoSuchServiceException {
        final AbstractTaskProcessingService cached = goalsToServices.get(goal);
        if (cached != null) {
            return cached;
        } else {
            try {
                // A miss triggers a rebuild so goals a service gained after registration are
                // found. A goal conflict is only logged, and the lookup uses the map as rebuilt.
                recomputeGoalsToServices();
            } catch (RogerInstantiationException e) {
                LOGGER.error("Error while recomputing goals to services. This likely means a plugin added at runtime conflicts with a plugin in another service which may cause unexpected behavior! ", e);
            }
            final AbstractTaskProcessingService found = goalsToServices.get(goal);
            if (found != null) {
                return found;
            }
            throw new NoSuchServiceException("No service for goal=" + goal + ". Have services: " + serviceMap.values());
        }
    }

    /**
     * Processes an individual ServiceRequest for a given message. Different
     * requests are handled differently, as is shown below.
     *
     * @param request the new request which is being processed.
     * @param message the message the request is about.
     * @return true if the message should continue to be processed in the
     * pipeline, false otherwise
     * @throws PipelineException
     */
    public boolean process(ServiceRequest request, Message message) throws PipelineException {

        // A null message is dropped with false, while a null request is an error thrown to the
        // caller.
        if (message == null) {
            LOGGER.error("PipelineExecutor can't process null message.");
            return false;
        }

        if (request == null) {
            LOGGER.error("ServiceRequest was null");
            throw new PipelineException("PipelineExecutor can't execute null ServiceRequest");
        }

        final List<InfoFlowPolicyTask> tasks = request.getIfpTasks();
        final ServiceRequestOperator type = request.getOperation();

        try {

            switch (type) {
                case AND_ORDERED:
                    // the semantics of AND_ORDERED is identical to AND_UNORDERED,
                    // so fall through
                case AND_UNORDERED:
                    return processOrdered(tasks, message);

                case OR:
                    // Needs a registered BaseService.
                    if (baseService == null) {
                        throw new NoSuchServiceException("Missing base service!");
                    }
                    return baseService.processFirstApplicable(message, tasks);

                case PARALLEL:
                    throw new UnsupportedOperationException("Parallel Service Requests not supported currently");

                case TRANSACTION:
                    return processTransaction(tasks, message);

                // Recorded on the message, then falls through to return false.
                default:
                    if (baseService == null) {
                        throw new NoSuchServiceException("Missing base service!");
                    }
                    baseService.recordException(message, new Exception("Unrecognized ServiceRequestOperator"));
                    break;
            }
        } catch (NoSuchServiceException | IFPException e) {
            // Missing services and IFP errors are recorded on the message when a base service is
            // registered, and stop its processing; PipelineException propagates.
            LOGGER.error("No such service {}", e.getLocalizedMessage(), e);
            if (baseService != null) {
                baseService.recordException(message, e);
            }
        }
        return false;
    }

    /**
     * Processes tasks in 'transaction' mode. Goal tasks are resolved to plugin tasks, all plugin tasks must be
     * in-process plugins, and processing stops at the first plugin task that rejects the message.
     *
     * @param tasks   the tasks to process
     * @param message the message to process tasks on
     * @return whether processing should continue after the transaction
     * @throws NoSuchServiceException a plugin had no available service
     * @throws IFPException
     * @throws PipelineException
     */
    private boolean processTransaction(List<InfoFlowPolicyTask> tasks, Message message) throws NoSuchServiceException, IFPException, PipelineException {
        LOGGER.trace("Processing transaction with tasks {}", tasks);
        // Cleared before and after the run. A rejection returns early and skips the second clear,
        // so metadata from the partial run remains.
        message.clearTransactionMetadata();
        final List<PluginTask> pluginTasks = new ArrayList<>();
        for (InfoFlowPolicyTask task : tasks) {
            // All tasks are collected before any plugin runs, so a failure task anywhere in the
            // list ends the transaction with no plugin run.
            if (task instanceof IFPFailureTask) {
                return baseService.process(task, message);
            }
            else if(task instanceof GoalTask){
                final GoalTask goalTask = (GoalTask) task;
                final AbstractTaskProcessingService service = getServiceFor(goalTask.getGoal());
                final List<PluginTask> tasksToAdd = service.getTaskFromGoal(goalTask, message);
                for(PluginTask t : tasksToAdd) {
                    // Expanded tasks remember the service that produced them.
                    t.setService(service);
                }
                pluginTasks.addAll(tasksToAdd);
            }
            else {
                // Any other task type is assumed to be a PluginTask.
                final PluginTask pluginTask = (PluginTask) task;
                pluginTasks.add(pluginTask);
            }
        }

        // Runs before any plugin executes, so one non-in-process plugin aborts the whole
        // transaction with nothing run.
        checkSameProcess(pluginTasks);

        // An empty task list leaves this false, whereas processOrdered returns true for an empty
        // list.
        boolean keep = false;
        for(PluginTask pluginT : pluginTasks) {
            keep = processPluginTask(pluginT, message);
            if(!keep) {
                return false;
            }
        }
        message.clearTransactionMetadata();
        return keep;
    }

    /**
     * At the moment, we're not set up yet to handle transactions between different processes
     *
     * @param pluginTasks
     * @throws IFPException
     */
    private void checkSameProcess(List<PluginTask> pluginTasks) throws IFPException {
        for (PluginTask pluginT : pluginTasks) {
            final PluginDescriptor pluginDescriptor = pluginT.getDescriptor();
            if (!PluginConfiguration.DeploymentModel.IN_PROCESS.equals(pluginDescriptor.getDeploymentModel())) {
                throw new IFPException("currently transactions are only supported for in-process plugins");
            }
        }
    }

    /**
     * Process through the tasks in order of the list until one of them rejects the message, or return failure task.
     *
     * @param tasks the list of tasks to process in order.
     * @param msg   the message to process.
     * @return true if the message should continue to be processed in the
     * pipeline, false otherwise
     * @throws NoSuchServiceException if a service does not exist for a given task.
     */
    private boolean processOrdered(List<InfoFlowPolicyTask> tasks, Message msg) throws NoSuchServiceException, PipelineException {
        for (InfoFlowPolicyTask task : tasks) {
            final boolean continueProcessing;
            if (task instanceof IFPFailureTask) {
                if (baseService == null) {
                    LOGGER.error("IFP Failure task: {}", msg.toStringVerbose());
                    throw new NoSuchServiceException("Missing base service!");
                } else {
                    continueProcessing = baseService.process(task, msg);
                    // Counted as a failure only after the base service has processed the failure
                    // task, and only if a reporting manager is set.
                    if(reportingManager != null) {
                    	this.reportingManager.trackMessage(msg, MessageStatus.FAILURE);
                    }
                }
            } else if (task instanceof GoalTask) {
                final GoalTask goalTask = (GoalTask) task;
                LOGGER.trace("*** Processing goal task: " + goalTask.getGoal());
                final AbstractTaskProcessingService service = getServiceFor(goalTask.getGoal());
                // Goal tasks go to the service mapped to the goal, not to one found by plugin
                // name.
                continueProcessing = service.process(goalTask, msg);
                LOGGER.trace("using service: {}", service);

            } else if (task instanceof PluginTask) {
                continueProcessing = processPluginTask((PluginTask) task, msg);

            } else {
                throw new NoSuchServiceException("Unrecognized Task Type: " + task);
            }

            if (!continueProcessing) {
                return false;
            }
        }
        // Reached only when every task continued, including when the list is empty.
        return true;
    }

    private boolean processPluginTask(PluginTask task, Message msg) throws NoSuchServiceException, PipelineException {
        final String pluginName = task.getDescriptor().getPluginName();
        if (pluginName == null) {
            throw new NoSuchServiceException("No service for task with null plugin name");
        }
        // Try to find and process in the cache
        AbstractTaskProcessingService service = pluginNamesToServicesCache.get(pluginName);
        // On a cache miss the services are scanned in map order and the first one offering the
        // plugin is cached, so plugins added after registration are still found.
        if (service == null) {
            boolean foundService = false;
            for (AbstractTaskProcessingService serviceToCheck : serviceMap.values()) {
                if (serviceToCheck.getAllPluginsByName().containsKey(pluginName)) {
                    foundService = true;
                    pluginNamesToServicesCache.put(pluginName, serviceToCheck);
                    service = serviceToCheck;
                    break;
                }
            }
            // if no service was found which can handle the plugin, fail
            if (!foundService) {
                throw new NoSuchServiceException("No service found to handle IFP task " + task + ".\nPlugin names to services: " + pluginNamesToServicesCache);
            }
        }
        // The service stored on the task by setService is not consulted here.
        return service.process(task, msg);
    }
}
