/*
 * Routes messages through configured plugins, using a read/write lock to separate setup from
 * processing. configure builds three lookups (plugins by name, by goal and by implemented
 * interface), then picks a default message disposal plugin and a disposal plugin for each filter.
 * At run time, process either disposes of a message for a failure task, or turns the task into
 * plugin descriptors and hands the message to the first plugin whose isApplicableTo accepts it.
 * processSinglePlugin then dispatches on the interface recorded for that plugin and returns
 * whether the message keeps branching. configure, addPlugin, removePlugin and stop take the write
 * lock; message processing takes the read lock.
 */
package com.bbn.roger.services;

import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.event.MessageCausedExceptionEvent;
import com.bbn.roger.event.MessageProvenanceEvent;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.orchestration.ifp.GoalTask;
import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.orchestration.ifp.PluginTask;
import com.bbn.roger.orchestration.pipeline.IFPFailureTask;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.CorePluginContext;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.InProcessJavaPluginClassDescriptor;
import com.bbn.roger.plugin.MessageDisposalPlugin;
import com.bbn.roger.plugin.MessageProcessingPlugin;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.StartablePlugin;
import com.bbn.roger.plugin.example.IntentionalMessageDisposalPlugin;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;
import com.bbn.roger.plugin.pipeline.QueuePlugin;
import com.bbn.roger.reporting.MessageStatus;
import com.bbn.roger.reporting.ReportingManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every plugin of this service must have one of the four interfaces in BASE_PLUGIN_CLASSES. The
 * interface recorded for a plugin decides how processSinglePlugin passes it a message and whether
 * the message continues afterwards.
 */
public class BaseService extends AbstractTaskProcessingService {

  public static final String PLUGIN_NAME_PROP_KEY = "roger.plugin.name";

  /**
   * Key into {@link ServiceConfiguration#additionalProperties} map that stores the
   * name of the {@link MessageDisposalPlugin} this service should use to dispose of messages
   * when it deems disposal is appropriate.
   */
  public static final String  DEFAULT_MSG_DISPOSAL_KEY = "defaultMessageDisposal";

  /**
   * If present in the {@link PluginConfiguration#additionalProperties} map, BaseService
   * will use a different message disposal plugin than the default message disposal plugin for messages
   * that are not deemed applicable by the {@link FilterPlugin}. The value from the map for this key
   * is used as a key for a different message disposal plugin.
   */
  public static final String CONFIG_FILTER_DROP_PLUGIN = "filter_message_disposal_plugin";

  /**
   * Taken from the service context's default event manager during configure. The provenance and
   * exception events published later depend on configure having run first.
   */
  private EventManager eventManager;

  /**
   * Roger reporting manager. Can be null if roger reporting was not requested in configuration.
   */
  private ReportingManager reportingManager;

  /**
   * This disposes of messages that are dropped as a part of any of the plugins. If this is set to the no-op
   * message disposal plugin, then it won't perform any actions. If it is set to something more interesting,
   * then it may dispose of messages in some meaningful way.
   */
  private MessageDisposalPlugin messageDisposal = new IntentionalMessageDisposalPlugin();

  /**
   * Maps a filter plugin's name to the disposal plugin that receives the messages that filter
   * rejects. It is filled only by populateFilterMessageDisposalMap during configure, so a filter
   * added later through addPlugin gets no entry.
   */
  private final Map<String, MessageDisposalPlugin> filteredMessageDisposalMap = new HashMap<>();

  private static final Logger LOGGER = LoggerFactory.getLogger(BaseService.class);

  /**
   * The only interfaces addPluginToInterfaceMap accepts. They match the dispatch branches in
   * processSinglePlugin, whose final else only logs an error for any other interface.
   */
  private static final Set<Class<? extends Plugin>> BASE_PLUGIN_CLASSES = new HashSet<>();
  static {
    BASE_PLUGIN_CLASSES.add(QueuePlugin.class);
    BASE_PLUGIN_CLASSES.add(MessageDisposalPlugin.class);
    BASE_PLUGIN_CLASSES.add(FilterPlugin.class);
    BASE_PLUGIN_CLASSES.add(BasePlugin.class);
  }

  /**
   * Map of plugin names to the implemented interface for that plugin.
   */
  private final Map<String, Class<? extends Plugin>> pluginNameToInterface = new ConcurrentHashMap<>();

  /**
   * The whole method runs under the write lock, so no message is processed against a half-built
   * plugin set. Order matters: the superclass configure and the config map come first, then each
   * plugin is registered by name, interface and goal. Only after that are the filter disposal map
   * and the default disposal plugin resolved, because both look plugins up by name.
   */
  @Override
  public void configure(ServiceConfiguration serviceConfiguration,
      List<PluginDescriptor> pluginDescriptors,
      ServiceContext serviceContext,
      PluginContext pluginContext)
      throws InsufficientConfigurationException,
      RogerInstantiationException,
      InstantiationException,
      IllegalAccessException,
      IOException {

    final Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();

      super.configure(serviceConfiguration,
          pluginDescriptors,
          serviceContext,
          pluginContext);

      this.eventManager = serviceContext.getDefaultEventManager();
      
      // Fills pluginConfigMap, which populateFilterMessageDisposalMap later reads for each filter
      // plugin's name.
      populatePluginConfigMap(serviceConfiguration);

      // Configure plugins and keep map of them by goal.
      for (final PluginDescriptor pluginDescriptor : pluginDescriptors) {
        // Duplicate names are rejected before setup, because pluginsByName and
        // pluginNameToInterface are keyed by name and a second entry would replace the first.
        if (pluginsByName.containsKey(pluginDescriptor.getPluginName())) {
          throw new InstantiationException("Already registered a plugin descriptor with pluginName="
              + pluginDescriptor.getPluginName() + ". Plugins must have unique names.");
        }

        LOGGER.debug("Configuring plugin {}", pluginDescriptor.getPluginName());
        // The cast requires every plugin of this service to implement MessageProcessingPlugin; any
        // other plugin fails here with a ClassCastException after setupPlugin has already run.
        final MessageProcessingPlugin plugin =
            (MessageProcessingPlugin) setupPlugin(pluginDescriptor, pluginContext);


        final String pluginName = pluginDescriptor.getPluginName();
        pluginsByName.put(pluginName, plugin);

        // Aborts configure with RogerInstantiationException when the descriptor's interface is not
        // one of BASE_PLUGIN_CLASSES.
        addPluginToInterfaceMap(pluginDescriptor, pluginName);

        // getGoals runs with the plugin's own class loader as the thread context loader, so plugin
        // code that loads classes or resources through the context loader sees its own classpath.
        // The previous loader is put back right after.
        final ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
        final PluginGoal[] goals = plugin.getGoals();
        Thread.currentThread().setContextClassLoader(rogerCCL);

        LOGGER.debug("Plugin {} has goals {}", pluginName, goals);
        // if this plugin is a queue-it plugin, then we need to register it with the task orchestrator
        if (Arrays.asList(goals).contains(PluginGoal.QUEUE_IT_UP)) {
          serviceContext.getOrchestrator().registerQueue(pluginDescriptor.getPluginName(),
              (QueuePlugin) plugin);
        }

        // Each goal collects its descriptors in configuration order, and processOrGroup later
        // tries them in that order, so the first applicable plugin listed for a goal wins. For
        // example, plugins A and B that both declare goal G give G -> [A, B].
        for (final PluginGoal pluginsByGoalKey : goals) {
          if (pluginsByGoal.containsKey(pluginsByGoalKey)) {
            pluginsByGoal.get(pluginsByGoalKey).add(pluginDescriptor);
          } else {
            pluginsByGoal.put(pluginsByGoalKey, new LinkedList<>());
            pluginsByGoal.get(pluginsByGoalKey).add(pluginDescriptor);
          }
        }
      }

      // The fallback disposal plugin is registered under the gateway name plus a fixed suffix; for
      // example, gateway gw1 gives "gw1:Default Message Disposal".
      final String defaultMessageDisposalPluginName =
          serviceContext.getGatewayName() + ":" + "Default Message Disposal";
      // With no plugins, the filter map is skipped, but a default disposal plugin is still set up
      // below.
      if (pluginsByName.isEmpty()) {
        LOGGER.error("No plug-ins were configured for this service. Was this intentional?");
      } else {
        populateFilterMessageDisposalMap(pluginDescriptors);
      }
      setDefaultMessageDisposalPlugin(serviceConfiguration, serviceContext,
          defaultMessageDisposalPluginName);

      // May be null; processSinglePlugin checks for null before tracking a message.
      this.reportingManager = pluginContext.getReportingManager();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Records which of the four base interfaces a plugin is driven through. The interface comes from
   * the descriptor, not from the plugin object, and Set.contains needs an exact Class match, so a
   * subinterface of one of the four is rejected.
   */
  private void addPluginToInterfaceMap(final PluginDescriptor pluginDescriptor,
      final String pluginName) throws RogerInstantiationException {
    final Class<? extends Plugin> pluginInterface = pluginDescriptor.getImplementingInterface();
    if (!BASE_PLUGIN_CLASSES.contains(pluginInterface)) {
      throw new RogerInstantiationException("BaseService can't load plugin "
          + pluginDescriptor + ". It does not implement an interface held by the BaseService: "
          + BASE_PLUGIN_CLASSES);
    }
    pluginNameToInterface.put(pluginName, pluginInterface);
  }

  /**
   * Creates the default message disposal plug-in for this service. Loads it if it is configured,
   * uses an instance of {@link IntentionalMessageDisposalPlugin} if not.
   * @param serviceConfiguration The config of the BaseService that we're configuring right now.
   * @param serviceContext The global {@link ServiceContext} for this service.
   * @param msgDisposalName Name of the message disposal plugin
   * @throws InsufficientConfigurationException If the configuration for the plugin is bad.
   * @throws RogerInstantiationException If there is an issue loading the plugin.
   * @throws InstantiationException If the plugin cannot be instantiated.
   */
  private void setDefaultMessageDisposalPlugin(ServiceConfiguration serviceConfiguration,
      ServiceContext serviceContext,
      String msgDisposalName)
      throws InsufficientConfigurationException, RogerInstantiationException, InstantiationException {

    final Map<String, Object> additionalProperties = serviceConfiguration.getAdditionalProperties();
    // The configured name is looked up among the plugins already set up in this service, so the
    // named disposal plugin must be one of this service's own plugin descriptors.
    final String messageDisposalName = (String) additionalProperties.get(DEFAULT_MSG_DISPOSAL_KEY);

    final Plugin mdPlugin = pluginsByName.get(messageDisposalName);
    // If the name is absent, or names a plugin that is not a MessageDisposalPlugin, the
    // IntentionalMessageDisposalPlugin instance already held in the field is used instead.
    if (mdPlugin instanceof MessageDisposalPlugin) {
      messageDisposal = (MessageDisposalPlugin)mdPlugin;
      LOGGER.debug("Setting configured message disposal plugin: {}", messageDisposalName);
    } else {
      LOGGER.info("No default message disposal plug-in set in configuration. Using {}",
          messageDisposal.getClass());
      // The fallback is configured with an empty property map and a fresh core context, then
      // initialized and, if startable, started; stop() later stops it.
      messageDisposal.configure(new HashMap<>(), new CorePluginContext(serviceContext));
      messageDisposal.initialize();

      // start the plugin if it is startable.
      if (messageDisposal instanceof StartablePlugin) {
        ((StartablePlugin) messageDisposal).start();
      }

      // A synthetic descriptor under the gateway-scoped name lets the fallback be found by goal,
      // name and interface like any configured plugin, so a MESSAGE_DISPOSAL goal task can reach
      // it.
      final PluginDescriptor defaultDisposalDescriptor =
          new PluginDescriptor(new InProcessJavaPluginClassDescriptor(
              messageDisposal.getClass(),
              "Default message disposal",
              "ROGER Dev",
              "built in",
              "v1",
              "",
              "",
              new ArrayList<>()), msgDisposalName);

      // When a MESSAGE_DISPOSAL list already exists, the fallback is appended to it, so configured
      // disposal plugins stay ahead of the fallback in processOrGroup's order.
      final List<PluginDescriptor> msgDisposalPluginDescs =
          pluginsByGoal.containsKey(PluginGoal.MESSAGE_DISPOSAL) ? pluginsByGoal.get(
              PluginGoal.MESSAGE_DISPOSAL)
              : new ArrayList<>();
      msgDisposalPluginDescs.add(defaultDisposalDescriptor);
      pluginsByGoal.put(PluginGoal.MESSAGE_DISPOSAL, msgDisposalPluginDescs);
      // The name and interface entries are both needed, because processSinglePlugin looks up the
      // plugin and its interface by name.
      pluginsByName.put(msgDisposalName, messageDisposal);
      pluginNameToInterface.put(msgDisposalName, MessageDisposalPlugin.class);
    }
  }

  /**
   * Only descriptors whose interface is exactly FilterPlugin are examined. Each one's
   * configuration must be in pluginConfigMap, since config is dereferenced without a null check.
   * The named drop plugin must be a plugin of this service, and the cast requires it to be a
   * MessageDisposalPlugin.
   */
  private void populateFilterMessageDisposalMap(final List<PluginDescriptor> pluginDescriptors)
      throws InstantiationException, IllegalAccessException {
    for (final PluginDescriptor pluginDescriptor : pluginDescriptors) {
      if (FilterPlugin.class.equals(pluginDescriptor.getImplementingInterface())) {
        final PluginConfiguration config = pluginConfigMap.get(pluginDescriptor.getPluginName());
        final Map<String, Object> additionalProperties = config.getAdditionalProperties();
        if (additionalProperties.containsKey(CONFIG_FILTER_DROP_PLUGIN)) {
          final String pluginName =
              (String) additionalProperties.get(CONFIG_FILTER_DROP_PLUGIN);
          final Plugin dropPlugin = pluginsByName.get(pluginName);
          // A name that is not configured in this service gets no entry, so the filter's
          // rejected messages are dropped without a disposal record.
          if (dropPlugin == null) {
            LOGGER.error("Filter plugin {} names drop plugin {}, which is not configured in this "
                + "service.", pluginDescriptor.getPluginName(), pluginName);
          } else {
            filteredMessageDisposalMap.put(pluginDescriptor.getPluginName(),
                (MessageDisposalPlugin) dropPlugin);
          }
        }
      }
    }
  }

  /**
   * Holds the write lock, so no process call is running meanwhile. After super.stop, the disposal
   * plugin in messageDisposal is stopped if it is startable, with its own class loader as the
   * context loader.
   */
  @Override
  public void stop() {
    final Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      super.stop();
      if (messageDisposal instanceof StartablePlugin) {
        final ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(messageDisposal.getClass().getClassLoader());
        ((StartablePlugin) messageDisposal).stop();
        Thread.currentThread().setContextClassLoader(rogerCCL);
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   *
   * @return {@code true} if the task executed successfully and it should branch. {@code false}
   * if the message should be terminated.
   */
  @Override
  public boolean process(InfoFlowPolicyTask task, final Message message) {
    // The read lock lets many messages be processed at once while keeping out configure,
    // addPlugin, removePlugin and stop.
    final Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();
      // A failure task skips plugin selection: the message goes straight to the default disposal
      // plugin with its IFP node id, and false ends branching. Any other task is wrapped in a
      // one-element list so it goes through the same selection as processFirstApplicable.
      if (task instanceof IFPFailureTask) {
        final ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(messageDisposal.getClass().getClassLoader());
        messageDisposal.disposeNoBranch(message, message.getIFPnodeID());
        Thread.currentThread().setContextClassLoader(rogerCCL);
        return false;
      } else {
        return processFirstApplicable(message, Collections.singletonList(task));
      }
    } finally {
      lock.unlock();
    }

  }

  /**
   * Flattens the tasks into one ordered list of candidates. A PluginTask adds its own descriptor;
   * any other task is cast to GoalTask and adds every descriptor registered for its goal. Example:
   * tasks [PluginTask(P), GoalTask(G)] with G -> [A, B] give [P, A, B], and only the first
   * applicable of these runs.
   */
  public boolean processFirstApplicable(final Message msg, final List<InfoFlowPolicyTask> tasks) {
    final List<PluginDescriptor> descriptors = new ArrayList<>();
    final Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();
      for (final InfoFlowPolicyTask task : tasks) {

        if (task instanceof PluginTask) {
          descriptors.add(((PluginTask) task).getDescriptor());
        } else {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Plugins by goal: {}", pluginsByGoal);
          }
          // Every goal a GoalTask names must have registered plugins, because get returns null for
          // an unknown goal and addAll(null) throws NullPointerException.
          descriptors.addAll(pluginsByGoal.get(((GoalTask) task).getGoal()));
        }
      }
      return processOrGroup(descriptors, msg);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Tries the candidates in order and stops at the first plugin whose isApplicableTo returns true,
   * returning that plugin's processing result. A name missing from pluginsByName is logged and
   * skipped, and a MalformedMetadataException counts as not applicable. If none applies, the
   * message is not dropped: true is returned so branching continues.
   */
  private boolean processOrGroup(final List<PluginDescriptor> plugins, final Message msg) {
    LOGGER.trace("Considering {} plugins for message: {}", plugins.size(),  plugins);
    boolean anyApplicable = false;
    Iterator<PluginDescriptor> iterator = plugins.iterator();
    while (!anyApplicable && iterator.hasNext()) {
      final PluginDescriptor pluginDescriptor = iterator.next();
      final MessageProcessingPlugin plugin =
          (MessageProcessingPlugin) pluginsByName.get(pluginDescriptor.getPluginName());
      if (plugin == null) {
        LOGGER.error("Could not find plugin for {} in {}. Was it configured in this service?",
            pluginDescriptor, this.getClass().getName());
        continue;
      }
      // isApplicableTo runs under the plugin's class loader, and the finally block restores the
      // caller's loader whether or not it throws.
      final ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
      try {
        anyApplicable = plugin.isApplicableTo(msg);
      } catch (final MalformedMetadataException e) {
        anyApplicable = false;
        Thread.currentThread().setContextClassLoader(rogerCCL);
        LOGGER.error("Malformed Metadata Exception from plugin {}", plugin, e);
      } finally {
        Thread.currentThread().setContextClassLoader(rogerCCL);
      }

      if (anyApplicable) {
        return this.processSinglePlugin(pluginDescriptor, msg);
      }
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Trying to process message with first applicable plugin, but no plugins in {} applicable to message {}",
          plugins, msg);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Plugins by goal: {}", pluginsByGoal);
      }
    }
    return true;
  }

  /**
   * Works like processOrGroup for a single descriptor. A message that is not applicable, including
   * after a MalformedMetadataException, gets true and continues; otherwise the result of
   * processSinglePlugin is returned. The descriptor's name must be registered, because the plugin
   * is used without a null check.
   */
  public boolean processIfApplicable(final PluginDescriptor pluginDescriptor, final Message msg) {
    /**
     * TODO This whole method could be condensed in the future if processSinglePlugin threw
     * appropriate exceptions and we could use it here.
     */
    final Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();
      final MessageProcessingPlugin plugin =
          (MessageProcessingPlugin) pluginsByName.get(pluginDescriptor.getPluginName());

      final ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
      boolean isApplicable = false;
      try {
        isApplicable = plugin.isApplicableTo(msg);
      } catch (final MalformedMetadataException e) {
        Thread.currentThread().setContextClassLoader(rogerCCL);
        LOGGER.error("Malformed Metadata Exception from plugin {}", plugin, e);
      } finally {
        Thread.currentThread().setContextClassLoader(rogerCCL);
      }

      if (!isApplicable) {
        return true;
      }

      return this.processSinglePlugin(pluginDescriptor, msg);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns true when the message should go on to the next task and false when this plugin has
   * taken it out of the flow. An audit record is attached before dispatch with its start and end
   * both set to the start time, and the end time is updated on every return path.
   */
  private boolean processSinglePlugin(final PluginDescriptor pluginDescriptor, final Message msg) {
    final String pluginName = pluginDescriptor.getPluginName();
    final Plugin plugin = pluginsByName.get(pluginName);

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Processing with plugin {}", pluginName);
    }

    final long startTime = System.currentTimeMillis();
    final PluginExecutionAuditRecord auditRecord = new PluginExecutionAuditRecord(
        pluginDescriptor.getPluginName(), startTime, startTime);
    msg.recordProvenanceEvent(auditRecord);

    // Dispatch uses the interface recorded in configure or addPlugin, not instanceof on the
    // plugin, so the descriptor decides which branch runs.
    final Class<? extends Plugin> pluginInterface = pluginNameToInterface.get(pluginName);

    final ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
    // A BasePlugin handles the message in place. A plugin exception is published as a
    // message-caused exception event, and the message still continues.
    if (BasePlugin.class.equals(pluginInterface)) {
      try {
        ((BasePlugin) plugin).handleMessage(msg);
      } catch (final AbstractPluginException e) {
        recordException(msg, e);
      }
    } else if (FilterPlugin.class.equals(pluginInterface)) {
      // A rejecting filter ends the message here; handleFilter has already passed it to the
      // filter's disposal plugin if one is mapped.
      if (!handleFilter(msg, (FilterPlugin) plugin, pluginDescriptor)) {
        auditRecord.setProcessEndTime(System.currentTimeMillis());
        Thread.currentThread().setContextClassLoader(rogerCCL);
        return false;
      }
    } else if (QueuePlugin.class.equals(pluginInterface)) {
      // A queue plugin takes over the message, so false is returned even when put fails; the
      // failure is published as an exception event.
      try {
        ((QueuePlugin) plugin).put(msg);
      } catch (final QueueInteractionException e) {
        recordException(msg, e);
      }

      auditRecord.setProcessEndTime(System.currentTimeMillis());
      Thread.currentThread().setContextClassLoader(rogerCCL);
      return false;
    } else if (MessageDisposalPlugin.class.equals(pluginInterface)) {
      ((MessageDisposalPlugin) plugin).disposeIntentional(msg);
      // The disposal branch ends the message after disposeIntentional, just as the queue branch
      // does.
      auditRecord.setProcessEndTime(System.currentTimeMillis());
      Thread.currentThread().setContextClassLoader(rogerCCL);
      return false;
    } else {
      // An interface outside the four branches is logged, and the message continues as if it had
      // been handled.
      LOGGER.error("No plugin interface matched interface: {}", pluginInterface);
    }
    // Only messages that continue reach the provenance event and the reporting update; the queue,
    // disposal and rejecting-filter paths return before this point.
    auditRecord.setProcessEndTime(System.currentTimeMillis());
    this.eventManager.publishEvent(new MessageProvenanceEvent(msg.getMessageID(), auditRecord),
        EventName.MSG_PROVENANCE_EVENT.getEventKey());

    Thread.currentThread().setContextClassLoader(rogerCCL);

    if (reportingManager != null) {
      reportingManager.trackMessage(msg, MessageStatus.UPDATE);
    }

    return true;
  }

  /**
   * filter returns true to keep a message. A rejected message goes to disposeFiltered only when
   * the filter has a mapped disposal plugin; otherwise it is simply left out of the flow. This
   * runs under the filter's class loader, which processSinglePlugin set as the context loader.
   */
  protected boolean handleFilter(final Message msg,
      final FilterPlugin filterPlugin,
      final PluginDescriptor filterDescriptor) {
    boolean keep = filterPlugin.filter(msg);
    if (!keep && filteredMessageDisposalMap.containsKey(filterDescriptor.getPluginName())) {
      final MessageDisposalPlugin mdp =
          filteredMessageDisposalMap.get(filterDescriptor.getPluginName());
      mdp.disposeFiltered(msg, filterPlugin);
    }
    return keep;
  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.BaseService;
  }

  /**
   * Publishes under the MSG_CAUSED_EXCEPTION key; eventManager is set only by configure.
   */
  public void recordException(final Message message, final Throwable exception) {
    this.eventManager.publishEvent(new MessageCausedExceptionEvent(message, exception),
        EventName.MSG_CAUSED_EXCEPTION.getEventKey());
  }

  /**
   * The interface is checked before the superclass adds the plugin, so a descriptor with an
   * unsupported interface is rejected before any setup; both steps run under the write lock.
   */
  @Override
  public Plugin addPlugin(final PluginDescriptor pluginDescriptor,
      final PluginConfiguration pluginConfiguration,
      final PluginContext pluginContext) throws RogerInstantiationException, InstantiationException,
      IllegalAccessException, InsufficientConfigurationException, IOException {
    final Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      addPluginToInterfaceMap(pluginDescriptor, pluginDescriptor.getPluginName());
      final Plugin addedPlugin =
          super.addPlugin(pluginDescriptor, pluginConfiguration, pluginContext);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Plugins by goal: {}", pluginsByGoal);
      }
      return addedPlugin;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Removes only the interface entry alongside the superclass removal; filteredMessageDisposalMap
   * and messageDisposal are not changed here.
   */
  @Override
  public Plugin removePlugin(String pluginName) {
    final Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      pluginNameToInterface.remove(pluginName);
      return super.removePlugin(pluginName);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public String toString() {
    // The read lock keeps the maps from being read while configure or a plugin change is modifying
    // them.
    final Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();
      return "BaseService [eventManager=" + eventManager + ", reportingManager="
          + reportingManager + ", messageDisposal=" + messageDisposal
          + ", filteredMessageDisposalMap=" + filteredMessageDisposalMap
          + ", pluginNameToInterface=" + pluginNameToInterface + ", getGoals()=" + getGoals()
          + ", isStarted()=" + isStarted() + ", getAllPluginsByName()=" + getAllPluginsByName()
          + "]";
    } finally {
      lock.unlock();
    }
  }

}
