/*
 * Releases messages held for an endpoint's groups once that endpoint is reported connected.
 * configure wires in the orchestrator, a group-matching utility plugin looked up by its configured
 * name, and the synchronization service proxy, and eventReceived uses all three later. On a
 * connectivity-confirmed event it maps the endpoint to groups and fetches the stored messages for
 * those groups. It then readdresses each message from its groups to that endpoint and resubmits it
 * through the orchestrator, pausing one second after each.
 */
package com.bbn.roger.plugin.core;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.MatchEndpointToGroupsPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.UtilityPluginManager;
import com.bbn.roger.plugin.event.EventListenerPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.synchronization.SynchronizationServiceProxy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
  author = "Morgan Ashby",
  description =
      "This plugin releases messages associated with a specific "
          + "group to the orchestrator. Supports sync-without-disruption."
)
public class GroupBasedReleasePlugin implements EventListenerPlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(GroupBasedReleasePlugin.class);
  /**
   * The only topic handled; eventReceived compares incoming topics against it element by element.
   */
  private static final String[] SUBSCRIPTION = EventName.CONNECTIVITY_CONFIRMED.getEventKey();

  private Orchestrator orchestrator;
  private SynchronizationServiceProxy syncProxy;

  /**
   * Resolved in configure from the configured plugin name and used to map an endpoint to its
   * groups.
   */
  private MatchEndpointToGroupsPlugin groupMatcher;

  private static final String GROUP_MATCHER_ATTR = "group_matcher";

  private static final Set<AttributeDescription> CONFIGURATION_ATTRS = new HashSet<>();

  static {
    CONFIGURATION_ATTRS.add(
        new AttributeDescription(
            GROUP_MATCHER_ATTR,
            "the name of the utility plugin that matches an endpoint to a set of groups",
            true,
            String.class,
            false));
  }

  @Override
  public String[] getSubscription() {
    return SUBSCRIPTION;
  }

  @Override
  public void eventReceived(String[] topic, Object eventObj) {
    // Arrays.equals compares contents, so any other topic is ignored.
    if (Arrays.equals(topic, SUBSCRIPTION)) {
      // The event object is taken to be the endpoint that became reachable; any other type raises
      // ClassCastException here.
      AddressableEntity<?> endpoint = (AddressableEntity) eventObj;
      Set<Group<?>> groups = this.groupMatcher.getGroups(endpoint);
      if (groups == null || groups.isEmpty()) {
        // No groups known for given endpoint: just return.
        return;
      }
      // Retrieve the stored messages for the endpoint's groups.
      Set<Message> messages = this.syncProxy.getMessagesForGroups(groups);
      // Messages are released one at a time on the calling thread, and the pause also follows the
      // last one, so four messages block the caller for about four seconds.
      for (Message message : messages) {
        // Remove the Group destinations from the message so that
        // group matchers don't cause loops.
        Iterator<AddressableEntity<?>> iter = message.getDestinations().iterator();
        while (iter.hasNext()) {
          AddressableEntity<?> dest = iter.next();
          if (dest instanceof Group) {
            // Removing through the iterator deletes entries mid-iteration without the
            // ConcurrentModificationException that standard collections throw for direct removal.
            iter.remove();
          }
        }
        // Address the message to the endpoint that became available.
        message.addDestination(endpoint);
        // Send the message back through the orchestrator, i.e. through
        // the head of the IFP.
        this.orchestrator.messageGenerated(message, GeneratedMessageAction.EXTERNAL_INTERFACE);
        try {
          // Pause between releasing messages.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // Re-setting the interrupt flag keeps the interruption visible to the caller, and the
          // return leaves the remaining messages unreleased.
          LOGGER.error("Caught interrupted exception", e);
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  @Override
  public void configure(Map<String, Object> map, PluginContext pluginContext)
      throws InsufficientConfigurationException {
    // The context, orchestrator and utility plugin manager must be non-null; a null one throws
    // NullPointerException rather than InsufficientConfigurationException.
    Objects.requireNonNull(pluginContext, "plugin context cannot be null");
    this.orchestrator = Objects.requireNonNull(pluginContext.getOrchestrator(),
        "orchestrator cannot be null");
    final UtilityPluginManager upm = Objects.requireNonNull(pluginContext.getUtilityPluginManager(),
        "utility plugin manager cannot be null");
    final String groupMatcherPluginName = (String) map.get(GROUP_MATCHER_ATTR);
    // The named utility plugin must be a MatchEndpointToGroupsPlugin, or the cast throws
    // ClassCastException.
    this.groupMatcher = (MatchEndpointToGroupsPlugin) upm.getPluginByName(groupMatcherPluginName);
    this.syncProxy = pluginContext.getSynchronizationServiceProxy();
    // Only a missing proxy is reported as insufficient configuration.
    if (this.syncProxy == null) {
      throw new InsufficientConfigurationException(
          "SynchronizationServiceProxy is null!", new String[] {});
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRS;
  }
}
