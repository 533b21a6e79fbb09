/*
 * Stores messages in a map held in memory, keyed by message id, and tracks a running byte total
 * against a configured capacity. The byte count for each message is the length of its payload
 * bytes. configure must run before any storage call. It converts the KByte capacity to bytes and
 * obtains the common store, plus the event manager when size events are enabled. Every put,
 * update, removal and clear then calls reportSize. Map access and total updates happen while
 * holding the lock on this. Queries and filters are not supported and always throw.
 */
package com.bbn.roger.plugin.core.datastore;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.DatabaseEvent;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.datastore.DataStoreException;
import com.bbn.roger.plugin.datastore.DataStorePlugin;
import com.bbn.roger.plugin.datastore.DataStoreQueryGrammarException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.storage.CommonStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic in-memory datastore. Keeps messages in a map and estimates their size from the
 * bytes of the message payload.
 *
 * This datastore supports collection size events.
 */
@Plugin(
    author = "Alex Placeholder & Casey Example",
    description = "DataStore Plugin using Java Memory",
    dependencies = {}
)
public class InMemoryDataStore implements DataStorePlugin {

  // The configured value is in KBytes; configure multiplies it by 1024 to get maxSizeBytes.
  final public static String MAX_SIZE_DESC = "Maximum desired storage size of the datastore, in KBytes";
  final public static String MAX_SIZE_ATTR_NAME = "max size";
  final public static String GEN_SIZE_EVENTS_ATTR_NAME = "generate size events";
  public final static String CLEAR_DATABASE_ON_SHUTDOWN_ATTR = "clear database when shutdown";

  private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryDataStore.class);

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;
  private static final boolean DEFAULT_SHUTDOWN_CLEAR_DATA = false;
  private static final boolean DEFAULT_GEN_EVENTS = true;

  private boolean clearDataOnShutdown = DEFAULT_SHUTDOWN_CLEAR_DATA;
  // The map is keyed by message id. Each entry keeps the size counted for it when it was stored,
  // so a removal subtracts exactly what was added.
  private Map<String, MessageAndSize> storageMap = new HashMap<>();
  // This always equals the sum of the size estimates in storageMap. It is only changed while
  // holding the lock on this, next to the matching map change.
  private AtomicInteger totalSize = new AtomicInteger(0);
  private long maxSizeBytes;
  private boolean generateSizeEvents = DEFAULT_GEN_EVENTS;
  // Only start and stop change this flag, and only isStarted reads it. The storage methods do not
  // check it.
  private Boolean started = false;
  private String name;
  private EventManager eventManager;
  private CommonStore commonStore;


  /*
   * Initialize the configuration set that lists the parameters this plugin
   * needs to read from a configuration file.
   */
  static {
    CONFIGURATION_ATTRIBUTES = new HashSet<>();
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(MAX_SIZE_ATTR_NAME,
        MAX_SIZE_DESC,
        true, Integer.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(GEN_SIZE_EVENTS_ATTR_NAME,
        "true: this datastore will generate events specifying its size. Default is " + DEFAULT_GEN_EVENTS,
        false, Boolean.class, false));

    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(CLEAR_DATABASE_ON_SHUTDOWN_ATTR,
        "true: data should be removed from the database when this plugin is shutdown. Default is false",
        false, Boolean.class, false));
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException {
    // Multiplying by 1024L makes the arithmetic long. For example, 64 becomes 65536 bytes.
    this.maxSizeBytes = (Integer) configurationOptions.get(MAX_SIZE_ATTR_NAME) * 1024L;
    if (configurationOptions.containsKey(GEN_SIZE_EVENTS_ATTR_NAME)) {
      this.generateSizeEvents = (Boolean) configurationOptions.get(GEN_SIZE_EVENTS_ATTR_NAME);
    }
    //optional
    if (configurationOptions.containsKey(CLEAR_DATABASE_ON_SHUTDOWN_ATTR)) {
      this.clearDataOnShutdown = (boolean) configurationOptions.get(CLEAR_DATABASE_ON_SHUTDOWN_ATTR);
    }

    // get the common store
    // fail if it's null because we need it
    if (context == null) {
      throw new InsufficientConfigurationException("Plugin context is null", new String[0]);
    } else {
      // commonStore must be set here, because reportSize writes to it after every change.
      this.commonStore = context.getCommonStore();
    }

    // The event manager is required only when size events are on, which is also the only case
    // where reportSize uses it.
    if (generateSizeEvents) {
      if (context.getDefaultEventManager() == null) {
        throw new InsufficientConfigurationException("Event manager required for this plugin, but is null", new String[0]);
      }
      this.eventManager = context.getDefaultEventManager();
    }
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public void initialize() throws RogerInstantiationException {
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public void start() {
    this.started = true;
  }

  @Override
  public void stop() {
    this.started = false;
  }

  // Pairs a stored message with its size estimate, so the running total can be adjusted by the
  // same amount on replace or remove.
  private static class MessageAndSize {

    Message message;
    final int sizeEstimate;

    public MessageAndSize(Message msg, int size) {
      message = msg;
      sizeEstimate = size;
    }
  }

  /**
   * Naively estimate the size of a message inside the database. Simply takes the size of the
   * generated payload.
   */
  public int estimateMessageSize(Message msg) {
    // Only the payload bytes are counted. Metadata and destinations add nothing, so an empty
    // payload counts as 0.
    return msg.getPayload().getBytes().length;

  }

  @Override
  public int put(String messageID, Message message) throws DataStoreException {
    // The estimate only reads the message, so it is computed before taking the lock.
    int sizeEst = this.estimateMessageSize(message);
    synchronized (this) {
      MessageAndSize oldEntry = storageMap.get(messageID);
      int oldSize = oldEntry == null ? 0 : oldEntry.sizeEstimate;
      // The entry being replaced is excluded from the check. For example, with maxSizeBytes 1000,
      // a total of 900, an old entry of 100 and a new entry of 150, the check is 900 - 100 + 150 =
      // 950, which fits. The total becomes 950.
      if (totalSize.get() - oldSize + sizeEst > maxSizeBytes) {
        // The exception is thrown before the total or the map changes, so a rejected put leaves
        // the store as it was.
        throw new DataStoreException("Ran out of room! Max size: " + maxSizeBytes + " bytes", null);
      }
      // have enough room to store the item
      totalSize.addAndGet(sizeEst - oldSize);
      storageMap.put(messageID, new MessageAndSize(message, sizeEst));
    }
    // reportSize runs after the lock is released, so it reads totalSize again and may include
    // changes made by other threads in the meantime.
    reportSize();
    return sizeEst;
  }

  /**
   * Report the current size of the database. Publishes an event with the size in KBytes and
   * stores the size and capacity in bytes with the common store.
   */
  public void reportSize() {
    if (generateSizeEvents) {
      // The event carries whole KBytes from integer division. For example, 1500 bytes is reported
      // as 1 and a capacity of 65536 bytes as 64.
      DatabaseEvent databaseEvent = new DatabaseEvent(name, totalSize.get() / 1024, (int) (maxSizeBytes / 1024));
      eventManager.publishEvent(databaseEvent, EventName.DATABASE_EVENT.getEventKey());
    }
    // Unlike the event, the common store gets the exact byte counts for the current size and the
    // capacity, under keys that include the plugin name.
    commonStore.storeValue(this.totalSize.get(), "roger",
        "database",
        "in memory " + name,
        "estimated current size");
    commonStore.storeValue(this.maxSizeBytes, "roger",
        "database",
        "in memory " + name,
        "capacity");
  }

  @Override
  public Message get(String messageID) throws DataStoreException {
    synchronized (this) {
      // A missing id throws rather than returning null.
      if (!storageMap.containsKey(messageID)) {
        throw new DataStoreException("No message found with id " + messageID, null);
      }
      MessageAndSize messageAndSize = storageMap.get(messageID);
      return messageAndSize.message;
    }
  }

  @Override
  public Map<String, Message> query(String DSQLQuery) throws DataStoreException, DataStoreQueryGrammarException {
    throw new DataStoreException("This datastore does not support queries", null);
  }

  @Override
  public void update(String messageID, Message message) throws DataStoreException {
    int newSize = this.estimateMessageSize(message);
    synchronized (this) {
      // The old entry's size is left out of the capacity check, so a replacement of similar size
      // fits even when the store is nearly full. If the new message does not fit, the exception
      // is thrown before anything changes, so the old entry stays stored.
      MessageAndSize oldEntry = storageMap.get(messageID);
      int oldSize = oldEntry == null ? 0 : oldEntry.sizeEstimate;
      if (totalSize.get() - oldSize + newSize > maxSizeBytes) {
        throw new DataStoreException("Ran out of room! Max size: " + maxSizeBytes + " bytes", null);
      }
      // have enough room to store the item
      totalSize.addAndGet(newSize - oldSize);
      storageMap.put(messageID, new MessageAndSize(message, newSize));
    }
    reportSize();
  }

  @Override
  public int removeByKey(String key) throws DataStoreException {
    synchronized (this) {
      if (!storageMap.containsKey(key)) {
        throw new DataStoreException("No message found for key " + key, null);
      }
      MessageAndSize messageAndSize = storageMap.remove(key);
      // The amount subtracted is the stored estimate, not a fresh estimate of the message.
      totalSize.addAndGet(-1 * messageAndSize.sizeEstimate);
    }
    reportSize();
    // The result is always 1 because exactly one key is removed, and a missing key throws instead.
    return 1;
  }

  @Override
  public int removeByFilter(String dsqlQuery) throws DataStoreException, DataStoreQueryGrammarException {
    throw new DataStoreException("This datastore does not support filters", null);
  }

  @Override
  public int clearAllData() throws DataStoreException {
    int messageCount;
    synchronized (this) {
      messageCount = storageMap.size();
      // A new map replaces the old one rather than clearing it, and the total is reset in the same
      // locked section.
      this.storageMap = new HashMap<>();
      this.totalSize.set(0);
    }
    reportSize();
    // Returns the number of messages held just before the clear; an empty store returns 0.
    return messageCount;
  }

  @Override
  public boolean isStarted() {
    return this.started;
  }

  @Override
  public void shutdown() {
    // Clearing at shutdown does not call reportSize, so the event listeners and the common store
    // keep the last values they were given.
    if (clearDataOnShutdown) {
      synchronized (this) {
        int messageCount = storageMap.size();
        this.storageMap = new HashMap<>();
        this.totalSize.set(0);
        LOGGER.info("Shut down in memory datastore, total size was: {}", messageCount);
      }
    }
  }
}
