package com.bbn.roger.services;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.orchestration.ifp.GoalTask;
import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.orchestration.ifp.PluginTask;
import com.bbn.roger.orchestration.pipeline.PipelineException;
import com.bbn.roger.plugin.InProcessJavaPluginClassDescriptor;
import com.bbn.roger.plugin.InProcessJavaPluginLoader;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.api.MessageCallback;
import com.bbn.roger.plugin.io.api.MessageCreator;
import com.bbn.roger.plugin.io.api.ProgrammaticInputPlugin;
import com.bbn.roger.plugin.io.api.ProgrammaticOutputPlugin;
import com.bbn.roger.reporting.MessageStatus;
import com.bbn.roger.reporting.ReportingManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service is used for plug-ins that are meant to be called directly from client code, instead
 * of being called automatically by the Roger framework. This service sets itself up to call either
 * an {@link ProgrammaticInputPlugin}, which is then fed messages from the client code, or an
 * {@link ProgrammaticOutputPlugin}, which has {@link ProgrammaticOutputPlugin#releaseMessage(Message)} called on
 * it when the IFP calls for this {@link ProgrammaticOutputPlugin} to run.
 *
 */
public class ProgrammaticService extends AbstractTaskProcessingService {
  private static final Logger LOGGER = LoggerFactory.getLogger(ProgrammaticService.class);

  private ReportingManager reportingManager;
  private Orchestrator orchestrator;

  /**
   * Marker written into the descriptors this class builds for plug-ins registered at run time.
   */
  private static final String SYSTEM_BUILT = "system-built";

  @Override
  public void configure(ServiceConfiguration serviceConfiguration,
      List<PluginDescriptor> pluginDescriptors, ServiceContext serviceContext, PluginContext pluginContext)
      throws InsufficientConfigurationException, RogerInstantiationException, InstantiationException,
      IllegalAccessException, IOException {
    LOGGER.debug("configure called");

    if(serviceConfiguration == null) {
      throw new InsufficientConfigurationException("Null service configuration");
    }

    // addMessage uses this orchestrator to hand new messages to the pipeline.
    this.orchestrator = serviceContext.getOrchestrator();

    LOGGER.debug("Set orchestrator");

    populatePluginConfigMap(serviceConfiguration);
    for(PluginDescriptor pluginDescriptor : pluginDescriptors) {
      Plugin plugin = setupPlugin(pluginDescriptor, pluginContext);
      pluginsByName.put(pluginDescriptor.getPluginName(), plugin);
    }

    if(pluginsByName.isEmpty()) {
      LOGGER.error("No plug-ins were configured for this service. Was this intentional?");
    }
    // Assigned last, which is why process checks it for null before use.
    reportingManager = pluginContext.getReportingManager();
  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.ProgrammaticService;
  }

  /**
   * Inserts a new message in the Roger framework using the given {@link ProgrammaticInputPlugin}.
   *
   * @param pluginName A plug-in configured in Roger or added by calls to this object as an input plug-in
   * @param message The message to insert into the Roger framework
   * @param <T> The payload type for the message. Depends on the plug-in chosen.
   */
  public <T> void addMessage(String pluginName, T message) {
    addMessage(pluginName, message, null);
  }

  /**
   * Inserts a new message with initial metadata in the Roger framework using the given {@link ProgrammaticInputPlugin}.
   *
   * @param pluginName A plug-in configured in Roger or added by calls to this object as an input plug-in
   * @param message The message to insert into the Roger framework
   * @param initialMetadata Preexisting metadata elements to add to the message. Can be {@code null}.
   * @param <T> The payload type for the message. Depends on the plug-in chosen.
   */
  public <T> void addMessage(String pluginName, T message, Map<String, Object> initialMetadata) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Processing message with plugin {}", pluginName);
    }
    // If the name belongs to an output plug-in, this cast throws ClassCastException. A mismatched
    // T only surfaces inside the plug-in's insertMessage.
    ProgrammaticInputPlugin<T> inputPlugin = (ProgrammaticInputPlugin<T>) pluginsByName.get(pluginName);
    // An unknown name is logged and the message dropped. The caller gets no exception.
    if(inputPlugin == null) {
      LOGGER.error("Plugin {} not found", pluginName);
      return;
    }
    long startTime = System.currentTimeMillis();
    final Message rogerMsg = inputPlugin.insertMessage(message);
    // A null result means there is nothing to insert. Trace logging includes the input; debug
    // logging shows only the plug-in name.
    if(rogerMsg == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Plugin {} generated null message from {}", pluginName, message);
      } else if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Plugin {} generated null message", pluginName);
      }
      return;
    }

    // Applied after the plug-in has built the message. null means no extra metadata.
    if (initialMetadata != null) {
      for (final Map.Entry<String, Object> entry : initialMetadata.entrySet()) {
        rogerMsg.setMetadataValue(entry.getKey(), entry.getValue());
      }
    }

    // The audit record spans only insertMessage and is attached before the orchestrator sees the
    // message.
    rogerMsg.recordProvenanceEvent(new PluginExecutionAuditRecord(pluginName, startTime, System.currentTimeMillis()));
    orchestrator.messageReceived(rogerMsg);
  }

  /**
   * Adds already configured input plug-ins to this service.
   * @param plugins The plug-ins to add to this service's plug-in map
   */
  public void addConfiguredInputPlugins(Map<String, ProgrammaticInputPlugin<?>> plugins) {
    // The write lock keeps registration from running alongside process and toString, which hold
    // the read lock.
    final Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      pluginsByName.putAll(plugins);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Registers each plug-in by name and under each of its goals, so GoalTasks reach it. Registering
   * a name twice replaces the map entry and its descriptor in the goal lists.
   */
  public void addConfiguredOutputPlugins(Map<String, ProgrammaticOutputPlugin> plugins) throws InstantiationException {
    final Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      pluginsByName.putAll(plugins);
      for (final Map.Entry<String, ProgrammaticOutputPlugin> entry : plugins.entrySet()) {
        final String name = entry.getKey();
        final ProgrammaticOutputPlugin plugin = entry.getValue();
        // If this throws, the plug-ins already put in pluginsByName stay there, but later entries
        // get no goal registration.
        final InProcessJavaPluginClassDescriptor pcd = new InProcessJavaPluginClassDescriptor(plugin.getClass(),
            "programmaticly added output plugin", "auto-generated", SYSTEM_BUILT, "1.0", null, SYSTEM_BUILT, null);
        final PluginDescriptor descriptor = new PluginDescriptor(pcd, name);
        InProcessJavaPluginLoader.getInstance().addPluginDescriptor(descriptor);

        for (final PluginGoal goal : plugin.getGoals()) {
          List<PluginDescriptor> pluginsWithGoal = pluginsByGoal.get(goal);
          if (pluginsWithGoal == null) {
            pluginsWithGoal = new LinkedList<>();
            pluginsByGoal.put(goal, pluginsWithGoal);
          }
          pluginsWithGoal.removeIf(d -> name.equals(d.getPluginName()));
          pluginsWithGoal.add(descriptor);
        }
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Add an output plug-in that the Roger pipeline will trigger when a task given to
   * this service requires {@link PluginGoal#API_CALL}
   *
   * @param name The name of the configured plug-in
   * @param callback The callback to call when a message is involved
   */
  public void addOutputPlugin(String name, MessageCallback callback) {
    // Applies to every message, has API_CALL as its only goal, and forwards releaseMessage to the
    // callback.
    final ProgrammaticOutputPlugin outputPlugin = new ProgrammaticOutputPlugin() {
      @Override
      public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        return true;
      }

      public Set<AttributeDescription> getRequiredMessageAttributes() {
        return new TreeSet<>();
      }

      public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return new TreeSet<>();
      }

      @Override
      public PluginGoal[] getGoals() {
        return new PluginGoal[] {PluginGoal.API_CALL};
      }

      public void configure(Map<String, Object> configurationOptions, PluginContext context)
          throws InsufficientConfigurationException {
        // no op
      }

      public void initialize() throws RogerInstantiationException {
        // no op
      }

      public Set<AttributeDescription> getConfigurationAttributes() {
        return new TreeSet<>();
      }

      @Override
      public void releaseMessage(Message message) {
        callback.messageReceived(message);
      }

      public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        final Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        map.put(Payload.class, null);
        return map;
      }
    };

    final Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      // The plug-in is put by name before its descriptor is built. If building fails, the name
      // stays reachable by PluginTask but is not listed under API_CALL.
      pluginsByName.put(name, outputPlugin);
      List<PluginDescriptor> pluginsWithGoal = pluginsByGoal.get(PluginGoal.API_CALL);
      if (pluginsWithGoal == null) {
        pluginsWithGoal = new LinkedList<>();
        pluginsByGoal.put(PluginGoal.API_CALL, pluginsWithGoal);
      }

      try {
        final InProcessJavaPluginClassDescriptor pcd = new InProcessJavaPluginClassDescriptor(outputPlugin.getClass(),
            "auto-generated programmatic output plugin", "auto-generated", SYSTEM_BUILT, "1.0", null, SYSTEM_BUILT, null);
        final PluginDescriptor descriptor = new PluginDescriptor(pcd, name);
        InProcessJavaPluginLoader.getInstance().addPluginDescriptor(descriptor);
        pluginsWithGoal.removeIf(d -> name.equals(d.getPluginName()));
        pluginsWithGoal.add(descriptor);
      } catch (InstantiationException e) {
        LOGGER.error("Unable to build descriptor for auto-generated plug-in "+name, e);
      }
    } finally {
      lock.unlock();
    }

  }

  /**
   * Add an input plug-in. Note that messages should be added to the Roger pipeline using
   * {@link ProgrammaticService#addMessage(String, Object)}
   *
   * @param name The name of the input plug-in
   * @param creator A {@link MessageCreator} that converts the user's input into a Roger framework {@link Message}
   * @param <T> The type of message the plug-in will accept
   */
  public <T> void addInputPlugin(String name, MessageCreator<T> creator) {
    // Not added to any goal list, so it is reachable only through addMessage.
    final ProgrammaticInputPlugin<T> inputPlugin = new ProgrammaticInputPlugin<T>() {

      public void initialize() throws RogerInstantiationException {
        // no op
      }

      public Set<AttributeDescription> getConfigurationAttributes() {
        return new TreeSet<>();
      }

      public void configure(Map<String, Object> configurationOptions, PluginContext context)
          throws InsufficientConfigurationException {
        // no op
      }

      @Override
      public Message insertMessage(T message) {
        return creator.createMessage(message);
      }

    };
    final Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      pluginsByName.put(name, inputPlugin);
    } finally {
      lock.unlock();
    }
  }
  
  @Override
  public boolean process(InfoFlowPolicyTask task, Message message) throws PipelineException {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Processing task, {}, with message: {}", task, message);
    }

    // The read lock is held for the whole dispatch, including callbacks, so registration blocks
    // until every releaseMessage returns.
    final Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();

      if(task instanceof PluginTask) {
        String pluginName = ((PluginTask)task).getDescriptor().getPluginName();
        // A name registered as an input plug-in throws ClassCastException here.
        ProgrammaticOutputPlugin plugin = (ProgrammaticOutputPlugin) pluginsByName.get(pluginName);
        if(plugin == null) {
          throw new PipelineException("No plug-in found for task " + task + ". Have plugins: "+pluginsByName);
        }
        try {
          if(plugin.isApplicableTo(message)) {
            final long startTime = System.currentTimeMillis();
            plugin.releaseMessage(message);
            message.recordProvenanceEvent(new PluginExecutionAuditRecord(pluginName, startTime,
                System.currentTimeMillis()));
          }
        } catch (MalformedMetadataException e) {
          // Malformed metadata is logged and swallowed, and process still returns true.
          LOGGER.error("Malformed metadata on message", e);
        }
      } else if(task instanceof GoalTask) {
        final PluginGoal goal = ((GoalTask) task).getGoal();
        final List<PluginDescriptor> descs = pluginsByGoal.get(goal);

        if(descs == null) {
          throw new PipelineException("No plugins for goal: "+goal);
        }
        // Every applicable plug-in for the goal receives the message, in list order.
        descs.stream().forEach(desc -> {
          final ProgrammaticOutputPlugin plugin =
              (ProgrammaticOutputPlugin) pluginsByName.get(desc.getPluginName());
          try {
            if(plugin.isApplicableTo(message)) {
              final long startTime = System.currentTimeMillis();
              // The record is attached before release with its end time equal to its start time.
              // If releaseMessage throws, the end time is never updated.
              final PluginExecutionAuditRecord auditRecord = new PluginExecutionAuditRecord(desc.getPluginName(), startTime, startTime);
              message.recordProvenanceEvent(auditRecord);
              plugin.releaseMessage(message);
              auditRecord.setProcessEndTime(System.currentTimeMillis());
              // reportingManager stays null until configure finishes.
              if (reportingManager != null) {
                reportingManager.trackMessage(message, MessageStatus.UPDATE);
              }
            }
          } catch (MalformedMetadataException e) {
            LOGGER.error("Malformed metadata on message", e);
          }
        });
      } else {
        LOGGER.error("Unrecognized IFP task: {}", task);
        return false;
      }
    } finally {
      lock.unlock();
    }
    // Returns true for both task kinds, even when no plug-in applied.
    return true;
  }

  @Override
  public String toString() {
    final Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();
      // Holding the read lock keeps the plug-in maps from changing while they are turned into a
      // string.
      return "ProgrammaticService [reportingManager=" + reportingManager + ", orchestrator=" +
          orchestrator + ", pluginsByName=" + pluginsByName + ", getGoals()=" + getGoals() + "]";
    } finally {
      lock.unlock();
    }
  }


}
