/*
 * Sits in a pipeline as a queue that gathers split messages and passes on only their combined
 * result. configure builds an ArrayBlockingQueuePlugin as the backing queue and hands it the same
 * options. It then takes a combiner by name from the utility plugin manager, or a ZipCombiner when
 * no name is given, and initialize then sets up both. put routes each message by combiner type:
 * type 0 fills one shared batch of a fixed size, and type 1 groups children under their parent ID
 * until the expected count is reached. take reads from the backing queue, and clear empties the
 * backing queue and both pending stores.
 */
package com.bbn.roger.plugin.core.pipeline;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.UtilityPluginManager;
import com.bbn.roger.plugin.example.ArrayBlockingQueuePlugin;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.pipeline.Combiner;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;
import com.bbn.roger.plugin.pipeline.QueuePlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
        author = "Jordan Vale",
        description =
                "A queue plug-in that uses a combiner to combine"
                        + " split message back into one.  "
                        + "Configuration: 'combiner plugin name': the unique plugin name (set in "
                        + "configuration file) of the combiner to use. 'number of messages to combine': "
                        + "Some combiners may combine a set number of messages, which can be configured with"
                        + " this variable. Other combiners, such as the zipCombiner, combine all children"
                        + " of a parent message.")
public class QueueAggregatePlugin implements QueuePlugin {

    public static final String COMBINER_PLUGIN_NAME_ATTR_NAME = "combiner plugin name";
    public static final String COMBINER_NUMBER_OF_MESSAGES = "number of messages to combine";

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> REQ_MSG_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(QueueAggregatePlugin.class);
    /**
     * Pending children for the type 1 combiner, keyed by parent message ID; an entry is removed
     * once its children have been combined.
     */
    private final ConcurrentMap<String, List<Message>> aggregationMap =
            new ConcurrentHashMap<>();
    private QueuePlugin backingQueue;
    private Combiner combiner;
    /**
     * Stays 0 unless the combiner is type 0, in which case configure rejects any value that is not
     * positive.
     */
    private int numMessagesToCombine = 0;
    /**
     * The single pending batch for the type 0 combiner, shared by all callers of put and guarded
     * by locking on this list.
     */
    private List<Message> messages = new ArrayList<>();

    static {
        CONFIGURATION_ATTRIBUTES.add(
                new AttributeDescription(
                        COMBINER_PLUGIN_NAME_ATTR_NAME,
                        "combiner plugin name, (not classname)"
                                + " default is a generic"
                                + " ZipCombiner",
                        false,
                        String.class,
                        false));
        CONFIGURATION_ATTRIBUTES.add(
                new AttributeDescription(
                        COMBINER_NUMBER_OF_MESSAGES,
                        "combiner plugin name, number of messages to give to combiner at a time."
                                + " Must be positive.",
                        false,
                        Integer.class,
                        false));
    }

    /**
     * This method is called once with all the attributes specified for this plugin. This method is
     * responsible for parsing, verifying, and storing configuration values.
     */
    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
        // The backing queue reads its own options from the same map, so this plugin's
        // configuration also configures it.
        backingQueue = new ArrayBlockingQueuePlugin();
        backingQueue.configure(configurationOptions, context);
        try {
            if (configurationOptions.containsKey(COMBINER_PLUGIN_NAME_ATTR_NAME)) {
                String combinerName = (String) configurationOptions.get(COMBINER_PLUGIN_NAME_ATTR_NAME);
                // find combiner
                UtilityPluginManager utilityManager = context.getUtilityPluginManager();
                LOGGER.debug(
                        "Looking for Combiner with name {} in UtilityPluginManager, {}.",
                        combinerName,
                        utilityManager);
                // If the named plugin is not a Combiner, this cast throws ClassCastException,
                // which the catch below turns into a configuration error.
                combiner = (Combiner) utilityManager.getPluginByName(combinerName);
            } else {
                combiner = new ZipCombiner(); // default;
            }
            // combiner type 0: combines a fixed number of messages
            if (Combiner.TYPE_CONSTANT_NUMBER_MSGS == combiner.getCombinerType()) {
                // When the count is absent the default 0 fails the positive check below, so a type
                // 0 combiner needs an explicit count; a value that is not an Integer fails the
                // cast instead.
                numMessagesToCombine =
                        (Integer) configurationOptions.getOrDefault(COMBINER_NUMBER_OF_MESSAGES, 0);
                if (numMessagesToCombine <= 0) {
                    throw new InsufficientConfigurationException(
                            "number of messages to combine must be positive", new String[0]);
                }
            } else if (Combiner.TYPE_KNOWN_CHILD_MSGS != combiner.getCombinerType()) {
                // combiner type 1: combines all children of a parent message
                throw new InsufficientConfigurationException(
                        "Combiner, " + combiner + ", has unknown combiner type.", new String[0]);
            }
        } catch (ClassCastException e) {
            // Both the combiner cast and the count cast land here, so the message names the
            // combiner plugin even when the count was the bad value.
            throw new InsufficientConfigurationException("Problem with combiner plugin name", e);
        }
    }

    /**
     * This should set up anything that needs to be initialized for this instance.
     *
     * @throws RogerInstantiationException when something goes wrong
     */
    @Override
    public void initialize() throws RogerInstantiationException {
        // Both parts are initialized here because configure only created and configured them.
        backingQueue.initialize();
        combiner.initialize();
    }

    /**
     * @implSpec message must be non null for any plugin's implementation of this method.
     * @return true
     */
    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        return true; // isApplicableTo doesn't matter this queue always operates.
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }

    /**
     * Gets any attributes that a @{link Message} must have for this plugin to be run.
     */
    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return REQ_MSG_ATTRIBUTES;
    }

    /**
     * Gets any attributes that a this plugin will generate for a @{link Message}.
     */
    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return RUNTIME_OUTPUT_ATTRIBUTES;
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        map.put(Payload.class, Payload.class); // can input and output anything
        return map;
    }

    @Override
    public PluginGoal[] getGoals() {
        return new PluginGoal[] {PluginGoal.QUEUE_IT_UP};
    }

    @Override
    public void put(Message message) throws QueueInteractionException {

        // The type is read from the combiner on every put. configure() accepts only types 0 and 1,
        // so the default branch passes the message through uncombined.
        // The combiner runs with its own class loader as the thread context loader, as the
        // runtime does around every plugin call (a combiner from another plugin folder finds its
        // own libraries, e.g. JAXB, through it).
        final ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        // The previous context loader is kept so the finally block can restore it even if routing
        // throws.
        Thread.currentThread().setContextClassLoader(combiner.getClass().getClassLoader());
        try {
        switch (combiner.getCombinerType()) {
            case Combiner.TYPE_CONSTANT_NUMBER_MSGS: // fixed number of messages
                putForConstantNumMessages(message);
                break;
            case Combiner.TYPE_KNOWN_CHILD_MSGS: // all children of a parent message
                putForKnownChildrenCombiner(message);
                break;
            default:
                // Configure accepts only types 0 and 1, so this branch runs only if the combiner
                // reports a different type later.
                backingQueue.put(message);
        }
        } finally {
            Thread.currentThread().setContextClassLoader(callerLoader);
        }
    }

    private void putForConstantNumMessages(Message message) throws QueueInteractionException {
        // The size check runs under the same lock as the add, so exactly one caller fills and
        // combines each batch. For example, with a count of 3 the first two puts only add, and the
        // third combines all three in arrival order.
        synchronized (messages) {
            messages.add(message);
            if (messages.size() == numMessagesToCombine) {
                try {
                    Message combinedMessage =
                            combiner.combine(messages.toArray(new Message[numMessagesToCombine]));
                    // A null result from the combiner puts nothing on the backing queue, and the
                    // batch is dropped.
                    if (combinedMessage != null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Combined message: {}", combinedMessage.toString());
                        }
                        backingQueue.put(combinedMessage);
                    }
                } catch (AbstractPluginException e) {
                    LOGGER.error(e.getMessage());
                }
                // The batch is cleared whether combine succeeded or threw, so the next put starts
                // a new empty batch.
                messages.clear();
            }
        }
    }

    private void putForKnownChildrenCombiner(Message message) throws QueueInteractionException {
        // A message without a parent ID is not a split child, so it goes straight to the backing
        // queue.
        if (!message.containsMetadata("parentMessageID")) {
            backingQueue.put(message);
        } else if (!message.containsMetadata("numChildrenCreated")) {
            LOGGER.error(
                    "Unsure how to combine message {} because missing metadata {}",
                    message,
                    "numChildrenCreated");
            backingQueue.put(message);
        } else {
            String parentID = (String)message.getMetadata("parentMessageID");
            // The cast needs the metadata value to be an Integer; any other type throws
            // ClassCastException out of put.
            int numChildren = (int)message.getMetadata("numChildrenCreated");
            // put new empty list in map if parent does not already have an entry.
            aggregationMap.putIfAbsent(parentID, new ArrayList<>());
            boolean combined = false;
            List<Message> children = aggregationMap.get(parentID);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("have {} children for parent: {}", children.size(), parentID);
            }
            // Locking on each parent's own list lets different parents fill and combine at the
            // same time.
            synchronized (children) {
                children.add(message);
                // For example, with numChildrenCreated 4 the fourth child to arrive triggers
                // combine over all four, in arrival order.
                if (children.size() == numChildren) {
                    try {
                        Message combinedMessage =
                                combiner.combine(children.toArray(new Message[numChildren]));
                        if (combinedMessage != null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Combined message: {}", combinedMessage);
                            }
                            backingQueue.put(combinedMessage);
                        }
                        children.clear();
                        combined = true;
                    } catch (AbstractPluginException e) {
                        LOGGER.error(e.getMessage());
                    }
                }
            }
            if (combined) {
                // The entry is removed only after a successful combine, and this happens outside
                // the list's lock.
                aggregationMap.remove(parentID);
            }
        }
    }

    @Override
    public Message take() throws QueueInteractionException {
        // Only combined or passed-through messages reach the backing queue, so take never returns
        // a child that is still waiting for its siblings.
        return backingQueue.take();
    }

    @Override
    public void clear() throws QueueInteractionException {
        // Pending children and the pending batch are dropped along with whatever is already
        // queued.
        backingQueue.clear();
        aggregationMap.clear();
        messages.clear();
    }
}
