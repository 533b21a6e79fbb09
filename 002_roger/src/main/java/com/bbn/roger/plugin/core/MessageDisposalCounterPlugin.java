/*
 * Counts message disposals in the common store, keeping one counter per cause: filtered, no
 * branch, intentional and exception. configure picks the key prefix, either a configured String
 * array or the default disposal event key, and takes the common store. initialize must follow
 * configure, because it builds the four full keys by appending each cause to that prefix. Each
 * dispose callback is synchronized and checks a per-cause flag, so its first call writes 1 and
 * later calls add 1 atomically.
 */
package com.bbn.roger.plugin.core;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.MessageDisposalPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
  author = "Jordan Vale",
  description =
      "Reports a count (using common store) of each type of disposed message cause."
          + " All keys start with 'com', 'bbn', 'roger', 'message disposal'."
          + " The last string in the key specifies the type of message disposal: "
          + "'filtered', 'no branch' (in the IFP), 'intentional', or 'exception'"
)
public class MessageDisposalCounterPlugin implements MessageDisposalPlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(MessageDisposalCounterPlugin.class);

  /**
   * Configuration name of the optional key-prefix option.
   */
  public static final String DISPOSAL_EVENT_ATTR_NAME = "String array";

  // Default event key to append on
  private static final String[] DEFAULT_EVENT_KEY = EventName.MSG_DISPOSAL.getEventKey();

  private static final String SUB_KEY_FILTERED = "filtered";
  private static final String SUB_KEY_NO_BRANCH = "no branch";
  private static final String SUB_KEY_INTENTIONAL = "intentional";
  private static final String SUB_KEY_EXCEPTION = "exception";

  /**
   * The four cause names, each used as the last element of its key.
   */
  public static final String[] SUB_KEYS =
      new String[] {SUB_KEY_FILTERED, SUB_KEY_NO_BRANCH, SUB_KEY_INTENTIONAL, SUB_KEY_EXCEPTION};

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
  private static final Set<AttributeDescription> GEN_MSG_ATTRIBUTES = new HashSet<>();
  private static final Set<AttributeDescription> REQUIRED_MSG_ATTRIBUTES = new HashSet<>();
  /**
   * Shared goal array; getGoals hands out copies of it.
   */
  private static final PluginGoal[] PLUGIN_GOALS =
      new PluginGoal[] {PluginGoal.MESSAGE_DISPOSAL};

  static {
    CONFIGURATION_ATTRIBUTES.add(
        new AttributeDescription(
            DISPOSAL_EVENT_ATTR_NAME,
            "string array to register message disposal count under",
            false,
            Array.class,
            false));
  }

  /**
   * Per-instance flags recording whether this instance has written the first value for each cause;
   * because they start false, a new instance begins each counter by writing 1.
   */
  private volatile boolean storedFiltered = false;
  private volatile boolean storedNoBranch = false;
  private volatile boolean storedIntentional = false;
  private volatile boolean storedException = false;

  /**
   * Prefix for all four keys. It may be the shared default array itself, which initialize copies
   * rather than modifies.
   */
  private String[] eventName;
  private String[] filteredEventName;
  private String[] noBranchEventName;
  private String[] intentionalEventName;
  private String[] exceptionEventName;

  private CommonStore commonStore;

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {

    if (configurationOptions.containsKey(DISPOSAL_EVENT_ATTR_NAME)) {
      try {
        // A value that is not a String[] is reported as InsufficientConfigurationException naming
        // this option.
        eventName = (String[]) configurationOptions.get(DISPOSAL_EVENT_ATTR_NAME);
      } catch (ClassCastException e) {
        throw new InsufficientConfigurationException(
            "Need String Array", e, new String[] {DISPOSAL_EVENT_ATTR_NAME});
      }

    } else {
      // Without the option, all keys are built under the default disposal event key.
      eventName = DEFAULT_EVENT_KEY;
    }

    this.commonStore = context.getCommonStore();
  }


  @Override
  public void initialize() throws RogerInstantiationException {
    // create the keys for each sub_category
    int originalLength = eventName.length;
    // Each key is a copy of the prefix one element longer, with the cause in the new last slot,
    // e.g. prefix ["a","b"] gives ["a","b","filtered"]. Copying leaves the prefix array untouched,
    // and running this before configure would throw NullPointerException because eventName is
    // still null.
    filteredEventName = Arrays.copyOf(eventName, originalLength + 1);
    filteredEventName[originalLength] = SUB_KEY_FILTERED;

    noBranchEventName = Arrays.copyOf(eventName, originalLength + 1);
    noBranchEventName[originalLength] = SUB_KEY_NO_BRANCH;

    intentionalEventName = Arrays.copyOf(eventName, originalLength + 1);
    intentionalEventName[originalLength] = SUB_KEY_INTENTIONAL;

    exceptionEventName = Arrays.copyOf(eventName, originalLength + 1);
    exceptionEventName[originalLength] = SUB_KEY_EXCEPTION;
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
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
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    // Single entry mapping Payload to null.
    map.put(Payload.class, null);
    return map;
  }

  @Override
  public PluginGoal[] getGoals() {
    // Returns a copy, so callers cannot change the shared array.
    return PLUGIN_GOALS.clone();
  }

  @Override
  public synchronized void disposeFiltered(Message message, FilterPlugin filter) {
    // The flag is read before it is set, and synchronization keeps the two steps together. Three
    // filtered disposals therefore leave the store holding 1, then 2, then 3.
    storeOrIncrement(storedFiltered, filteredEventName);
    storedFiltered = true;
  }

  @Override
  public synchronized void disposeNoBranch(Message message, UUID nodeID) {
    storeOrIncrement(storedNoBranch, noBranchEventName);
    storedNoBranch = true;
  }

  @Override
  public synchronized void disposeIntentional(Message message) {
    storeOrIncrement(storedIntentional, intentionalEventName);
    storedIntentional = true;
  }

  @Override
  public synchronized void disposeException(Message message, Exception exception) {
    storeOrIncrement(storedException, exceptionEventName);
    storedException = true;
  }

  /**
   * With increment false the value 1 is stored outright, replacing any earlier value under the
   * key. With increment true the stored value must already be an Integer for the cast to succeed.
   */
  private void storeOrIncrement(boolean increment, String... key) {
    if (increment) {
      commonStore.atomicUpdate(val -> ((Integer) val + 1), key);
    } else {
      commonStore.storeValue(1, key);
    }
  }
}
