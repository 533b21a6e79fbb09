/*
 * Simulates a client whose connection depends on the simulated broken endpoint: it creates
 * messages and injects them into the orchestrator instead of sending them itself. Messages go from
 * dependentConnection either to brokenConnection or to each endpoint in a caller-supplied list,
 * each carrying a numbered string payload and a provenance record. send does nothing, so messages
 * routed to this plugin are dropped. It also listens for the close-connection event and records
 * that it arrived in a flag. configure must run before any release method, and setRegistry before
 * start.
 */
package com.bbn.roger.plugin.core.io.client;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Alex Sample",
    description = "Simulates a client with a connection that depends on a broken connection"
)
public class DependentClient implements NetworkCommunicationPlugin, EventListener {

  /**
   * Becomes true once a close-connection event arrives; nothing in this class resets it.
   */
  private AtomicBoolean closeConnection = new AtomicBoolean(false);
  private NetworkPluginRegistry registry;
  private String name;
  private EventManager eventManager;
  private MessageStatusMonitor monitor;
  private Orchestrator orchestrator;
  private AtomicBoolean started = new AtomicBoolean(false);
  private AddressableEntity dependentConnection = new AddressableEntity("dependentConnection00");
  private AddressableEntity brokenConnection = new AddressableEntity("brokenConnection00");
  /**
   * Starts empty, so releaseCustomMessagesToOrchestrator sends nothing until setCustomDestinations
   * is called.
   */
  private List<AddressableEntity> customDestinations = new ArrayList<>();

  private static final Logger LOGGER = LoggerFactory
      .getLogger(DependentClient.class);

  @Override
  public void eventReceived(String[] topic, Object event) {
    // Topics are compared element by element; any other topic is ignored.
    if (Arrays.equals(topic, EventName.CLOSE_CONNECTION.getEventKey())) {
      closeConnection.set(true);
    }
  }

  /**
   * Static, so numbering is shared by every instance and runs on across calls: the first message
   * gets "Message #0", the next "Message #1".
   */
  private static int messageCounter = 0;

  /**
   * One message from dependentConnection to brokenConnection, normally received by
   * ConnectionBrokenSimulatorClient.
   */
  public void releaseMessageToOrchestrator() {
    final Message message = new Message();
    message.setSource(this.dependentConnection, this.dependentConnection);
    message.addDestination(this.brokenConnection);
    message.setPayload(new StringPayload("Message #" + (messageCounter++)));
    message
        .recordProvenanceEvent(new PluginExecutionAuditRecord(this.name, System.currentTimeMillis(),
            System.currentTimeMillis()));
    this.orchestrator.messageReceived(message);
  }

  /**
   * Builds one separate message per destination, each with its own number; after one earlier
   * release, two destinations get "Message #1" and "Message #2".
   */
  public void releaseCustomMessagesToOrchestrator() {
    for (AddressableEntity dest : customDestinations) {
      final Message message = new Message();
      message.setSource(this.dependentConnection, this.dependentConnection);
      message.addDestination(dest);
      message.setPayload(new StringPayload("Message #" + (messageCounter++)));
      message.recordProvenanceEvent(
          new PluginExecutionAuditRecord(name, System.currentTimeMillis(),
              System.currentTimeMillis()));
      this.orchestrator.messageReceived(message);
    }
  }

  /**
   * Keeps the caller's list rather than a copy; a null list makes the next custom release throw
   * NullPointerException.
   */
  public void setCustomDestinations(List<AddressableEntity> endpoints) {
    this.customDestinations = endpoints;
  }

  /**
   * Messages routed to this plugin are discarded without reporting status.
   */
  public void send(Message message) throws SendFailedException {
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public PluginType getType() {
    return PluginType.Client;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return new HashSet<>();
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return new HashSet<>();
  }

  @Override
  public String getRegistryType() {
    return String.class.getName();
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public void setRegistry(NetworkPluginRegistry registry) {
    this.registry = registry;
    LOGGER.info("Registry {}", registry);
  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor messageStatusMonitor) {
    this.monitor = messageStatusMonitor;
  }

  @Override
  public void start() {
    // Registers under dependentConnection's id; setRegistry must run first.
    this.registry.register(this, this.dependentConnection.getEntity());
    this.started.set(true);
  }

  @Override
  public void stop() {
    this.started.set(false);
  }

  @Override
  public boolean isStarted() {
    return this.started.get();
  }

  @Override
  public void configure(Map<String, Object> map, PluginContext pluginContext)
      throws InsufficientConfigurationException {
    // Fails fast if the context, orchestrator or event manager is null; the map is ignored.
    PluginContext context = Objects.requireNonNull(pluginContext, "Plugin context cannot be null");
    this.orchestrator = Objects.requireNonNull(context.getOrchestrator(),
        "Orchestrator cannot be null");
    this.eventManager = Objects.requireNonNull(context.getDefaultEventManager(),
        "Event manager cannot be null");

  }

  @Override
  public void initialize() throws RogerInstantiationException {
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return new HashSet<>();
  }

}
