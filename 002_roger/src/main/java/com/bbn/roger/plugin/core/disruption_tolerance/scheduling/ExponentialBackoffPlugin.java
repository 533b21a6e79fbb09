/*
 * Resends a destination's cached messages through the orchestrator and waits longer between
 * attempts each time. The setters and configure supply the timer, endpoint, action, purpose,
 * prioritizer, callback and orchestrator; start then schedules run on the timer. Each run either
 * pulls up to numMessages messages from the prioritizer and passes them to release, or asks the
 * prioritizer to trigger a reconnect, and then schedules itself again using a delay from
 * computeNewDelay. The chain ends when stop clears the started flag, so the next run does nothing,
 * or when release finds no messages while the purpose is not DISRUPTED. Nothing resets delay, so a
 * restart resumes from the last delay.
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Jordan Ellis",
    description = "Releases messages according to an exponential back-off schedule"
)
public class ExponentialBackoffPlugin implements SelfSchedulingPlugin {

  /**
   * Supplied by setTimer; the first run and every reschedule are submitted to this executor.
   */
  private ScheduledThreadPoolExecutor timer;
  /**
   * Latest scheduled run, written by run on timer threads and read by start on the caller's
   * thread; start cancels it so a restart does not leave two chains running.
   */
  private volatile ScheduledFuture<?> pending;
  /**
   * Chooses what run pulls: MOST_IMPORTANT or SMALLEST messages, or NONE to only trigger a
   * reconnect.
   */
  private MessageSelectionCriteria action;

  private long maxDelay = 60000; // in milliseconds, default 1 minute
  private long delay = 0; // start out at zero so that the first execution occurs right away

  /**
   * Atomic because start and stop set it on caller threads while run reads it on timer threads.
   */
  private AtomicBoolean started = new AtomicBoolean(false);

  private AddressableEntity endpoint;

  /**
   * Compared against DISRUPTED in release to decide whether an empty result keeps polling or
   * finishes the task.
   */
  private NetworkHealthStatus purpose;
  private DisruptionTolerancePrioritizer prioritizer;
  private Orchestrator orchestrator;

  private int numMessages = 1; // max num messages to release at each execution point
  private int multiplier = 2; // multiplier for the number of milliseconds in each consecutive delay
                              // default 2
  private SelfSchedulingPluginCallback callback;

  private static final Logger LOGGER = LoggerFactory.getLogger(ExponentialBackoffPlugin.class);

  /**
   * Filled once by the static block and shared by every instance through
   * getConfigurationAttributes.
   */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
  public static final String NUM_MESSAGES_ATTR = "num_messages";
  public static final String MULTIPLIER_ATTR = "multiplier";
  public static final String MAX_DELAY_ATTR = "max_delay";

  /**
   * First non-zero delay, in milliseconds.
   */
  private static final int BASE_DELAY = 1000;

  static {
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(NUM_MESSAGES_ATTR, "The maximum number "
        + "of messages to release at each execution point (default is 1)",
        false, int.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(MULTIPLIER_ATTR, "The multiplier to use "
        + "(default is 2)", false, int.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(MAX_DELAY_ATTR, "The maximum amount "
        + "of time to wait before trying to release another message in milliseconds (default is "
        + "1 minute)", false, int.class, false));
  }

  /**
   * Moves delay one step: 0 becomes BASE_DELAY and any other value is multiplied by multiplier,
   * with every result capped at maxDelay. With the defaults, successive calls give 1000, 2000,
   * 4000 and so on up to 32000; the next product, 64000, is capped to 60000, and 60000 then
   * repeats. With maxDelay 500, the first call gives 500; later calls compute 1000 and cap it back
   * to 500.
   */
  private void computeNewDelay() {
    if (this.delay == 0) {
      this.delay = BASE_DELAY < this.maxDelay ? BASE_DELAY : this.maxDelay;
    } else if (this.delay == BASE_DELAY) {
      long newDelay = this.multiplier * BASE_DELAY;
      this.delay = newDelay < this.maxDelay ? newDelay : this.maxDelay;
    } else {
      long newDelay = this.delay * multiplier;
      this.delay = newDelay < this.maxDelay ? newDelay : this.maxDelay;
    }
    LOGGER.debug("New delay: {}", this.delay);
  }

  @Override
  public void configure(Map<String, Object> map, PluginContext pluginContext)
      throws InsufficientConfigurationException {

    // release needs the orchestrator, so a null context or a null orchestrator fails here with
    // NullPointerException instead of later on a timer thread.
    this.orchestrator = Objects.requireNonNull(
        Objects.requireNonNull(pluginContext, "Plugin context cannot be null").getOrchestrator(),
        "Orchestrator cannot be null");

    // Each attribute is optional and keeps its field default when absent. A value that is present
    // must be an Integer, or the cast throws ClassCastException.
    if (map.containsKey(NUM_MESSAGES_ATTR)) {
      this.numMessages = (int) map.get(NUM_MESSAGES_ATTR);
    }

    if (map.containsKey(MULTIPLIER_ATTR)) {
      this.multiplier = (int) map.get(MULTIPLIER_ATTR);
    }

    if (map.containsKey(MAX_DELAY_ATTR)) {
      // Read as int, which matches the int type declared for this attribute, then widened to long.
      this.maxDelay = (int) map.get(MAX_DELAY_ATTR);
    }

    LOGGER.info("Configured with num messages: {}", this.numMessages);
    LOGGER.info("Configured with multiplier: {}", this.multiplier);
    LOGGER.info("Configured with max delay: {}", this.maxDelay);
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // do nothing
  }

  @Override
  public void run() {
    // A run still queued after stop lands here and returns without scheduling another, which ends
    // the chain.
    if (this.started.get()) {
      switch (this.action) {
        case MOST_IMPORTANT: {
          LOGGER.debug("Releasing important message(s)...");
          // Both selection cases leave the rescheduling to release, which decides from the list it
          // receives.
          List<Message> priorityMessages = prioritizer
              .getHighPriorityMessagesForDest(endpoint, this.numMessages);
          release(priorityMessages);
          break;
        }
        case SMALLEST: {
          LOGGER.debug("Releasing small message(s)...");
          List<Message> smallMessages = prioritizer
              .getSmallMessagesForDest(endpoint, this.numMessages);
          release(smallMessages);
          break;
        }

        // NONE releases nothing, always schedules another run with a longer delay and never calls
        // the callback, so only stop ends it.
        case NONE: {
          LOGGER.debug("Prompting NC plugin to reestablish connection to endpoint...");
          prioritizer.triggerReconnectForDest(endpoint);
          computeNewDelay();
          LOGGER.debug("Will execute again in: {} ms", this.delay);
          pending = timer.schedule(this, this.delay, TimeUnit.MILLISECONDS);
          break;
        }
        default:
          LOGGER.error("Unrecognized action '{}' for exponential back-off plugin",
              this.action.toString());
          break;
      }
    }
  }

  /**
   * Adds an audit record to each message and hands it back for resending, then picks one of three
   * outcomes. If messages were found, it backs off and runs again. If none were found and the
   * purpose is DISRUPTED, it keeps polling. Otherwise it tells the callback the endpoint is done
   * and schedules nothing.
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
      // reschedule to send the next message, if there is one
      computeNewDelay();
      LOGGER.debug("Will execute again in: {} ms", this.delay);
      pending = timer.schedule(this, this.delay, TimeUnit.MILLISECONDS);
    } else if (purpose == NetworkHealthStatus.DISRUPTED) {
      // there are no cached messages, but our purpose was to restore a lost
      // connection, so if we're still disconnected, reschedule with an exponential
      // back off
      LOGGER.debug("I didn't find any cached messages for this endpoint, so I'm rescheduling "
          + "myself");
      // if we're just getting started, initialize the delay to the base
      if (this.delay == 0 || this.delay == BASE_DELAY) {
        // With the defaults, this branch moves delay from 0 to 1000 and from 1000 to 2000. After
        // that it leaves delay unchanged, so polling repeats every 2000 ms, or at whatever larger
        // delay earlier releases reached.
        computeNewDelay();
      }
      LOGGER.debug("Will execute again in: {} ms", this.delay);
      pending = timer.schedule(this, this.delay, TimeUnit.MILLISECONDS);
    } else {
      // If there are no more cached messages and the network connection has been restored,
      // we're done.
      LOGGER.debug("The connection was reestablished and there are no more messages in the cache,"
          + " so my job is done.");
      // No new schedule is made here, so this is the last run unless start is called again.
      callback.onTaskComplete(this.endpoint);
    }
  }

  @Override
  public void start() {
    // The first run is due after the current delay, which means at once for the default of 0, so
    // started is set before it is scheduled. setTimer must come first, or this throws
    // NullPointerException.
    started.set(true);
    if (pending != null) {
      // cancel(false) lets a run that is already executing finish; that run may still reschedule
      // itself, because started is true.
      pending.cancel(false);
    }
    pending = timer.schedule(this, this.delay, TimeUnit.MILLISECONDS);
  }

  @Override
  public void stop() {
    // Only clears the flag; pending is not cancelled, so one queued run may still fire and return.
    started.set(false);
  }

  @Override
  public boolean isStarted() {
    return started.get();
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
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
