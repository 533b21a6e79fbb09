package com.bbn.roger.plugin.core.synchronization;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.DatabaseEvent;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.ReplacementGroupManager;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.UtilityPluginManager;
import com.bbn.roger.plugin.datastore.DataStore;
import com.bbn.roger.plugin.datastore.DataStoreException;
import com.bbn.roger.plugin.disruption_tolerance.MessageSynchronizationPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sourceforge.jFuzzyLogic.FIS;
import net.sourceforge.jFuzzyLogic.rule.Variable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds messages in a datastore it expects to use alone and hands them out per destination,
 * smallest or highest priority first. When a database event shows usage above fullTargetMax,
 * messages with the highest fuzzy drop score are deleted until usage would reach fullTargetMin.
 * Every index change for a message happens under the write lock kept for its ID in messageIdLocks.
 */
@Plugin(author = "Jordan Vale", description = "Message synchronization plugin backed by a datastore that uses "
        + "a fuzzy logic ruleset to determine which messages to drop. ***Assumes it gets its own datastore.",
        dependencies = { "jFuzzyLogic-1.2.1.jar" })
public class FuzzyLogicMessageSyncPlugin implements MessageSynchronizationPlugin, EventListener {
    public static final String DATASTORE_ATTR_NAME = "datastore";
    public static final String FUZZY_RULESET_ATTR_NAME = "fuzzy logic ruleset";
    public static final String DATABASE_FULL_TARGET_MIN = "database full target min";
    public static final String DATABASE_FULL_TARGET_MAX = "database full target max";
    public static final String DATABASE_STORAGE_SIZE_ATTR = "database max size";
    public static final String REPLACEMENT_PLUGIN_NAME = "replacement group plugin";

    public static final String DATABASE_STORAGE_SIZE_DESC_SHORT =
        "Maximum desired storage size of the "
        + "database, in KBytes";
    private static final Logger LOGGER =
        LoggerFactory.getLogger(FuzzyLogicMessageSyncPlugin.class);

    private static final Set<AttributeDescription> CONFIG_ATTRIBUTES =
        new HashSet<>();
    private static final Set<AttributeDescription> REQ_MSG_ATTRIBUTES =
        new HashSet<>();
    private static final Set<AttributeDescription> EMPTY_SET =
        new HashSet<>();
    private static final double DEFAULT_FULL_TARGET_MIN = .75;
    private static final double DEFAULT_FULL_TARGET_MAX = .95;

    // The min and max fractions of the database we
    // should keep full (e.g. 0.75 = 75%)
    private double fullTargetMin = DEFAULT_FULL_TARGET_MIN;
    private double fullTargetMax = DEFAULT_FULL_TARGET_MAX;
    private DataStore datastore;
    private String datastoreName;
    private String fuzzyRuleFile;
    private ThreadLocal<FIS> fuzzySystemLocal;
    private ReplacementGroupManager<?> replacementManager = null;
    // Maps a replacement group key to the IDs stored for it; doReplacement expects at most one ID
    // per group.
    private final Map<Object, Set<UUID>> replacementGroups =
        new ConcurrentHashMap<>();
    // Per destination, infos ordered by payload size (SmallComparator).
    private final ConcurrentMap<AddressableEntity<?>, ConcurrentSkipListSet<FuzzyLogicMessageSyncPlugin.MessageInfo>> storedMessageInfosByDestSmall =
        new ConcurrentHashMap<>();
    // Per destination, infos ordered by descending priority (HPComparator).
    private final ConcurrentMap<AddressableEntity<?>, ConcurrentSkipListSet<FuzzyLogicMessageSyncPlugin.MessageInfo>> storedMessageInfosByDestHP =
        new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, FuzzyLogicMessageSyncPlugin.MessageInfo> messageInfosByID =
        new ConcurrentHashMap<>();

    // One lock per stored message ID. The entry is present exactly while the message is live.
    private final Map<UUID, ReadWriteLock> messageIdLocks =
        new ConcurrentHashMap<>();

    // All stored infos, ordered by drop score, then UUID. dropMessages walks it from the highest
    // score.
    private final ConcurrentSkipListSet<FuzzyLogicMessageSyncPlugin.MessageInfo> storedMessageInfos =
        new ConcurrentSkipListSet<>();
    private EventManager eventManager;
    // In KBytes; null means use the capacity from each database event.
    private Integer databaseStorageSize = null;

    static {
        CONFIG_ATTRIBUTES.add(new AttributeDescription(DATASTORE_ATTR_NAME,
            "The name of a datastore plugin in this deployment that this "
                + "plugin can use to store messages. This plugin expects to "
                + "be the sole user of the database",
            true, String.class, false));
        CONFIG_ATTRIBUTES.add(new AttributeDescription(DATABASE_FULL_TARGET_MIN,
            "fraction of database to keep full (min).Must be positive and "
                + "less than 'database full target max'. Default is 0.75",
            false, Double.class, false));
        CONFIG_ATTRIBUTES.add(new AttributeDescription(DATABASE_FULL_TARGET_MAX,
            "fraction of database to keep full (max).Must be positive and "
                + "less than or equal to 1.0 Default is 0.95",
            false, Double.class, false));
        CONFIG_ATTRIBUTES.add(new AttributeDescription(DATABASE_STORAGE_SIZE_ATTR,
            DATABASE_STORAGE_SIZE_DESC_SHORT
                + " By default this plug-in uses the reported size of the "
                + "database, but not all databases allow their maximum size "
                + "to be restricted. ",
            false, Integer.class, false));
        CONFIG_ATTRIBUTES.add(new AttributeDescription(FUZZY_RULESET_ATTR_NAME,
            "filename for a fuzzy logic ruleset",
            true, String.class, false));
        CONFIG_ATTRIBUTES.add(new AttributeDescription(REPLACEMENT_PLUGIN_NAME,
            "name of a ReplacementGroupManager plug-in to use. If this "
                + "attribute is not set, no replacement will occur.",
            false, String.class, false));
        REQ_MSG_ATTRIBUTES.add(new AttributeDescription("destinations",
            "message destination(s)", true, List.class, false));
    }

    private static class SmallComparator implements
            Comparator<MessageInfo> {
        @Override
        public int compare(final MessageInfo info1, final MessageInfo info2) {
            // Smallest payload first. The UUID tie-break keeps different messages of equal size as
            // separate entries. drop is not used, so entries stay in place when drop changes.
            if (info1.size < info2.size) {
                return -1;
            } else if (info1.size == info2.size) {
                return info1.uuid.compareTo(info2.uuid);
            } else {
                return 1;
            }
        }
    }

    private static class HPComparator implements
            Comparator<MessageInfo> {
        @Override
        public int compare(final MessageInfo info1, final MessageInfo info2) {
            // Higher priority sorts first, so pollFirst returns the most urgent message. UUID
            // breaks ties as in SmallComparator.
            if (info1.priority > info2.priority) {
                return -1;
            } else if (info1.priority == info2.priority) {
                return info1.uuid.compareTo(info2.uuid);
            } else {
                return 1;
            }
        }
    }

    // Index entry for one stored message. The same object sits in storedMessageInfos,
    // messageInfosByID and the per-destination sets. It is an inner class so update and
    // removeFromGroup can reach the plugin's locks and maps. drop, numberDests and dbSizeEstimate
    // change after creation.
    private class MessageInfo implements
            Comparable<MessageInfo> {
        private final UUID uuid;
        private double drop;
        private final int priority;
        private final int size;
        private final long creationTime;
        private final Object replacementGroup;
        private int numberDests;
        private int dbSizeEstimate;

        public MessageInfo(final UUID messageUUID, final int priority,
                final int size, final long creationTime,
                final int numberDests, final Object groupName) {
            this.uuid = messageUUID;
            this.priority = priority;
            this.size = size;
            this.creationTime = creationTime;
            this.replacementGroup = groupName;
            this.dbSizeEstimate = size;
            update(numberDests);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            } else if (getClass().equals(obj.getClass())) {
                final MessageInfo other = (MessageInfo) obj;
                return uuid.equals(other.uuid) && drop == other.drop;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            assert false : "hashCode not designed";
            return 42;
        }

        @Override
        public String toString() {
            return "Message Info " + uuid.toString() + "\n" + "Drop:\t" + drop
                    + ", Priority:\t" + priority + ", Size:\t" + size
                    + ", Database Size:\t" + dbSizeEstimate
                    + ", Creation time:\t" + creationTime;

        }

        /**
         * Recomputes drop for a new destination count. Callers must take this info out of
         * storedMessageInfos first and add it back afterwards, because that set is ordered by drop
         * and cannot find an entry whose key has changed. If the message has no lock entry, drop
         * and numberDests stay as they were.
         */
        public void update(final int numberDests) {
            //  Synchronize on the unique message id in case two threads
            //  try to update at the same time.
            final ReadWriteLock sharedLock = messageIdLocks.get(uuid);
            if (sharedLock != null) {
                Lock writeLock = sharedLock.writeLock();
                writeLock.lock();
                try {
                    // The entry in messageIdLocks marks a message as live, and whoever deletes the
                    // message removes that entry while holding its write lock. A thread that
                    // blocked on a lock it fetched earlier must compare it with the current entry
                    // after locking. A missing or different entry means the message is gone.
                    // equals is identity here, because ReentrantReadWriteLock does not override
                    // it.
                    if (sharedLock.equals(messageIdLocks.get(uuid))) {
                        this.numberDests = numberDests;
                        drop = FuzzyLogicMessageSyncPlugin.this.evaluateForDrop(this);
                    }
                }
                finally {
                    writeLock.unlock();
                }
            }
        }

        /**
         * Orders by drop score, then by UUID, so distinct messages with equal scores are not
         * merged as duplicates by the skip-list sets. equals uses the same two fields, which keeps
         * it consistent with this ordering.
         */
        @Override
        public int compareTo(final MessageInfo other) {
            int doubleCompare = Double.compare(drop, other.drop);
            if (doubleCompare == 0) {
                return uuid.compareTo(other.uuid);
            } else {
                return doubleCompare;
            }
        }

        public void setDatabaseEstimatedSize(final int dbSize) {
            this.dbSizeEstimate = dbSize;
        }

        /**
         * An emptied group is removed from replacementGroups, and doReplacement creates it again
         * for the next message with that key.
         */
        public void removeFromGroup() {
            if (replacementGroup != null) {
                Set<UUID> group =
                    replacementGroups.get(replacementGroup);
                if (group != null) {
                    group.remove(uuid);
                    if (group.isEmpty()) {
                        replacementGroups.remove(replacementGroup);
                    }
                }
            }
        }
    }

    @Override
    public void configure(final Map<String, Object> configurationOptions,
            final PluginContext context)
            throws InsufficientConfigurationException {
        final String newlineTab = "\n\t";
        final StringBuilder configMessage = new StringBuilder();
        configMessage.append("Configured ").append(this.getClass().getName())
            .append(newlineTab);
        try {
            final UtilityPluginManager utilityManager =
                context.getUtilityPluginManager();
            fuzzyRuleFile = (String) configurationOptions.get(
                FUZZY_RULESET_ATTR_NAME);
            datastoreName =
                (String) configurationOptions.get(DATASTORE_ATTR_NAME);
            datastore = (DataStore) utilityManager.getPluginByName(
                datastoreName);

            configMessage.append("fuzzy rule file: ").append(fuzzyRuleFile)
                .append(newlineTab);
            configMessage.append("datastore: ").append(datastore)
                .append(newlineTab);

            // Optional attributes: We need to see if we have been given
            // any or use the defaults.
            if (configurationOptions.containsKey(
                FuzzyLogicMessageSyncPlugin.DATABASE_FULL_TARGET_MAX)) {
                // Max is read before min because the min check compares against it, whether
                // configured or the 0.95 default.
                fullTargetMax = ((Double) configurationOptions.get(
                    FuzzyLogicMessageSyncPlugin.DATABASE_FULL_TARGET_MAX)).
                    doubleValue();
                if (fullTargetMax > 1.0 || fullTargetMax <= 0.0) {
                    throw new InsufficientConfigurationException(
                        DATABASE_FULL_TARGET_MAX
                            + " must be in range (0.0, 1.0].");
                }
            }

            if (configurationOptions.containsKey(
                FuzzyLogicMessageSyncPlugin.DATABASE_FULL_TARGET_MIN)) {
                fullTargetMin = ((Double) configurationOptions.get(
                    FuzzyLogicMessageSyncPlugin.DATABASE_FULL_TARGET_MIN))
                            .doubleValue();
                // Min may be 0.0 but must stay strictly below max, e.g. 0.75 with a max of 0.95.
                if (fullTargetMin >= fullTargetMax || fullTargetMin < 0.0) {
                    throw new InsufficientConfigurationException(
                        DATABASE_FULL_TARGET_MIN
                            + " must be positive and less than "
                            + "'database full target max'");
                }
            }
            configMessage.append(
                "Plugin will try to keep the datastore between ")
                .append(fullTargetMin).append("% and ").append(fullTargetMax)
                .append("% full").append(newlineTab);

            if (configurationOptions.containsKey(DATABASE_STORAGE_SIZE_ATTR)) {
                // In KBytes; when set, it replaces the capacity reported in database events.
                databaseStorageSize = ((Integer)configurationOptions.get(DATABASE_STORAGE_SIZE_ATTR));
                configMessage.append(DATABASE_STORAGE_SIZE_DESC_SHORT)
                    .append(": ").append(databaseStorageSize).append(
                        newlineTab);
            }

            if (configurationOptions.containsKey(REPLACEMENT_PLUGIN_NAME)) {
                String replacementPluginName = (String) configurationOptions
                        .get(REPLACEMENT_PLUGIN_NAME);
                // Without this attribute replacementManager stays null, and hold() stores every
                // message as it comes.
                replacementManager = (ReplacementGroupManager<?>) utilityManager
                        .getPluginByName(replacementPluginName);
                configMessage.append("Replacement manager: ");
                configMessage.append(replacementManager);
            } else {
                configMessage.append("Not using replacement");
            }

            eventManager = context.getDefaultEventManager();
        } catch (Exception e) {
            // Every failure above, including a wrong attribute type and the range checks, is
            // rethrown as the cause of an exception with no message of its own.
            throw new InsufficientConfigurationException(null, e);
        }

        // special check:
        if (datastore == null) {
            // Checked outside the try, so this error keeps its own message instead of becoming a
            // wrapped cause.
            throw new InsufficientConfigurationException("Datastore, "
                    + datastoreName + ", is null!");
        }
        LOGGER.debug(configMessage.toString());
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIG_ATTRIBUTES;
    }

    @Override
    public void initialize() throws RogerInstantiationException {
        // Each thread gets its own FIS, loaded from the ruleset file on that thread's first use.
        // setVariable and evaluate change state inside the FIS, and a shared instance would mix
        // inputs from concurrent callers.
        fuzzySystemLocal = new ThreadLocal<FIS>() {
            @Override
            protected FIS initialValue() {
                return FIS.load(fuzzyRuleFile, true);
            }
        };

        // A null FIS means the ruleset could not be loaded. This checks only the initializing
        // thread's copy, which stays loaded for later use on this thread.
        if (fuzzySystemLocal.get() == null) {
            throw new RogerInstantiationException(
                    "Error loading fuzzy logic rule set: " + fuzzyRuleFile);
        }
        // Registered only after the ruleset check passes, so a plugin that failed to initialize
        // gets no database events.
        eventManager.registerListener(this,
            EventName.DATABASE_EVENT.getEventKey());

        LOGGER.debug("Loaded fuzzy rule set: {}", fuzzySystemLocal.get());
    }

    // Only messages with at least one destination are held.
    @Override
    public boolean isApplicableTo(final Message message)
            throws MalformedMetadataException {
        final Set<AddressableEntity<?>> destList = message.getDestinations();
        return !destList.isEmpty();
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return REQ_MSG_ATTRIBUTES;
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return EMPTY_SET;
    }

    @Override
    public Map<Class<? extends Payload>,
        Class<? extends Payload>> getPayloadMap() {
        final Map<Class<? extends Payload>, Class<? extends Payload>> map =
            new HashMap<>();
        map.put(Payload.class, Payload.class);
        return map;
    }

    // Clamps to the variable's universe. For example, a size of 5000 with a universe of [0, 1000]
    // is set as 1000.
    private void setVariable(final String varName, double value) {
        final FIS fuzzySystem = fuzzySystemLocal.get();
        final Variable variable = fuzzySystem.getVariable(varName);
        final double max = variable.getUniverseMax();
        final double min = variable.getUniverseMin();
        if (value > max) {
            value = max;
        } else if (value < min) {
            value = min;
        }
        fuzzySystem.setVariable(varName, value);
    }

    // Feeds size, priority, age and destination count into this thread's fuzzy system and returns
    // the defuzzified drop output. The highest values are dropped first. These variable names must
    // exist in the ruleset file. Age is milliseconds since create.timestamp, so it grows between
    // evaluations of the same message.
    private double evaluateForDrop(final MessageInfo info) {
        setVariable("size", info.size);
        setVariable("priority", info.priority);

        final double age = System.currentTimeMillis() - info.creationTime;
        setVariable("age", age);

        final double numDests = info.numberDests;
        setVariable("numDests", numDests);

        final FIS fuzzySystem = fuzzySystemLocal.get();
        fuzzySystem.evaluate();

        return fuzzySystem.getVariable("drop").defuzzify();
    }

    @Override
    public void eventReceived(final String[] topic, final Object event) {
        if (DatabaseEvent.class.isAssignableFrom(event.getClass())) {
            final DatabaseEvent dbEvent = (DatabaseEvent) event;
            final String eventPluginName = dbEvent.getPluginName();

            // Only events from the configured datastore act; events from other datastores on the
            // same event manager are ignored.
            if (datastoreName.equals(eventPluginName)) {
                // the fraction of the database that we should use for this
                // comparison should be based on either the database storage
                // limit set in configuration or the value reported by the
                // database, if it is present
                final int spaceUsed = dbEvent.getSpaceUsed();
                final int capacity;
                if (databaseStorageSize != null) {
                    // use the configuration limit
                    capacity = databaseStorageSize;
                } else {
                    // use the capacity reported by the database
                    capacity = dbEvent.getCapacity();
                }

                // spaceUsed and capacity are taken as KBytes. Example: 960 used of 1000 gives
                // 0.96, which is above a max of 0.95. With a min of 0.75 the target is 750, so
                // (960 - 750) * 1024 = 215040 bytes are dropped. A capacity of 0 gives Infinity or
                // NaN from this double division.
                final double fractionFull = (double) spaceUsed / capacity;
                LOGGER.debug("Database spaceUsed/capacity={}", fractionFull);

                if (fractionFull > fullTargetMax) {
                    // Let's try to bring this down to fullTargetMin

                    // First find out how many bytes we need to drop to get to
                    // our target
                    final double desiredCapacity = fullTargetMin * capacity;
                    // The cast truncates toward zero.
                    dropMessages((int) ((spaceUsed - desiredCapacity) * 1024));
                }
            } else {
                LOGGER.trace("Ignoring database event for datastore: {}",
                        eventPluginName);
            }
        } else {
            LOGGER.warn("Expected DatabaseEvent, but event was of type: {}",
                    event.getClass());
        }
    }

    // Keeps at most one stored message per replacement group. An incoming message whose
    // create.timestamp is later than the stored one replaces it; otherwise the incoming message is
    // not stored. If the stored message's lock is already gone, the new message is simply added.
    private void doReplacement(final Object replacementGroup,
            final Message message) {
        LOGGER.debug("Examining replacementGroup {}", replacementGroup);
        final Set<UUID> group = replacementGroups.computeIfAbsent(
            replacementGroup, k -> ConcurrentHashMap.newKeySet());
        synchronized (group) {
            if (group.isEmpty()) {
                LOGGER.trace("Group is empty, storing message");
                group.add(message.getMessageID());
                store(message, replacementGroup);
            } else {
                if (group.size() > 1) {
                    LOGGER.warn("Replacement group '{}' contains multiple "
                            + "messages: {}", replacementGroup, group);
                }
                UUID storedMessageId = group.iterator().next();
                //  Synchronize on the unique message id in case two threads
                //  try to update at the same time.
                final ReadWriteLock sharedLock =
                    messageIdLocks.get(storedMessageId);
                if (sharedLock != null) {
                    Lock writeLock = sharedLock.writeLock();
                    writeLock.lock();
                    try {
                        if (sharedLock.equals(messageIdLocks.get(storedMessageId))) {
                            MessageInfo storedInfo = messageInfosByID.get(
                                storedMessageId);
                            if (storedInfo.creationTime < (Long) message.getMetadata(
                                "create.timestamp")) {
                                // The new ID goes in before the old one leaves, so the group never empties
                                // and is not removed from replacementGroups in between.
                                group.add(message.getMessageID());
                                store(message, replacementGroup);
                                storedMessageInfos.remove(storedInfo);
                                deleteMessage(storedInfo);
                                // Be sure to remove the Message Lock - we know the message is no longer in the db.
                                messageIdLocks.remove(storedInfo.uuid);
                            }
                        } else {
                            group.add(message.getMessageID());
                            store(message, replacementGroup);
                        }
                    }
                    finally {
                        writeLock.unlock();
                    }
                } else {
                    group.add(message.getMessageID());
                    store(message, replacementGroup);
                }
            }
        }
    }

    //  Assumes already has a lock on the message id.
    private void deleteMessage(final MessageInfo msgInfo) {

        LOGGER.warn("Tried to remove message with id={}, but it wasn't "
                + "in database", msgInfo.uuid);
        // The info leaves messageInfosByID and its replacement group even if the datastore lookup
        // below fails.
        messageInfosByID.remove(msgInfo.uuid);
        final String msgId = msgInfo.uuid.toString();
        msgInfo.removeFromGroup();
        try {
            final Message theMessage = datastore.get(msgId);
            removeFromDestinationLists(msgInfo, theMessage.getDestinations());
            datastore.removeByKey(msgId);
            LOGGER.debug("Dropped message. Message info: {}", msgInfo);
        } catch (final DataStoreException e) {
            LOGGER.warn("Tried to remove message with id={}, but it wasn't "
                    + "in database", msgInfo.uuid);
        }
    }

    private void removeFromDestinationLists(final MessageInfo msgInfo,
            final Set<AddressableEntity<?>> destinations) {
        for (final AddressableEntity<?> dest : destinations) {
            //  Remove the message from both the high priority and small lists.
            final ConcurrentSkipListSet<MessageInfo> destInfos =
                storedMessageInfosByDestHP.get(dest);
            if (destInfos != null) {
                destInfos.remove(msgInfo);
            }
            final ConcurrentSkipListSet<MessageInfo> destInfosSmall =
                storedMessageInfosByDestSmall.get(dest);
            if (destInfosSmall != null) {
                destInfosSmall.remove(msgInfo);
            }
        }
    }

    private void dropMessages(final int bytesToDrop) {
        LOGGER.info("About to drop {} bytes of messages. Currently {} messages "
                + "stored", bytesToDrop, storedMessageInfos.size());

        double bytesDropped = 0;
        int dropCount = 0;
        //  Iterate through the stored messages from the largest drop value to the smallest.
        final Iterator<MessageInfo> iterator =
            storedMessageInfos.descendingIterator();
        // Stops once enough bytes are counted or the set runs out; a bytesToDrop of zero or less
        // drops nothing.
        while (bytesDropped < bytesToDrop && iterator.hasNext()) {
            final MessageInfo msgInfo = iterator.next();
            //  Synchronize on the unique message id in case two threads
            //  try to update at the same time.
            final ReadWriteLock sharedLock = messageIdLocks.get(msgInfo.uuid);

            //  There is a race condition where two threads are iterating
            //  through the storedMessageInfos and trying to delete the same message.
            //  When the lock has been removed, the message has been deleted, so
            //  when we acquire the lock, we need to check that the lock we have
            //  is the same lock in the map.
            if (sharedLock != null) {
                Lock writeLock = sharedLock.writeLock();
                writeLock.lock();
                try {
                    if (sharedLock.equals(messageIdLocks.get(msgInfo.uuid))) {
                        //  The other thread didn't beat us here.
                        //  So, remove the message info from the stored list and delete
                        //  the actual message from the database.
                        iterator.remove();
                        deleteMessage(msgInfo);
                    }

                    //  We've removed the message, (from our point of view) even if another thread
                    //  deleted the actual message before us. (race condition we need to worry about)
                    bytesDropped += msgInfo.dbSizeEstimate;
                    ++dropCount;
                    LOGGER.debug("Dropped {}/{} Bytes", bytesDropped, bytesToDrop);
                }
                finally {
                    // Removing the entry in finally marks the message gone for every other thread,
                    // even when another thread did the delete first. Waiters then wake on an
                    // unlocked lock and fail the identity check.
                    messageIdLocks.remove(msgInfo.uuid);
                    writeLock.unlock();
                }
            }
        }
        LOGGER.info("{} messages were dropped", dropCount);
    }

    private void updateMessage(final MessageInfo messageInfo,
            final Message message) {
        //  Synchronize on the unique message id in case two threads
        //  try to update at the same time.
        final UUID messageID = messageInfo.uuid;
        final ReadWriteLock sharedLock = messageIdLocks.get(messageID);

        if (sharedLock != null) {
            Lock writeLock = sharedLock.writeLock();
            writeLock.lock();
            try {
                // Same liveness check as in MessageInfo.update.
                if (sharedLock.equals(messageIdLocks.get(messageInfo.uuid))) {
                    final Message storedMessage =
                        datastore.get(messageID.toString());

                    //  Remove from the set of messages ordered by drop value
                    //  Update the message. This will change the drop value.
                    //  Add it back into the set.
                    storedMessageInfos.remove(messageInfo);
                    final Set<AddressableEntity<?>> storedMessageDests =
                        storedMessage.getDestinations();
                    // The stored destination set grows in place and is written back by
                    // datastore.update below. numberDests becomes the size of the union, so a
                    // destination sent twice is counted once.
                    storedMessageDests.addAll(message.getDestinations());
                    messageInfo.update(storedMessageDests.size());
                    messageInfosByID.replace(messageInfo.uuid, messageInfo);
                    storedMessageInfos.add(messageInfo);

                    //  Add the updated messageInfo to the lists of higher priority messages for their destinations.
                    for (final AddressableEntity<?> dest : storedMessageDests) {
                        //  Put the message in the right small message list for the destination.
                        //  Use the SmallComparator for the SkipList. It sorts the small messages by size.
                        ConcurrentSkipListSet<MessageInfo> msgIDsforDestSmall =
                            storedMessageInfosByDestSmall.computeIfAbsent(dest,
                                k -> new ConcurrentSkipListSet<MessageInfo>(new SmallComparator()));
                        // SmallComparator and HPComparator ignore drop, so re-adding the same info
                        // for a destination it already had is a no-op. Only new destinations gain
                        // an entry.
                        msgIDsforDestSmall.add(messageInfo);

                        //  Put the modified count in the right high priority message list for the destination.
                        //  Use the HPComparator for the SkipList. It sorts the messages by Priority.
                        ConcurrentSkipListSet<MessageInfo> msgIDsforDestHP =
                            storedMessageInfosByDestHP.computeIfAbsent(dest,
                                k -> new ConcurrentSkipListSet<MessageInfo>(new HPComparator()));
                        msgIDsforDestHP.add(messageInfo);
                    }
                    datastore.update(storedMessage.getMessageID().toString(),
                            storedMessage);
                }
            } catch (final DataStoreException e) {
                LOGGER.error(
                        "Have message info but message not in datastore. id={}. "
                                + "Exception: ", messageID, e);
            } finally {
                writeLock.unlock();
            }
        }
    }

    // Without a replacement manager, or for a message outside any group, the message is stored
    // directly. Otherwise doReplacement decides whether it is kept.
    @Override
    public void hold(final Message message) {
        LOGGER.debug("Currently holding {} messages. Just received message.",
                messageInfosByID.size());
        if (replacementManager == null) {
            store(message, null);
        } else {
            Object replacementGroup = replacementManager.getGroup(message);
            LOGGER.trace("Replacement group: {}", replacementGroup);
            if (replacementGroup != null) {
                doReplacement(replacementGroup, message);
            } else {
                store(message, null);
            }
        }
    }

    private void store(final Message message, final Object groupName) {
        ReadWriteLock sharedLock;
        final UUID messageID = message.getMessageID();
        sharedLock = messageIdLocks.get(messageID);

        //  Check to see if there is an existing sharedLock for this messageID.
        //  If not, then just putIfAbsent this one.
        //  If it is already there, that lock will be used, only one will be the defining lock.
        if (sharedLock == null) {
            //  If this is the case, we don't have a lock for this message ID yet!
            //  So, create a local lock, acquire it, then put it in the map for this message ID;
            final ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();
            final Lock myWriteLock = reentrantReadWriteLock.writeLock();
            // The new lock is taken before it is published, so any thread that finds it in the map
            // blocks until the MessageInfo below is built and indexed.
            myWriteLock.lock();
            try {
                //  Two different threads might be trying to put the same ID in at the same time.
                //  If we get null, we've saved a reference to the lock in the map and we own it.
                //  Otherwise, we need to acquire the lock that is in the map, not the one we created!
                sharedLock = messageIdLocks.putIfAbsent(messageID, reentrantReadWriteLock);
                if (sharedLock == null) {
                    //  messageIDLocks did not contain our messageID previously. So we are the definitive
                    //  lock for this message id.
                    final int size =
                        message.getPayload().getBytes().length;
                    // The MessageInfo constructor calls update(), which finds this lock in the map
                    // and takes its write lock again. That works only because
                    // ReentrantReadWriteLock lets the owning thread relock. The create.timestamp
                    // metadata must be a Long; a missing value fails on unboxing.
                    final MessageInfo messageInfo = new MessageInfo(messageID,
                            message.getPriority(), size,
                            (Long) message.getMetadata("create.timestamp"),
                            message.getDestinations().size(), groupName);
                    try {
                        //  Add the messageInfo to the lists of higher priority messages for their destinations.
                        final Set<AddressableEntity<?>> dests =
                            message.getDestinations();
                        for (final AddressableEntity<?> dest : dests) {
                            //  Put the message in the right small message list for the destination.
                            //  Use the SmallComparator for the SkipList. It sorts the small messages by size.
                            ConcurrentSkipListSet<MessageInfo> msgIDsforDestSmall =
                                storedMessageInfosByDestSmall.computeIfAbsent(dest,
                                    k -> new ConcurrentSkipListSet<MessageInfo>(new SmallComparator()));
                            msgIDsforDestSmall.add(messageInfo);

                            //  Put the modified count in the right high priority message list for the destination.
                            //  Use the HPComparator for the SkipList. It sorts the messages by Priority.
                            ConcurrentSkipListSet<MessageInfo> msgIDsforDestHP =
                                storedMessageInfosByDestHP.computeIfAbsent(dest,
                                    k -> new ConcurrentSkipListSet<MessageInfo>(new HPComparator()));
                            msgIDsforDestHP.add(messageInfo);
                        }
                        // The size returned by put becomes dbSizeEstimate, which dropMessages sums
                        // against its byte target. Until then the estimate is the payload length.
                        messageInfo.setDatabaseEstimatedSize(datastore.put(
                                messageID.toString(), message));
                        messageInfosByID.put(messageID, messageInfo);
                        // Added last, after drop is final, because this set's ordering depends on
                        // drop.
                        storedMessageInfos.add(messageInfo);

                    } catch (DataStoreException e) {
                       removeFromDestinationLists(messageInfo, message.getDestinations());
                       messageInfo.removeFromGroup();
                       messageIdLocks.remove(messageID);
                       if (LOGGER.isDebugEnabled()) {
                            LOGGER.error("Could not store message {}. Exception: ",
                                message, e);
                       } else {
                            LOGGER.error(
                                "no message Info but cannot put message with id={}. "
                                        + "Exception: ", messageID, e);
                       }
                   }
                }
                else {
                    // Another thread published its lock first. The lock created here stays held
                    // but is never shared, so only the winner's lock guards this ID.
                    Lock writeLock = sharedLock.writeLock();
                    writeLock.lock();
                    try {
                       if (sharedLock.equals(messageIdLocks.get(messageID))) {
                           //  messageIDLocks DID contain our messageID previously.
                           //  So, another thread owns the lock for this message id.
                           //  This thread created a "duplicate" lock and should
                           //  try to finish the put using the original lock.
                           updateMessage(messageInfosByID.get(messageID), message);
                       }
                    }
                    finally {
                        writeLock.unlock();
                    }
                }
            }
            finally {
                myWriteLock.unlock();
            }
        } else {
            Lock writeLock = sharedLock.writeLock();
            writeLock.lock();
            try {
                // A second hold() for an ID that is already stored merges its destinations into
                // the stored message instead of storing a copy.
                if (sharedLock.equals(messageIdLocks.get(messageID))) {
                    //  The lock already existed (two threads are trying to do a put)
                    //  Now we've acquired the lock, make sure that we still need to do the update.
                    updateMessage(messageInfosByID.get(messageID), message);
                }
            }
            finally {
                writeLock.unlock();
            }
        }
    }

    //  Assume you already lock before calling this function
    private Message removeDestAndUpdate(final MessageInfo msgInfo,
            final AddressableEntity<?> dest) throws DataStoreException {
        //  Synchronize on the unique message id in case two threads
        //  try to update at the same time.
        final ReadWriteLock sharedLock = messageIdLocks.get(msgInfo.uuid);

        if (sharedLock != null) {
            Lock writeLock = sharedLock.writeLock();
            writeLock.lock();
            try {
                // Callers already hold this write lock; the reentrant lock lets the same thread
                // take it again.
                if (sharedLock.equals(messageIdLocks.get(msgInfo.uuid))) {
                    final String messageIDstring = msgInfo.uuid.toString();
                    Message message = datastore.get(messageIDstring);
                    Set<AddressableEntity<?>> dests =
                        message.getDestinations();
                    // When dest is the last destination the whole message goes: group, datastore,
                    // both indexes and the lock entry. The per-destination sets are not touched
                    // here; callers have already polled or removed the info from both sets for
                    // dest.
                    if ((dests.size() == 1) && (dests.contains(dest))) {
                        msgInfo.removeFromGroup();
                        datastore.removeByKey(messageIDstring);
                        messageInfosByID.remove(msgInfo.uuid);
                        storedMessageInfos.remove(msgInfo);
                        messageIdLocks.remove(msgInfo.uuid);
                    } else {
                        //  The message needs to stay in the system because it still has
                        //  destinations to be sent to. So, make sure the one we are sending to is removed
                        //  from the destinations. After removing the destination, it also needs to be
                        //  removed from the storedMessageInfos and re-added when updated since the
                        //  drop cost will have changed for that message.
                        storedMessageInfos.remove(msgInfo);
                        // update runs while the info is out of storedMessageInfos, since the new
                        // count changes drop. The count is taken before dest leaves the set.
                        msgInfo.update(dests.size() - 1);
                        messageInfosByID.replace(msgInfo.uuid, msgInfo);
                        storedMessageInfos.add(msgInfo);
                        dests.remove(dest);
                        datastore.update(messageIDstring, message);
                    }
                    return message;
                }
            }
            finally {
                writeLock.unlock();
            }
        }
        // Null means another thread deleted the message while this one waited.
        return null;
    }

    @Override
    public List<Message> getSmallMessagesForDest(
            final AddressableEntity<?> dest, final int numberMessages) {

        final List<Message> messagesToReturn = new ArrayList<>();

        //  Retrieve the set of MessageInfos with this destination (ordered by size)
        final ConcurrentSkipListSet<MessageInfo> smallMessagesForDest,
            hpMessagesForDest;
        // getOrDefault does not insert the empty set, so a query for an unknown destination leaves
        // no entry behind.
        smallMessagesForDest = storedMessageInfosByDestSmall.getOrDefault(dest,
                new ConcurrentSkipListSet<MessageInfo>());

        //  Immediately return the empty list if there are no messages waiting for that dest.
        if (smallMessagesForDest.isEmpty()) {
            return messagesToReturn;
        }

        hpMessagesForDest = storedMessageInfosByDestHP.getOrDefault(dest,
                new ConcurrentSkipListSet<MessageInfo>());
        // if you loop through this list, you need to synchronize it. Or make a copy.

        //  Here is the loop where messages are retrieved from the store.
        MessageInfo msgInfo;
        Message messageToAdd;
        // Returns at most numberMessages messages; zero or less gives an empty list.
        while (messagesToReturn.size() < numberMessages) {
            // pollFirst removes the info before its lock is taken, so an info whose message was
            // already deleted is simply discarded.
            msgInfo = smallMessagesForDest.pollFirst();
            if (msgInfo == null) {
                //  There are no more messages to send to this dest.
                break;
            } else {
                final ReadWriteLock sharedLock =
                    messageIdLocks.get(msgInfo.uuid);
                //  Synchronize on the unique message id in case two threads
                //  try to update at the same time.
                if (sharedLock != null) {
                    Lock writeLock = sharedLock.writeLock();
                    writeLock.lock();
                    try {
                        if (sharedLock.equals(messageIdLocks.get(
                            msgInfo.uuid))) {
                            //  Found a message.
                            hpMessagesForDest.remove(msgInfo);

                            //  Remove the target dest from the message and update it in the database.
                            messageToAdd = removeDestAndUpdate(msgInfo, dest);
                            if (messageToAdd != null) {
                                //  If there is an optimal way to copy a message...do that.
                                messagesToReturn.add(
                                    new Message(messageToAdd, dest));
                            }
                        }
                    } catch (final DataStoreException e) {
                        LOGGER.warn("Exception removing Dest and "
                                + "Updating Message ", e);
                    } finally {
                        writeLock.unlock();
                    }
                }
            }
        }
        return messagesToReturn;
    }

    @Override
    public List<Message> getHighPriorityMessagesForDest(
            final AddressableEntity<?> dest, final int numberMessages) {

        final List<Message> messagesToReturn = new ArrayList<>();

        //  Retrieve the set of MessageInfos with this destination (ordered by priority)
        final ConcurrentSkipListSet<MessageInfo> smallMessagesForDest,
            hpMessagesForDest;
        hpMessagesForDest = storedMessageInfosByDestHP.getOrDefault(dest,
                new ConcurrentSkipListSet<MessageInfo>());

        //  Immediately return the empty list if there are no messages waiting for that dest.
        if (hpMessagesForDest.isEmpty()) {
            return messagesToReturn;
        }

        smallMessagesForDest = storedMessageInfosByDestSmall.getOrDefault(dest,
                new ConcurrentSkipListSet<MessageInfo>());
        // if you loop through this list, you need to synchronize it. Or make a copy.

        //  Here is the loop where messages are retrieved from the store.
        MessageInfo msgInfo;
        Message messageToAdd;
        while (messagesToReturn.size() < numberMessages) {
            // Highest priority first, per HPComparator.
            msgInfo = hpMessagesForDest.pollFirst();
            if (msgInfo == null) {
                //  There are no more messages to send to this dest.
                break;
            } else {
                final ReadWriteLock sharedLock =
                    messageIdLocks.get(msgInfo.uuid);
                //  Synchronize on the unique message id in case two threads
                //  try to update at the same time.
                if (sharedLock != null) {
                    Lock writeLock = sharedLock.writeLock();
                    writeLock.lock();
                    //  Found a message.
                    try {
                        if (sharedLock.equals(messageIdLocks.get(msgInfo.uuid))) {

                            //  Remove the target dest from the message and update it in the database.
                            smallMessagesForDest.remove(msgInfo);
                            messageToAdd = removeDestAndUpdate(msgInfo, dest);
                            if (messageToAdd != null) {
                                //  If there is an optimal way to copy a message...do that.
                                messagesToReturn.add(
                                    new Message(messageToAdd, dest));
                            }
                        }
                    } catch (final DataStoreException e) {
                        LOGGER.warn("Exception removing Dest and "
                                + "Updating Message ", e);
                    }
                    finally {
                        writeLock.unlock();
                    }
                }
            }
        }
        return messagesToReturn;
    }

    @Override
    public void dropMessagesForDestination(final AddressableEntity<?> dest) {
        MessageInfo msgInfo;
        ConcurrentSkipListSet<MessageInfo> smallMessagesForDest,
            hpMessagesForDest;

        //  Collect all the Message Info for this destination by priority and drop by size.
        smallMessagesForDest = storedMessageInfosByDestSmall.getOrDefault(dest,
                new ConcurrentSkipListSet<MessageInfo>());
        hpMessagesForDest = storedMessageInfosByDestHP.getOrDefault(dest,
                new ConcurrentSkipListSet<MessageInfo>());

        //  Pull out messages for all the destinations here.
        //  Remove each message from the small ones.
        //  You must remove from the High Priority ones, as well.
        while (!storedMessageInfosByDestSmall.isEmpty()) {
            msgInfo = smallMessagesForDest.pollFirst();
            if (msgInfo == null) {
                break;
            } else {
                final ReadWriteLock sharedLock =
                    messageIdLocks.get(msgInfo.uuid);

                //  Synchronize on the unique message id in case two threads
                //  try to update at the same time.
                if (sharedLock != null) {
                    Lock writeLock = sharedLock.writeLock();
                    writeLock.lock();
                    //  Found a message.
                    try {
                        if (sharedLock.equals(messageIdLocks.get(msgInfo.uuid))) {
                            //  Remove the dest from the high priority list so it doesn't reappear.
                            hpMessagesForDest.remove(msgInfo);
                            // Messages that still have other destinations stay stored; only those
                            // whose last destination is dest are deleted.
                            removeDestAndUpdate(msgInfo, dest);
                        }
                    } catch (final DataStoreException e) {
                        LOGGER.warn("Exception removing Dest and "
                                + "Updating Message ", e);
                    }
                    finally {
                        writeLock.unlock();
                    }
                }
            }
        }
        return;
    }

    @Override
    public List<Message> getMessagesForGroups(final Set<Group<?>> dests) {
        // Read only: returned messages keep all their destinations and stay stored.
        final Set<MessageInfo> messageInfosForAllGroups = new HashSet<>();
        ConcurrentSkipListSet<MessageInfo> infosForGroup;
        for (final Group<?> dest : dests) {
            //  Add all of the infos to the combined list as we find them.
            infosForGroup = storedMessageInfosByDestSmall.getOrDefault(dest,
                    new ConcurrentSkipListSet<MessageInfo>());
            messageInfosForAllGroups.addAll(infosForGroup);
        }

        List<Message> messagesToReturn = new ArrayList<>();

        for (MessageInfo msgInfo : messageInfosForAllGroups) {
            if (msgInfo != null) {
                ReadWriteLock sharedLock = messageIdLocks.get(msgInfo.uuid);
                if (sharedLock != null) {
                    // The read lock lets several readers of one message run together while keeping
                    // its writers out.
                    Lock readLock = sharedLock.readLock();
                    readLock.lock();
                    try {
                        if (sharedLock.equals(
                                messageIdLocks.get(msgInfo.uuid))) {
                            //  Found a message.
                            final Message messageToAdd =
                                datastore.get(msgInfo.uuid.toString());
                            if (messageToAdd != null) {
                                messagesToReturn.add(messageToAdd);
                            }
                        }
                    } catch (final DataStoreException e) {
                        LOGGER.warn("Exception removing Dest and "
                                + "Updating Message ", e);

                    } finally {
                        readLock.unlock();
                    }
                }
            }
        }
        return messagesToReturn;
    }
}
