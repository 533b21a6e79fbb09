/*
 * Tracks which destinations have lost connectivity and retries them one small message at a time.
 * The messages come from the disruption-tolerance prioritizer and go back to the orchestrator as
 * retry sends, both on a schedule and on connectivity or sent-message events. configure must run
 * before initialize, because initialize registers with the event manager obtained in configure.
 * setDisruptionTolerancePrioritizer must be called before any event or execute reaches
 * tryToSendTo. Two synchronized sets hold the state: destinations known to be down, and
 * destinations whose link came back and are still being drained. The scheduling fields are plain
 * holders, read back through their getters.
 */
package com.bbn.roger.testutils;

import com.bbn.roger.bridge.DisruptionTolerancePrioritizer;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.disruption_tolerance.DisruptionToleranceConfig;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.background.ScheduledBackgroundPlugin;
import com.bbn.roger.plugin.background.SchedulingMode;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic healer Manager implementation.
 **/
@Deprecated
public class BasicDisruptionHealerPlugin implements EventListener, ScheduledBackgroundPlugin {

  /** Topic for CONNECTION event messages. **/
  public static final String[] CONNECTION_EVENT =
      EventName.CONNECTIVITY_CONFIRMED.getEventKey();

  /** Topic for MESSAGE_SENT event messages. **/
  public static final String[] MESSAGE_SENT_EVENT =
      EventName.MSG_SENT.getEventKey();

  // logger
  private static final Logger LOGGER = LoggerFactory
      .getLogger(BasicDisruptionHealerPlugin.class);
  /**
   * No attribute is added to this set in this class, so it is returned empty.
   */
  private static final Set<AttributeDescription> CONFIG_ATTRIBUTES =
      new HashSet<>();
  private static final Set<AttributeDescription> REQ_MSG_ATTRIBUTES =
                new HashSet<>();

  static {
    // Describes a required, list-valued destinations attribute.
    REQ_MSG_ATTRIBUTES.add(
      new AttributeDescription("destinations", "message destination(s)", true, List.class, false));
  }

  // data members
  private Orchestrator orchestrator;
  private EventManager eventManager;
  private DisruptionTolerancePrioritizer dtPrioritizer;
  /**
   * Destinations that reported connectivity lost and have not since been confirmed or had a
   * message sent. execute retries each of them on every run.
   */
  private final Set<AddressableEntity> brokenConnections =
      Collections.synchronizedSet(new HashSet<AddressableEntity>());
  /**
   * Destinations that were broken and then confirmed connected. While a destination is here, each
   * sent-message event pulls its next queued message, so its backlog drains one message per send.
   */
  private final Set<AddressableEntity> synchingConnections =
      Collections.synchronizedSet(new HashSet<AddressableEntity>());

  private SchedulingMode mode;
  private long period;
  private long initialDelay;
  private Date date;
  private DateFormat dateFormat;

  /**
   * Default constructor.
   **/
  public BasicDisruptionHealerPlugin() {

  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIG_ATTRIBUTES;
  }

  @Override
  public void configure(final Map<String, Object> configurationOptions,
      final PluginContext context) throws InsufficientConfigurationException {
    orchestrator = context.getOrchestrator();
    eventManager = context.getDefaultEventManager();
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // eventReceived compares each topic against the connectivity-lost, connectivity-confirmed and
    // sent-message keys, and ignores any other topic.
    eventManager.registerListener(this, EventName.CONNECTIVITY.getEventKey());
    eventManager.registerListener(this, EventName.MSG_SENT.getEventKey());
    LOGGER.warn(
      "This plug-in is meant for testing only. It should not be used in a "
      + "ROGER deployment");
  }

  public void setDisruptionTolerancePrioritizer(DisruptionTolerancePrioritizer dtPrioritizer) {
    this.dtPrioritizer = dtPrioritizer;
  }

  @Override
  public void execute() {
    Set<AddressableEntity> snapshot;
    // Copies the set under its own lock, because iterating a synchronized set needs manual
    // locking. Sending from the copy keeps the lock free, so eventReceived can change the set
    // while retries run.
    synchronized (brokenConnections) {
      snapshot = new HashSet<>(brokenConnections);
    }
    for (AddressableEntity dest : snapshot) {
      LOGGER.debug("trying to send to {}",dest);
      tryToSendTo(dest);
    }
  }

  private void tryToSendTo(AddressableEntity dest) {
    // Asks for at most one small message. An empty list means nothing is queued for this
    // destination, and nothing is sent.
    List<Message> messages =
            dtPrioritizer.getSmallMessagesForDest(dest, 1);
    if (!messages.isEmpty()) {
      LOGGER.debug("giving message to orchestrator for dest {}", dest);
      orchestrator.messageGenerated(messages.get(0), GeneratedMessageAction.RETRY_SEND);
    }
  }

  @Override
  public boolean isHighPriority() {
    return true;
  }

  public void setDisruptionTolerantNetworks(final Set<DisruptionToleranceConfig> set) {
    /* stub. no-op. */
  }

  @Override
  public void eventReceived(String[] topic, Object event) {
    LOGGER.debug("Event {} with topic {}", event, topic);
    // For all three handled topics, the event object is cast to the destination.
    AddressableEntity dest = (AddressableEntity) event;
    if (Arrays.equals(EventName.CONNECTIVITY_LOST.getEventKey(), topic)) {
      // A lost link marks the destination down and ends any drain in progress for it.
      brokenConnections.add(dest);
      synchingConnections.remove(dest);
    } else if (Arrays.equals(EventName.CONNECTIVITY_CONFIRMED.getEventKey(), topic)) {
      // A confirmation after a loss moves the destination from broken to draining. A confirmation
      // for a destination never marked broken leaves both sets alone but still tries one send.
      if (brokenConnections.contains(dest)) {
        synchingConnections.add(dest);
        brokenConnections.remove(dest);
      }
      tryToSendTo(dest);
    } else if (Arrays.equals(EventName.MSG_SENT.getEventKey(), topic)) {
      // remove returns true when dest was marked broken, so a reported send to a broken
      // destination clears that mark and triggers the next send. For a draining destination every
      // reported send triggers the next one: three queued messages go out one after another, each
      // after the previous send is reported.
      if ((brokenConnections.remove(dest)) || (synchingConnections.contains(dest))) {
        tryToSendTo(dest);
      }
    }
  }

  @Override
  public SchedulingMode getMode() {
    return this.mode;
  }

  @Override
  public long getPeriod() {
    return this.period;

  }

  @Override
  public long getInitialDelay() {
    return this.initialDelay;
  }

  @Override
  public Date getDate() {
    return this.date;
  }

  public DateFormat getDateFormat() {
    return this.dateFormat;
  }

  @Override
  public void setMode(SchedulingMode mode) {
    this.mode = mode;

  }

  @Override
  public void setPeriod(long period) {
    this.period = period;

  }

  @Override
  public void setInitialDelay(long initialDelay) {
    this.initialDelay = initialDelay;

  }

  @Override
  public void setDate(Date date) {
    this.date = date;
  }

  @Override
  public void setDateFormat(DateFormat dateFormat) {
    this.dateFormat = dateFormat;

  }
}
