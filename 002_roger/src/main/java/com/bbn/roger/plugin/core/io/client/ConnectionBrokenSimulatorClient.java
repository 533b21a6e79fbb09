/*
 * Simulates a client whose link to an endpoint can be broken and restored on demand, reporting
 * each outcome to the message status monitor. Control calls such as connectivityLost,
 * sendMessageFailed, connectivityConfirmed and sendMessageSucceeded set two flags, disrupted and
 * nextMessageShouldFail, which send reads to decide whether a message is reported as failed or
 * succeeded. Every message passed to send is recorded in a list guarded by messagesLock, and
 * waitForMessages blocks until that list reaches an expected size or a timeout runs out.
 * setMessageStatusMonitor and setRegistry must come before the control calls and start, and
 * configure before releaseMessageToOrchestrator.
 */
package com.bbn.roger.plugin.core.io.client;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Alex Sample",
    description = "Simulates a client that has lost its" +
        " connection to an endpoint"
)
public class ConnectionBrokenSimulatorClient implements NetworkCommunicationPlugin {

  private EventManager eventManager;
  private Orchestrator orchestrator;
  /**
   * These entity ids match the ones in DependentClient, so messages addressed there reach this
   * plugin; brokenConnection's id is also the registry key used in start.
   */
  private AddressableEntity dependentConnection = new AddressableEntity("dependentConnection00");
  private AddressableEntity brokenConnection = new AddressableEntity("brokenConnection00");
  private String name;
  private NetworkPluginRegistry registry;
  private MessageStatusMonitor monitor;
  private AtomicBoolean started = new AtomicBoolean(false);
  /**
   * Messages recorded by send, read and cleared only while holding messagesLock.
   */
  private List<Message> messages = new ArrayList<>();
  private AtomicInteger messageCounter = new AtomicInteger(0);

  /**
   * While true, every send is reported to the monitor as failed.
   */
  private AtomicBoolean disrupted = new AtomicBoolean(false);
  private final Object messagesLock = new Object();

  private static final Logger LOGGER = LoggerFactory
      .getLogger(ConnectionBrokenSimulatorClient.class);

  /**
   * Arms one failure: the first send while not disrupted fails and sets disrupted, which then
   * keeps later sends failing.
   */
  private AtomicBoolean nextMessageShouldFail = new AtomicBoolean(false);

  public void connectivityLost() {
    monitor.connectivityLost(this.brokenConnection, this.getType(), this.getName());
    disrupted.set(true);
  }

  public void sendMessageFailed() {
    nextMessageShouldFail.set(true);
  }

  /**
   * Clears disrupted but leaves nextMessageShouldFail armed, so if it was set, the next send fails
   * and disrupts again.
   */
  public void connectivityConfirmed() {
    monitor.connectivityConfirmed(this.brokenConnection, this.getType(), this.getName());
    disrupted.set(false);
  }

  /**
   * Same as above, but reports the given endpoint instead of brokenConnection.
   */
  public void connectivityConfirmed(AddressableEntity endpoint) {
    monitor.connectivityConfirmed(endpoint, this.getType(), this.getName());
    disrupted.set(false);
  }

  /**
   * Both flags are cleared before sending, so the message goes through send's success branch and
   * is also added to the recorded list.
   */
  public void sendMessageSucceeded() throws SendFailedException {
    LOGGER.info("Sending succeeded!");
    final Message message = new Message();
    message.setSource(this.dependentConnection, this.dependentConnection);
    message.addDestination(this.brokenConnection);
    message.recordProvenanceEvent(new PluginExecutionAuditRecord(this.getClass().getName(),
        System.currentTimeMillis(),
        System.currentTimeMillis()));
    nextMessageShouldFail.set(false);
    disrupted.set(false);
    this.send(message);
  }

  /**
   * Goes the other way from brokenConnection to dependentConnection and enters the orchestrator
   * directly, not through send; needs configure to have set the orchestrator.
   */
  public void releaseMessageToOrchestrator() {
    final Message message = new Message();
    message.setSource(this.brokenConnection, this.brokenConnection);
    message.addDestination(this.dependentConnection);
    message
        .recordProvenanceEvent(new PluginExecutionAuditRecord(name, System.currentTimeMillis(),
            System.currentTimeMillis()));
    this.orchestrator.messageReceived(message);
  }

  /**
   * timeout is in milliseconds. Each wait can last the full timeout and is woken early by send's
   * notifyAll, so the total can pass timeout: with expectedVal 2, timeout 1000 and one message at
   * 300 ms, the next wait may run to about 1300 ms. Math.abs keeps elapsed time positive if the
   * clock moves back.
   */
  public List<Message> waitForMessages(int expectedVal, int timeout, String expectation) {
    synchronized (this.messagesLock) {
      long start = System.currentTimeMillis();
      while (this.messages.size() < expectedVal &&
          Math.abs(System.currentTimeMillis() - start) < timeout) {
        try {
          this.messagesLock.wait(timeout);
        } catch (InterruptedException e) {
          // The interrupt is logged and the loop keeps waiting.
          LOGGER.error("Caught InterruptedException");
        }
      }

      // On timeout only an error is logged; the caller still gets the list and must check its
      // size.
      if (messages.size() < expectedVal) {
        LOGGER.error("Timed out waiting for {}", expectation);
      }
      LOGGER.info("Done waiting");
      // Returns the shared list itself, so later sends change what the caller holds.
      return this.messages;
    }
  }

  /**
   * Call between scenarios so expected counts in waitForMessages start from zero.
   */
  public void reset() {
    synchronized (this.messagesLock) {
      this.messages.clear();
    }
  }

  @Override
  public void send(Message message) throws SendFailedException {
    // Recording and waking waiters happen first, whatever outcome is reported below.
    synchronized (this.messagesLock) {
      this.messages.add(message);
      LOGGER.debug("Received message #" + this.messages.size());
      this.messagesLock.notifyAll();
    }

    // Example: nextMessageShouldFail true, disrupted false gives a failure and sets disrupted; the
    // next send then fails through the second branch until a confirm or success call clears
    // disrupted.
    if (nextMessageShouldFail.get() && !disrupted.get()) {
      monitor.sendMessageFailed(message, this.getType(), this.getName());
      disrupted.set(true);
    } else if (disrupted.get()) {
      monitor.sendMessageFailed(message, this.getType(), this.getName());
    } else {
      LOGGER.info("CALLING MESSAGE SUCCEEDED");
      monitor.sendMessageSucceeded(message, this.getType(), this.getName());
    }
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
  public void setRegistry(NetworkPluginRegistry networkPluginRegistry) {
    this.registry = networkPluginRegistry;
  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor messageStatusMonitor) {
    this.monitor = messageStatusMonitor;
  }

  @Override
  public void start() {
    // Registers under brokenConnection's id; setRegistry must have run or this throws
    // NullPointerException.
    this.registry.register(this, this.brokenConnection.getEntity());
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
    // Fails fast if the context, orchestrator or event manager is null; the configuration map is
    // ignored.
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
