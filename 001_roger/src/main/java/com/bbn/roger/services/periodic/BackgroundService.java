/*
 * Runs background plugins on java.util.Timer threads for as long as the service runs. configure
 * builds each plugin and sorts it by interface and priority into one of three groups. start hands
 * each custom plugin its Timer and schedules each scheduled plugin's execute on either its own
 * Timer or the one shared Timer. stop cancels every Timer. configure must run before start,
 * because start only walks the collections that configure filled, and each call into a plugin runs
 * under that plugin's context class loader.
 */
package com.bbn.roger.services.periodic;

import com.bbn.roger.bridge.DisruptionTolerancePrioritizer;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.background.CustomBackgroundPlugin;
import com.bbn.roger.plugin.background.ScheduledBackgroundPlugin;
import com.bbn.roger.plugin.background.SchedulingMode;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.services.AbstractService;
import com.bbn.roger.services.ServiceContext;
import com.bbn.roger.services.ServiceType;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundService extends AbstractService {
  private static final Logger LOGGER = LoggerFactory.getLogger(BackgroundService.class);
  /**
   * Normal-priority plugins all share one Timer thread, so their tasks run one after another and a
   * slow execute delays the rest.
   */
  private final Set<ScheduledBackgroundPlugin> lowOverheadPlugins = new HashSet<>();
  private final Timer timer = new Timer();
  private final Map<ScheduledBackgroundPlugin, Timer> scheduledPluginToTimer = new HashMap<>();
  private final Map<CustomBackgroundPlugin, Timer> customPluginToTimer = new HashMap<>();
  private final ScheduledBackgroundPluginConfigurator configurator
      = new ScheduledBackgroundPluginConfigurator();

  @Override
  public void configure(ServiceConfiguration serviceConfiguration,
      List<PluginDescriptor> pluginDescriptors,
      ServiceContext serviceContext,
      PluginContext pluginContext) throws
      InsufficientConfigurationException, RogerInstantiationException, InstantiationException,
      IllegalAccessException, IOException {
    if (serviceConfiguration == null) {
      throw new InsufficientConfigurationException("Null service configuration");
    }
    // Must come before the loop, which looks up each plugin's settings in pluginConfigMap by
    // plugin name.
    populatePluginConfigMap(serviceConfiguration);

    for (PluginDescriptor pluginDescriptor : pluginDescriptors) {
      String pluginName = pluginDescriptor.getPluginName();
      Plugin plugin = createPlugin(pluginDescriptor, pluginContext);
      ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
      // Plugin code that loads classes or resources through the context class loader then sees its
      // own jar. The finally block puts the previous loader back even when configuration throws,
      // so the next plugin and the caller are unaffected.
      Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
      try {
        Map<String, Object> config = pluginConfigMap.get(pluginDescriptor.getPluginName())
            .getAdditionalProperties();

        if (plugin instanceof ScheduledBackgroundPlugin) {
          ScheduledBackgroundPlugin scheduledPlugin = (ScheduledBackgroundPlugin) plugin;
          // The configurator removes the scheduling keys (mode, plus datetime or initialDelay and
          // period) from config and stores them on the plugin. It then passes the remaining keys
          // to the plugin's own configure, so timing is set before initialize runs.
          configurator.configure(config, pluginContext, scheduledPlugin);
          scheduledPlugin.initialize();

          if (scheduledPlugin.isHighPriority()) {
            LOGGER.info("Plugin '{}' will get its own background thread", pluginName);
            scheduledPluginToTimer.put(scheduledPlugin, new Timer());
          } else {
            LOGGER.info("Plugin '{}' will be scheduled on the default background thread",
                pluginName);
            lowOverheadPlugins.add(scheduledPlugin);
          }
          pluginsByName.put(pluginName, scheduledPlugin);
        } else if (plugin instanceof CustomBackgroundPlugin) {
          LOGGER.info("Plugin '{}' is a custom plugin and will manage its own background thread",
              pluginName);
          CustomBackgroundPlugin customPlugin = (CustomBackgroundPlugin) plugin;
          customPlugin.configure(config, pluginContext);
          customPlugin.initialize();
          customPluginToTimer.put(customPlugin, new Timer());
          pluginsByName.put(pluginName, customPlugin);
        } else {
          // Aborts the whole configure call, and plugins handled earlier in the list stay in the
          // maps.
          throw new InsufficientConfigurationException(
              "Plugin " + pluginName + " does not implement a Background Plugin interface. "
                  + "Has interfaces: " + Arrays.toString(plugin.getClass().getInterfaces()));
        }
      } finally {
        Thread.currentThread().setContextClassLoader(rogerCCL);
      }
    }

    // An empty result is only logged, so the service still configures and starts with nothing
    // scheduled.
    if (pluginsByName.isEmpty()) {
      LOGGER.error("No plug-ins were configured for this service. Was this intentional?");
    }
  }

  // This service doesn't care
  @Override
  public void setDisruptionTolerancePrioritizer(DisruptionTolerancePrioritizer dtPrioritizer) {

  }

  @Override
  public void start() {
    LOGGER.info("Starting plugins");

    // Custom plugins are started first; each receives its Timer and decides for itself what to
    // schedule on it.
    for (Map.Entry<CustomBackgroundPlugin, Timer> entry : customPluginToTimer.entrySet()) {
      final CustomBackgroundPlugin plugin = entry.getKey();
      final Timer uniqueTimer = entry.getValue();
      ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
      plugin.start(uniqueTimer);

      // Ensure we reset the context classloader so that other plugins don't inadvertently get
      // this classloader
      Thread.currentThread().setContextClassLoader(rogerCCL);
    }

    for (Map.Entry<ScheduledBackgroundPlugin, Timer> entry : scheduledPluginToTimer.entrySet()) {
      final ScheduledBackgroundPlugin plugin = entry.getKey();
      final Timer uniqueTimer = entry.getValue();
      ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
      schedule(plugin, uniqueTimer);
      Thread.currentThread().setContextClassLoader(rogerCCL);
    }

    for (ScheduledBackgroundPlugin plugin : lowOverheadPlugins) {
      ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
      schedule(plugin, timer);
      Thread.currentThread().setContextClassLoader(rogerCCL);
    }
    super.start();
  }

  private void schedule(ScheduledBackgroundPlugin plugin, final Timer timer) {
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        // A java.util.Timer whose task throws ends its thread and drops every other task on it.
        // Catching here keeps one failing plugin from halting the others that share the same
        // Timer.
        try {
          plugin.execute();
        } catch (Exception e) {
          LOGGER.error("Exception occurred during background plug-in execution for plug-in of "
              + "type: " + plugin.getClass().getName(), e);
        }
      }
    };

    SchedulingMode mode = Objects.requireNonNull(plugin.getMode());

    switch (mode) {
      case SINGLE_EXECUTION:
        timer.schedule(timerTask, plugin.getDate());
        break;
      case SINGLE_EXECUTION_RELATIVE:
        timer.schedule(timerTask, plugin.getInitialDelay());
        break;
      case FIXED_DELAY:
        // Fixed delay measures from the actual start of the previous run. With period 1000 and a
        // run that starts 300 ms late, the next run comes 1000 ms after that late start, so
        // lateness builds up.
        timer.schedule(timerTask, plugin.getInitialDelay(), plugin.getPeriod());
        break;
      case FIXED_RATE:
        // Fixed rate keeps the original schedule instead. After the same 300 ms late start, the
        // next run is still due at the planned time plus 1000, so a late Timer fires runs back to
        // back to catch up.
        timer.scheduleAtFixedRate(timerTask, plugin.getInitialDelay(), plugin.getPeriod());
        break;
      default:
        LOGGER.error("Do not recognize MODE '{}' for this plugin", mode);
        break;
    }
  }

  @Override
  public void stop() {
    // cancel drops queued tasks and ends the Timer thread once any running task finishes. A
    // cancelled Timer cannot take new tasks, so this instance cannot be started again after stop.
    this.timer.cancel();
    for (Map.Entry<ScheduledBackgroundPlugin, Timer> entry : scheduledPluginToTimer.entrySet()) {
      Timer timer = entry.getValue();
      timer.cancel();
    }
    for (Map.Entry<CustomBackgroundPlugin, Timer> entry : customPluginToTimer.entrySet()) {
      Timer timer = entry.getValue();
      timer.cancel();
    }
    super.stop();
  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.BackgroundService;
  }
}
