package com.bbn.roger.plugin.core.pipeline;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;
import com.bbn.roger.plugin.pipeline.QueuePlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Holds messages in an unbounded PriorityBlockingQueue with no comparator, so take() returns them
 * in Message's natural ordering. Any configured size is only the starting capacity.
 */
@Plugin(
        author = "Jordan Vale",
        description = "A queue plug-in based on Java's PriorityBlockingQueue implementation")
public class PriorityBlockingQueuePlugin implements QueuePlugin {

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();
    public static final String QUEUE_INITIAL_SIZE_ATTR_NAME = "queueInitialSize";
    /**
     * Starting capacity used when queueInitialSize is not configured. The queue grows past it as
     * needed.
     */
    public static final int default_initial_queue_size = 1000;

    static {
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
                QUEUE_INITIAL_SIZE_ATTR_NAME,
                "initial queue size (int). Default is " + default_initial_queue_size,
                false,
                null,
                false));
    }
    private PriorityBlockingQueue<Message> queue;
    private int initialSize;

    @Override
    public void configure(Map<String, Object> configuration, PluginContext context)
            throws InsufficientConfigurationException {
        // An absent key falls back to the default. A present key whose value is null fails
        // unboxing, and a non-Integer value fails the cast; both are reported as a configuration
        // error on this attribute.
        if (configuration.containsKey(QUEUE_INITIAL_SIZE_ATTR_NAME)) {
            try {
                initialSize = (Integer) configuration.get(QUEUE_INITIAL_SIZE_ATTR_NAME);
            } catch (ClassCastException e) {
                throw new InsufficientConfigurationException(
                        "class cast exception", e, QUEUE_INITIAL_SIZE_ATTR_NAME);
            } catch (NullPointerException e) {
                throw new InsufficientConfigurationException(
                        "null pointer", e, QUEUE_INITIAL_SIZE_ATTR_NAME);
            }
        } else {
            initialSize = default_initial_queue_size;
        }
    }

    @Override
    public void initialize() {
        // configure() must run first so initialSize is set. PriorityBlockingQueue rejects a
        // capacity below 1 with IllegalArgumentException.
        queue = new PriorityBlockingQueue<>(initialSize);
    }

    /**
     * Gets any configuration attributes that are required for this plugin. An optional flag is used
     * to determine if an attribute is optional or not.
     */
    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }

    /**
     * Gets any attributes that a @{link com.bbn.roger.message.Message} must have for this plugin to
     * be run.
     */
    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return RUNTIME_INPUT_ATTRIBUTES;
    }

    /**
     * Gets any attributes that a this plugin will generate for a @{link
     * com.bbn.roger.message.Message}.
     */
    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return RUNTIME_OUTPUT_ATTRIBUTES;
    }

    /**
     * This plugin accepts all types of payloads and is applicable to all messages. It returns the
     * mapping from generic Payload to generic Payload for both its input and output.
     */
    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        map.put(Payload.class, Payload.class);
        return map;
    }

    /** @return true */
    @Override
    public boolean isApplicableTo(Message msg) {
        return true; // anything is applicable to a queue.
    }

    @Override
    public void clear() throws QueueInteractionException {
        queue.clear();
    }

    @Override
    public void put(Message message) throws QueueInteractionException {
        // The queue is unbounded, so put() never waits for space.
        queue.put(message);
    }

    @Override
    public Message take() throws QueueInteractionException {
        // Blocks until a message is present. An interrupt while waiting is rethrown wrapped in
        // QueueInteractionException.
        try {
            return queue.take();
        } catch (InterruptedException e) {
            throw new QueueInteractionException(e);
        }
    }

    @Override
    public PluginGoal[] getGoals() {
        return new PluginGoal[] {PluginGoal.PRIORITIZATION, PluginGoal.QUEUE_IT_UP};
    }
}
