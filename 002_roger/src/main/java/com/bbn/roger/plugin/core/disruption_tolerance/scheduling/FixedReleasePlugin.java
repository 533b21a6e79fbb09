/*
 * Resends a destination's cached messages through the orchestrator at a constant interval. The
 * setters and configure supply the timer, endpoint, action, purpose, prioritizer, callback and
 * orchestrator; start then schedules run after delay. Each run pulls up to numMessages messages
 * from the prioritizer and passes them to release, or for NONE triggers a reconnect, and then
 * schedules itself again after the same delay. The chain ends when stop makes the next run a
 * no-op, or when release finds no messages while the purpose is not DISRUPTED and tells the
 * callback the endpoint is done.
 */
package com.bbn.roger.plugin.core.disruption_tolerance.scheduling;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.DisruptionTolerancePrioritizer;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.disruption_tolerance.MessageSelectionCriteria;
import com.bbn.roger.plugin.disruption_tolerance.NetworkHealthStatus;
import com.bbn.roger.plugin.disruption_tolerance.SelfSchedulingPlugin;
import com.bbn.roger.plugin.disruption_tolerance.SelfSchedulingPluginCallback;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes at a fixed rate every <em>n</em> milliseconds. When this plugin executes, it releases one
 * or more messages to the endpoint defined. If there are no more messages to be transmitted, this
 * plugin reschedules itself to search for more messages until either there apparently are no more
 * messages to be sent and the network connection to the endpoint is reestablished
 */
@Plugin(
    author = "Jordan Ellis",
    description = "Releases messages at a fixed rate"
)
public class FixedReleasePlugin implements SelfSchedulingPlugin {

  /**
   * Supplied by setTimer; start throws NullPointerException if it has not been set.
   */
  private ScheduledThreadPoolExecutor timer;
  /**
   * Latest scheduled run; start cancels it before scheduling, so a restart replaces the chain
   * instead of adding a second one.
   */
  private volatile ScheduledFuture<?> pending;
  private MessageSelectionCriteria action;

  /**
   * Used for the first run and for every reschedule; only configure changes it.
   */
  private long delay = 1000; // in milliseconds, default 1 second
  /**
   * Written by start and stop on caller threads and read by run on a timer thread.
   */
  private boolean started;

  private AddressableEntity endpoint;

  private DisruptionTolerancePrioritizer prioritizer;

  private Orchestrator orchestrator;

  /**
   * Decides in release whether an empty result keeps polling (DISRUPTED) or ends the task.
   */
  private NetworkHealthStatus purpose;

  private int numMessages = 1; // max num messages to release at each execution point
  private SelfSchedulingPluginCallback callback;

  /**
   * Built once in the static block; getConfigurationAttributes returns this same set from every
   * instance.
   */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
  private static final String NUM_MESSAGES_ATTR = "num_messages";
  private static final String DELAY_ATTR = "delay";
  private static final Logger LOGGER = LoggerFactory.getLogger(FixedReleasePlugin.class);

  static {
    // Both attributes are optional, and both are declared as int.
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(NUM_MESSAGES_ATTR,
        "The max number of messages to release at each execution point. Default is 1.", false,
        int.class, false));

    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(DELAY_ATTR,
        "The fixed delay interval at which to execute (in milliseconds)."
            + " Default is 1 second", false, int.class, false));
  }

  @Override
  public void configure(Map<String, Object> map, PluginContext pluginContext)
      throws InsufficientConfigurationException {

    // release needs the orchestrator, so a null context or a null orchestrator fails here with
    // NullPointerException.
    this.orchestrator = Objects.requireNonNull(
        Objects.requireNonNull(pluginContext, "Plugin context cannot be null").getOrchestrator(),
        "Orchestrator cannot be null");

    // Absent keys keep their defaults; a value that is present must be an Integer, or the cast
    // throws ClassCastException. For example, a delay of 5000 spaces the runs 5 s apart.
    if (map.containsKey(NUM_MESSAGES_ATTR)) {
      this.numMessages = (int) map.get(NUM_MESSAGES_ATTR);
    }

    if (map.containsKey(DELAY_ATTR)) {
      this.delay = (int) map.get(DELAY_ATTR);
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    /*
     * do nothing
     */
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public void start() {
    started = true;
    if (pending != null) {
      pending.cancel(false);
    }
    // Even the first run waits a full delay, 1000 ms by default.
    pending = timer.schedule(this, this.delay, TimeUnit.MILLISECONDS);
  }

  @Override
  public void run() {
    // A run still queued after stop returns here without scheduling another, which ends the chain.
    if (started) {
      switch (this.action) {
        case MOST_IMPORTANT:
          LOGGER.debug("Releasing important message(s)...");
          List<Message> priorityMessages = prioritizer
              .getHighPriorityMessagesForDest(endpoint, this.numMessages);
          release(priorityMessages);
          break;
        case SMALLEST:
          LOGGER.debug("Releasing small message(s)...");
          List<Message> smallMessages = prioritizer
              .getSmallMessagesForDest(endpoint, this.numMessages);
          release(smallMessages);
          break;
        // NONE reschedules every time and never calls the callback, so only stop ends it.
        case NONE:
          LOGGER.debug("Prompting NC plugin to reestablish connection to endpoint...");
          prioritizer.triggerReconnectForDest(endpoint);
          LOGGER.debug("Will execute again in: {} ms", this.delay);
          pending = timer.schedule(this, this.delay, TimeUnit.MILLISECONDS);
          break;
        default:
          LOGGER.warn("Unknown action {}", this.action.toString());
          break;
      }
    }
  }

  /**
   * Adds an audit record to each message and hands it back for resending, then picks one of three
   * outcomes. If messages were found, it runs again after delay. If none were found and the
   * purpose is DISRUPTED, it keeps polling. Otherwise it reports completion and schedules nothing.
   */
  private void release(List<Message> messages) {
    if (!messages.isEmpty()) {
      LOGGER.debug("There are cached message(s)");
      for (Message message : messages) {
        // Records this plugin as a provenance event, with start and end both taken at the moment
        // of release.
        message.recordProvenanceEvent(
            new PluginExecutionAuditRecord(this.getClass().getName(), System.currentTimeMillis(),
                System.currentTimeMillis()));
        orchestrator.messageGenerated(message, GeneratedMessageAction.RETRY_SEND);
      }
      LOGGER.debug("Will execute again in: {} ms", this.delay);
      pending = timer.schedule(this, this.delay, TimeUnit.MILLISECONDS);
    } else if (purpose == NetworkHealthStatus.DISRUPTED) {
      LOGGER.debug("There were no cached messages for this disrupted connection, {}. Rescheduling "
          + "myself...", endpoint);
      // Polling at the same interval while disrupted means messages cached later are still picked
      // up.
      pending = timer.schedule(this, this.delay, TimeUnit.MILLISECONDS);
    } else {
      LOGGER.debug("There were no cached messages for this reestablished connection. Finished. "
          + "Connection: {}", endpoint);
      // No schedule follows, so this is the final run unless start is called again.
      callback.onTaskComplete(this.endpoint);
    }
  }

  @Override
  public void stop() {
    // pending is left in place, so one queued run may still fire and then return without acting.
    started = false;
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public NetworkHealthStatus getPurpose() {
    return this.purpose;
  }

  @Override
  public AddressableEntity getEndpoint() {
    return this.endpoint;
  }

  @Override
  public MessageSelectionCriteria getAction() {
    return this.action;
  }

  @Override
  public void setTimer(ScheduledThreadPoolExecutor timer) {
    this.timer = timer;
  }

  @Override
  public void setPurpose(NetworkHealthStatus networkHealthStatus) {
    this.purpose = networkHealthStatus;
  }

  @Override
  public void setEndpoint(AddressableEntity entity) {
    this.endpoint = entity;
  }

  @Override
  public void setAction(MessageSelectionCriteria criteria) {
    this.action = criteria;
  }

  @Override
  public void setDisruptionTolerancePrioritizer(DisruptionTolerancePrioritizer prioritizer) {
    this.prioritizer = prioritizer;
  }

  @Override
  public void setCallback(SelfSchedulingPluginCallback callback) {
    this.callback = callback;
  }
}
