/*
 * Watches CoT traffic for one configured UID and publishes an idle event when no matching message
 * has arrived within the configured timeout. configure reads the UID and the timeout and fills the
 * countdown. handleMessage parses each string payload and refills the countdown on a UID match.
 * start launches a timer thread that subtracts 1000 every second, so the timeout counts in
 * milliseconds. The message thread and the timer thread share the countdown, and every read and
 * write of it goes through timerLock.
 */
package com.bbn.roger.plugin.atak;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.cot.CotEventContainer;
import com.bbn.roger.cot.CotParser;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.StartablePlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin
public class AtakIdleEventPublisher implements BasePlugin, StartablePlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(AtakIdleEventPublisher.class);

  public static final String UID_ATTR = "uid";

  public static final String TIMEOUT_ATTR = "timeout";

  /**
   * Topic path for the idle event; the tracked UID is published as the event object.
   */
  public static final String[] EVENT_NAME =
      new String[] {"com", "bbn", "roger", "plugin", "atak", "cotTimeout"};

  private static final Set<AttributeDescription> CONFIG = new HashSet<>();

  static {
    // The two descriptions declare uid as a String and timeout as an Integer, matching the casts
    // in configure.
    CONFIG.add(new AttributeDescription(UID_ATTR, "the UID of the cot events being tracked.", true,
        String.class, false));
    CONFIG.add(new AttributeDescription(TIMEOUT_ATTR,
        "the time window this plugin waits to see an event from the given UID", true, Integer.class,
        false));
  }

  private EventManager eventManager;

  private String uid;

  private long timeout;

  /**
   * Remaining milliseconds before the idle event; guarded by timerLock and reset to timeout on
   * each matching message.
   */
  private long timer;

  private Lock timerLock = new ReentrantLock();

  /**
   * Reports start/stop state through isStarted; the tick task itself does not read it.
   */
  private AtomicBoolean started = new AtomicBoolean(false);

  private Timer timerThread;

  @Override
  public void handleMessage(Message mess) throws TransformFailedException {
    try {
      CotEventContainer cec =
          new CotEventContainer(CotParser.parse(((StringPayload) mess.getPayload()).getContent(),
              true));

      // Only a matching UID refills the countdown; other parseable CoT passes without effect.
      if (cec.getUid().equals(uid)) {
        timerLock.lock();
        timer = timeout;
        timerLock.unlock();
      }
    } catch (DocumentException e) {
      LOGGER.warn("Unable to parse CoT");
      // An unparseable payload raises TransformFailedException and leaves the countdown unchanged.
      throw new TransformFailedException("Unable to parse CoT", e);
    }
  }

  @Override
  public boolean isApplicableTo(Message mess) throws MalformedMetadataException {
    return (mess.getPayload() instanceof StringPayload);
  }

  @Override
  public void configure(Map<String, Object> config, PluginContext context)
      throws InsufficientConfigurationException {
    this.eventManager = Objects.requireNonNull(
        Objects.requireNonNull(context, "Plugin context cannot be null").getDefaultEventManager(),
        "Event manager cannot be null");

    this.uid = (String) config.get(UID_ATTR);
    // The timeout must be an Integer in the config; it is unboxed to int and then widened to long.
    this.timeout = new Long((int) config.get(TIMEOUT_ATTR));

    // Filling the countdown here means it starts full when start runs.
    timerLock.lock();
    timer = this.timeout;
    timerLock.unlock();
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    //No op
  }

  @Override
  public void start() {

    started.set(true);
    final TimerTask task = new TimerTask() {
      @Override
      public void run() {
        // Stays 0 in the publish branch, so the debug line then reports a decrement from 0.
        long oldVal = 0;
        timerLock.lock();
        // Example with timeout 3000: the ticks go 3000 to 2000, 1000, then 0, and the fourth tick
        // publishes; publishing repeats every second until a matching message refills the
        // countdown. A timeout of 1500 goes to 500, then -500, and then publishes.
        if (timer > 0) {
          oldVal = timer;
          timer -= 1000;
        } else {
          // Timer ran out, publish idle event
          eventManager.publishEvent(uid, EVENT_NAME);
        }
        timerLock.unlock();
        LOGGER.debug("Decremented timer from {} to {}", oldVal, timer);
      }
    };
    // Each start creates a new Timer thread; the first tick comes one second after start.
    timerThread = new Timer("atak-idle-event-publisher");
    // runs every 1000ms
    timerThread.scheduleAtFixedRate(task, 1000, 1000);
  }

  @Override
  public void stop() {
    // Cancelling discards the scheduled task; a later start schedules a new one but does not
    // refill the countdown.
    timerThread.cancel();
    started.set(false);
  }

  @Override
  public boolean isStarted() {
    return started.get();
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIG;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    // Declares that the plugin takes a StringPayload and leaves it a StringPayload, the same type
    // isApplicableTo requires.
    map.put(StringPayload.class, StringPayload.class);
    return map;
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
  public PluginGoal[] getGoals() {
    return new PluginGoal[] {PluginGoal.TRANSFORM_PAYLOAD};
  }
}
