/*
 * Counts disposed messages by reason (filtered, no branch, intentional and exception) and writes
 * the four totals to the shared common store whenever stop or reportCounts runs. configure chooses
 * a base key, either a configured string array or the default disposal event key, and takes the
 * store from the context. initialize then builds one storage key per reason by appending a sub key
 * to the base key. start zeroes the counters and opens the counting window. Calls must come in the
 * order configure, initialize, start, then stop, since each step relies on fields set by the one
 * before.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.MessageDisposalPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.StartablePlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.storage.CommonStore;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An implementation of Disposal Plugin, used to keep track of number of times messages were
 * disposed.
 *
 */
public class MessageDisposalCounterPlugin implements MessageDisposalPlugin, StartablePlugin {

  /** the configuration attribute used to register message disposal count */
  public static final String DISPOSAL_EVENT_ATTR_NAME =
      "string array to register message disposal count under";
  /**
   * The base key used when the configuration does not supply one.
   */
  private static final String[] DEFAULT_EVENT_KEY = EventName.MSG_DISPOSAL.getEventKey();

  private static final String SUB_KEY_FILTERED = "filtered";
  private static final String SUB_KEY_NO_BRANCH = "no branch";
  private static final String SUB_KEY_INTENTIONAL = "intentional";
  private static final String SUB_KEY_EXCEPTION = "exception";

  /** The sub keys uses to identify the counter in storage */
  public static final String[] SUB_KEYS = { SUB_KEY_FILTERED, SUB_KEY_NO_BRANCH,
      SUB_KEY_INTENTIONAL, SUB_KEY_EXCEPTION };

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES =
      new HashSet<AttributeDescription>();
  private static final Set<AttributeDescription> GEN_MSG_ATTRIBUTES =
      new HashSet<AttributeDescription>();
  private static final Set<AttributeDescription> REQUIRED_MSG_ATTRIBUTES =
      new HashSet<AttributeDescription>();

  /**
   * Shared by all instances, which is why getGoals hands out clones.
   */
  private static final PluginGoal[] PLUGIN_GOALS = { PluginGoal.MESSAGE_DISPOSAL };

  /**
   * Running totals per disposal reason. They change only inside the synchronized dispose methods
   * and are reset by start.
   */
  private long countFiltered = 0;
  private long countNoBranch = 0;
  private long countIntentional = 0;
  private long countException = 0;
  private boolean started = false;

  /**
   * The base key set by configure. The four arrays after it are each this key plus one sub key,
   * built in initialize.
   */
  private String[] eventName;
  private String[] filteredEventName;
  private String[] noBranchEventName;
  private String[] intentionalEventName;
  private String[] exceptionEventName;

  private CommonStore commonStore;

  static {
    // Declares the one configuration attribute the plugin reads, with Array as its type.
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(DISPOSAL_EVENT_ATTR_NAME,
        "String Array", false, Array.class, false));
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext ctx)
      throws InsufficientConfigurationException {

    // If the key is absent, the default is used. If the value is present but not a String array,
    // the failed cast is reported as insufficient configuration naming the attribute.
    if (configurationOptions.containsKey(DISPOSAL_EVENT_ATTR_NAME)) {
      try {
        this.eventName =
            (String[]) configurationOptions.get(DISPOSAL_EVENT_ATTR_NAME);
      } catch (ClassCastException e) {
        throw new InsufficientConfigurationException("Need String Array", e,
            new String[] { DISPOSAL_EVENT_ATTR_NAME });
      }
    } else {
      this.eventName = DEFAULT_EVENT_KEY;
    }
    // The store is saved in either branch, because reportCounts writes to it later.
    this.commonStore = ctx.getCommonStore();
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // Example: for eventName {"a","b"}, n is 2, so copyOf returns a copy of length 3 with a null
    // slot at index 2, which then becomes "filtered", giving {"a","b","filtered"}. The base array
    // itself is left unchanged. configure must have run first.
    int n = this.eventName.length;

    this.filteredEventName = Arrays.copyOf(eventName, n + 1);
    this.filteredEventName[n] = SUB_KEY_FILTERED;

    this.noBranchEventName = Arrays.copyOf(eventName, n + 1);
    this.noBranchEventName[n] = SUB_KEY_NO_BRANCH;

    this.intentionalEventName = Arrays.copyOf(eventName, n + 1);
    this.intentionalEventName[n] = SUB_KEY_INTENTIONAL;

    this.exceptionEventName = Arrays.copyOf(eventName, n + 1);
    this.exceptionEventName[n] = SUB_KEY_EXCEPTION;
  }

  @Override
  public boolean isApplicableTo(Message msg) throws MalformedMetadataException {
    return true;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return REQUIRED_MSG_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return GEN_MSG_ATTRIBUTES;
  }

  @Override
  public PluginGoal[] getGoals() {
    // Returns a clone so that callers cannot alter the shared static array.
    return PLUGIN_GOALS.clone();
  }

  @Override
  public synchronized void disposeFiltered(Message msg, FilterPlugin failedFilter) {
    // Disposals are counted only between start and stop. Any arriving outside that window are not
    // counted. The gateway's worker threads dispose of messages at the same time, so the counting
    // and reporting methods share the plugin's lock and no increment is lost.
    if (this.started) {
      this.countFiltered += 1;
    }
  }

  @Override
  public synchronized void disposeNoBranch(Message msg, UUID choiceNodeUUID) {
    if (this.started) {
      this.countNoBranch += 1;
    }
  }

  @Override
  public synchronized void disposeIntentional(Message msg) {
    if (this.started) {
      this.countIntentional += 1;
    }
  }

  @Override
  public synchronized void disposeException(Message msg, Exception exception) {
    if (this.started) {
      this.countException += 1;
    }
  }

  @Override
  public void start() {
    // Zeroing here makes each start-to-stop window count from nothing, and totals from an earlier
    // window are lost unless they were reported first.
    this.countFiltered = 0;
    this.countNoBranch = 0;
    this.countIntentional = 0;
    this.countException = 0;
    this.started = true;
  }

  /**
   * try to write the counter values to storage
   */
  public synchronized void reportCounts() {
    // Each total is stored as a Long under its own key. Holding the lock means all four come from
    // the same moment, with no increment landing between writes. configure and initialize must
    // have run first.
    this.commonStore.storeValue(Long.valueOf(this.countFiltered), this.filteredEventName);
    this.commonStore.storeValue(Long.valueOf(this.countNoBranch), this.noBranchEventName);
    this.commonStore.storeValue(Long.valueOf(this.countIntentional), this.intentionalEventName);
    this.commonStore.storeValue(Long.valueOf(this.countException), this.exceptionEventName);
  }

  @Override
  public void stop() {
    // The flag is cleared before reporting, so disposals after this point are not counted and the
    // stored totals are final for the window.
    this.started = false;
    this.reportCounts();
  }

  @Override
  public boolean isStarted() {
    return this.started;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map =
        new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
    // Same single entry as the other disposal plugins: the base Payload class mapped to null.
    map.put(Payload.class, null);
    return map;
  }
}
