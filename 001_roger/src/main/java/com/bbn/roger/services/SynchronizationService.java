package com.bbn.roger.services;

import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.orchestration.ifp.InfoFlowPolicyTask;
import com.bbn.roger.plugin.MessageProcessingPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.disruption_tolerance.MessageSynchronizationPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds messages for future transmission if there is no current route to the intended destination.
 * This service is capable of holding messages intended for individuals and Groups.
 * Plugins that are used for synchronization must implement the MessageSynchronizationPlugin sub-interface.
 */
public class SynchronizationService extends AbstractTaskProcessingService {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(SynchronizationService.class);

  /*
    Map plugin by name since we already have a map of all plugins by name in the superclass
    TODO: rework how plugins are stored in the services/services does not need to have 3 maps to look up plugins
   */
  private final Map<String, MessageSynchronizationPlugin> messageSyncPluginsByName = new LinkedHashMap<>();

  @Override
  public void configure(ServiceConfiguration serviceConfiguration, List<PluginDescriptor> pluginDescriptors,
      ServiceContext serviceContext,
      PluginContext pluginContext)
      throws InsufficientConfigurationException, RogerInstantiationException,
      InstantiationException, IllegalAccessException, IOException {
    super.configure(serviceConfiguration, pluginDescriptors, serviceContext, pluginContext);
    // With no descriptors, no MESSAGE_SYNC entry goes into pluginsByGoal, and every later store
    // attempt finds no plugin.
    if (pluginDescriptors.isEmpty()) {
      LOGGER.error("No plugins were configured for this service. Was this intentional?");
      return;
    }

    // populate plugin config map to make sure we can step through plugin descriptors
    populatePluginConfigMap(serviceConfiguration);

    pluginsByGoal.put(PluginGoal.MESSAGE_SYNC, new LinkedList<>());
    for (PluginDescriptor pluginDescriptor : pluginDescriptors) {
      // A repeated name fails configuration, but plugins set up before it stay registered in
      // pluginsByName.
      if (pluginsByName.containsKey(pluginDescriptor.getPluginName())) {
        throw new InstantiationException("Already registered a plugin descriptor with pluginName=" +
            pluginDescriptor.getPluginName() + ". Plugins must have unique names.");
      }

      MessageProcessingPlugin plugin = (MessageProcessingPlugin) setupPlugin(pluginDescriptor, pluginContext);
      pluginsByName.put(pluginDescriptor.getPluginName(), plugin);

      PluginGoal[] goals = plugin.getGoals();

      // Exactly one goal, MESSAGE_SYNC, is accepted. A plugin declaring MESSAGE_SYNC together with
      // another goal is rejected too.
      if (goals.length == 1 && PluginGoal.MESSAGE_SYNC.equals(goals[0])) {
        if (plugin instanceof MessageSynchronizationPlugin) {
          messageSyncPluginsByName.put(pluginDescriptor.getPluginName(), (MessageSynchronizationPlugin) plugin);
          pluginsByGoal.get(PluginGoal.MESSAGE_SYNC).add(pluginDescriptor);
        } else {
          throw new InsufficientConfigurationException("Plugin does not implement MessageSynchronizationPlugin " +
              "interface. Plugin class: '" + plugin.getClass().getCanonicalName() + "'");
        }
      } else {
        String exceptionInfo = "This service can only handle plugins with the " + PluginGoal.MESSAGE_SYNC +
            " goal. Found Plugin descriptor with goals: " + Arrays.toString(goals);
        throw new InsufficientConfigurationException(exceptionInfo);
      }
    }
  }

  @Override
  public void start() {
    super.start();
  }

  @Override
  public void stop() {
    super.stop();
  }

  public List<Message> getSmallMessagesForDest(AddressableEntity<?> destination, int numberMessages) {
    List<Message> messages = new ArrayList<>();
    // Each plugin is asked only for what is still missing. With numberMessages 10, if the first
    // plugin returns 4, the next is asked for 6. Collection stops once exactly numberMessages are
    // gathered.
    for (MessageSynchronizationPlugin syncPlugin: messageSyncPluginsByName.values()) {
      List<Message> additionalMsgs = syncPlugin.getSmallMessagesForDest(destination, numberMessages -
          messages.size());
      messages.addAll(additionalMsgs);
      if (messages.size() == numberMessages) {
        return messages;
      }
    }

    return messages;
  }

  public List<Message> getHighPriorityMessagesForDest(AddressableEntity<?> destination, int numberMessages) {
    List<Message> messages = new ArrayList<>();
    for (MessageSynchronizationPlugin syncPlugin : messageSyncPluginsByName.values()) {
      List<Message> additionalMsgs = syncPlugin.getHighPriorityMessagesForDest(destination, numberMessages -
          messages.size());
      messages.addAll(additionalMsgs);
      if (messages.size() == numberMessages) {
        return messages;
      }
    }

    return messages;
  }

  public Set<Message> getMessagesForGroups(Set<Group<?>> groups) {
    // A set, so a message returned by more than one plugin appears once, as judged by Message
    // equality.
    Set<Message> messages = new HashSet<>();
    for (MessageSynchronizationPlugin syncPlugin : messageSyncPluginsByName.values()) {
      List<Message> additionalMsgs = syncPlugin.getMessagesForGroups(groups);
      messages.addAll(additionalMsgs);
    }

    return messages;
  }

  @Override
  public boolean process(InfoFlowPolicyTask task, Message message) {
    /*
      Check to see if message gets held in sync service,
      return false if we held the message
     */
    boolean stored = storeMessage(message);
    if (!stored) {
      LOGGER.warn("Synchronization Service has no plugin that is applicable to this message, so it wasn't stored. Message={}", message);
    }
    // storeMessage returns true when a plugin held the message, so a true result here means no
    // plugin held it.
    return !stored;
  }

  /**
   * Check the message against contained plugins and hold the message in the first applicable plugin.
   * @param message Message to store
   * @return True if a plugin was applicable and was able to store the message.
   */
  public boolean storeMessage(Message message) {
    boolean foundPlugin = false;
    // Iteration follows configuration order. When several plugins are applicable, the one
    // configured first holds the message, and only that single plugin holds it.
    for (Map.Entry<String, MessageSynchronizationPlugin> entry: messageSyncPluginsByName.entrySet()) {
      MessageSynchronizationPlugin syncPlugin = entry.getValue();
      try {
       if (syncPlugin.isApplicableTo(message)) {
          long processTime = System.currentTimeMillis();
          message.recordProvenanceEvent(new PluginExecutionAuditRecord(entry.getKey(), processTime, processTime));
          syncPlugin.hold(message);
          foundPlugin = true;
          break;
        }
      } catch (MalformedMetadataException e) {
        LOGGER.warn("MalformedMetadata {}",e);
      }
    }

    // Don't hold the Group destinations of this message, since we can reconstruct the group when delivering the
    // message to its final destination
    message.getDestinations().removeIf(dest -> Group.class.isAssignableFrom(dest.getClass()));

    // Group destinations have been stripped whether or not any plugin held the message, and only
    // after hold() has received it.
    return foundPlugin;
  }

  /**
   * Every plugin is asked to drop its messages for the endpoint; there is no early exit.
   */
  public void dropMessagesForEndpoint(AddressableEntity<?> endpoint) {
    for (Map.Entry<String, MessageSynchronizationPlugin> entry: messageSyncPluginsByName.entrySet()) {
      MessageSynchronizationPlugin syncPlugin = entry.getValue();
      syncPlugin.dropMessagesForDestination(endpoint);
    }
  }
  @Override
  public ServiceType getServiceType() {
    return ServiceType.SynchronizationService;
  }
}
