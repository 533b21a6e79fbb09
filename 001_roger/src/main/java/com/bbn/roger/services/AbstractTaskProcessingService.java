/*
 * Keeps an index from each plugin goal to the descriptors of the plugins that serve it, alongside
 * the name maps inherited from AbstractService. addPlugin registers a plugin through the
 * superclass and then files its descriptor under every goal it declares, and removePlugin undoes
 * both steps. getTaskFromGoal and getAllSatisfyingPluginsForGoal read that index under the shared
 * read lock to turn a goal task into plugin tasks. configure only validates its arguments, and
 * process is left to subclasses.
 */
package com.bbn.roger.services;

import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.ifp.GoalTask;
import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.orchestration.ifp.PluginTask;
import com.bbn.roger.orchestration.pipeline.PipelineException;
import com.bbn.roger.plugin.MessageProcessingPlugin;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic way of processing tasks for Roger Services
 */
public abstract class AbstractTaskProcessingService extends AbstractService {

  /**
   * Each list is a plain ArrayList that is changed only under the write lock; the concurrent map
   * does not guard list contents. Descriptors appear in the order addPlugin was called, and
   * getTaskFromGoal depends on that order.
   */
  protected final Map<PluginGoal, List<PluginDescriptor>> pluginsByGoal = new ConcurrentHashMap<>();

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTaskProcessingService.class);

  /**
   * Stores nothing and only validates, under the write lock. It throws on the first null found, in
   * this order: service configuration, either context, default event manager, descriptor list.
   */
  public void configure(ServiceConfiguration serviceConfiguration,
                        List<PluginDescriptor> pluginDescriptors,
                        ServiceContext serviceContext, PluginContext pluginContext)
          throws InsufficientConfigurationException, RogerInstantiationException, InstantiationException, IllegalAccessException, IOException {

    Lock writeLock = serviceStateLock.writeLock();
    try {

      writeLock.lock();

      if (serviceConfiguration == null) {
        throw new InsufficientConfigurationException("Service configuration cannot be null");
      }

      if (serviceContext == null || pluginContext == null) {
        throw new InsufficientConfigurationException("Context cannot be null");
      }

      if (serviceContext.getDefaultEventManager() == null) {
        throw new InsufficientConfigurationException("Event manager cannot be null");
      }

      if (pluginDescriptors == null) {
        throw new InsufficientConfigurationException("Plugin Descriptors cannot be null");
      }
    } finally {
      writeLock.unlock();
    }
  }

  public abstract boolean process(InfoFlowPolicyTask task, Message message) throws PipelineException;


  /**
   * Walks the goal's descriptors in insertion order and returns at most one task, for the first
   * plugin whose isApplicableTo is true. If no plugin applies, the list is empty. The goal must
   * already be in pluginsByGoal, and each name must map to a MessageProcessingPlugin in
   * pluginsByName; addPlugin indexes only such plugins.
   */
  public List<PluginTask> getTaskFromGoal(GoalTask task, Message message) {
    List<PluginTask> pluginTask = new ArrayList<>();
    Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();
      List<PluginDescriptor> descriptors = this.pluginsByGoal.get(task.getGoal());
      for (PluginDescriptor pluginDescriptor : descriptors) {
        MessageProcessingPlugin plugin = (MessageProcessingPlugin)
                this.pluginsByName.get(pluginDescriptor.getPluginName());

        // The classloading of methods must be done using the
        // plugin class loader's context. This allows the plugin writers to load any jars
        // they provide using getResource, etc.

        ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        // isApplicableTo runs with the plugin's class loader as context loader, and the finally
        // block restores the caller's loader even when the check throws.
        Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
        try {
          if (plugin.isApplicableTo(message)) {
            pluginTask.add(new PluginTask(pluginDescriptor));
            // Example: if the goal has descriptors A, B and C and both B and C apply, only B's
            // task is returned.
            break; // if a plugin is applicable, don't run anymore
          }
        } catch (MalformedMetadataException e) {
          // A plugin with malformed metadata is logged and skipped, and the search moves on to the
          // next descriptor.
          LOGGER.warn("Exception: {} with stack trace: {}", e, e.getStackTrace());

        } finally {
          Thread.currentThread().setContextClassLoader(rogerCCL);
        }

      }
      return pluginTask;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Unlike getTaskFromGoal, this skips the applicability check and returns one task per indexed
   * descriptor. Three descriptors under the goal give three tasks. The same precondition on the
   * goal being indexed holds.
   */
  public List<PluginTask<?>> getAllSatisfyingPluginsForGoal(GoalTask<?> task) {
    List<PluginTask<?>> pluginTask = new ArrayList<>();
    Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();
      List<PluginDescriptor> descriptors = this.pluginsByGoal.get(task.getGoal());
      for (PluginDescriptor pluginDescriptor : descriptors) {
        MessageProcessingPlugin plugin = (MessageProcessingPlugin)
                this.pluginsByName.get(pluginDescriptor.getPluginName());

        // The classloading of methods must be done using the
        // plugin class loader's context. This allows the plugin writers to load any jars
        // they provide using getResource, etc.

        ClassLoader rogerCCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
        try {
          pluginTask.add(new PluginTask(pluginDescriptor));
        } catch (Exception e) {
          LOGGER.warn("Exception: {} with stack trace: {}", e, e.getStackTrace());

        } finally {
          Thread.currentThread().setContextClassLoader(rogerCCL);
        }

      }
      return pluginTask;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public Plugin addPlugin(PluginDescriptor pluginDescriptor,
                          PluginConfiguration pluginConfiguration, PluginContext context)
          throws RogerInstantiationException, InstantiationException, IllegalAccessException,
          InsufficientConfigurationException, IOException {
    // The reentrant write lock is held across both the superclass registration and the goal
    // indexing. Readers therefore never see the plugin by name without also seeing it by goal.
    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      Plugin plugin = super.addPlugin(pluginDescriptor, pluginConfiguration, context);
      // Plugins that are not MessageProcessingPlugin are registered by name only and never turn up
      // in goal lookups.
      if (MessageProcessingPlugin.class.isInstance(plugin)) {
        PluginGoal[] goals = ((MessageProcessingPlugin) plugin).getGoals();
        for (PluginGoal goal : goals) {
          addPluginToPluginsByGoal(goal, pluginDescriptor);
        }
      }
      return plugin;
    } finally {
      lock.unlock();
    }
  }

  protected void addPluginToPluginsByGoal(PluginGoal goal, PluginDescriptor pluginDescriptor) {
    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      // For a new goal, a fresh list is created and stored. For a known goal, the existing list is
      // extended and put back. A goal listed twice adds the descriptor twice.
      List<PluginDescriptor> pluginsForGoal = this.pluginsByGoal.getOrDefault(goal, new ArrayList<>());
      pluginsForGoal.add(pluginDescriptor);
      this.pluginsByGoal.put(goal, pluginsForGoal);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Plugins by goal: {}", this.pluginsByGoal);
      }
    } finally {
      lock.unlock();
    }
  }

  protected void removePluginFromPluginsByGoal(PluginGoal goal, String pluginName) {
    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      // All descriptors with the matching name are removed, but the list stays in the map even
      // when it becomes empty. Such a goal still appears in getGoals, and getTaskFromGoal returns
      // an empty list for it.
      this.pluginsByGoal.compute(goal, new BiFunction<PluginGoal, List<PluginDescriptor>, List<PluginDescriptor>>() {
        @Override
        public List<PluginDescriptor> apply(PluginGoal goal, List<PluginDescriptor> list) {
          list.removeIf(pdescriptor -> pluginName.equals(pdescriptor.getPluginName()));
          return list;
        }
      });
    } finally {
      lock.unlock();
    }
  }

  @Override
  public Plugin removePlugin(String pluginName) {
    Lock lock = serviceStateLock.writeLock();
    try {
      lock.lock();
      // An unknown name makes the superclass return null, and isInstance(null) is false, so the
      // goal index is left untouched. Because this method still holds the write lock, the
      // superclass's stop and shutdown calls run while the lock is held.
      Plugin plugin = super.removePlugin(pluginName);
      if (MessageProcessingPlugin.class.isInstance(plugin)) {
        PluginGoal[] goals = ((MessageProcessingPlugin) plugin).getGoals();
        for (PluginGoal goal : goals) {
          removePluginFromPluginsByGoal(goal, pluginName);
        }
      }
      return plugin;
    } finally {
      lock.unlock();
    }
  }

  public Set<PluginGoal> getGoals() {
    Lock lock = serviceStateLock.readLock();
    try {
      lock.lock();
      // Returns a copy, so callers cannot change the index. The copy includes goals whose
      // descriptor lists are empty.
      return new HashSet<>(this.pluginsByGoal.keySet());
    } finally {
      lock.unlock();
    }
  }


}
