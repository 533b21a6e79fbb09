package com.bbn.roger.plugin.core.pipeline;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;
import com.bbn.roger.plugin.pipeline.QueuePlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Behaves as a LIFO stack: put pushes onto the head and take removes from the head, so the newest
 * message comes out first.
 */
@Plugin(
        author = "Jordan Vale",
        description =
                "A queue plug-in based on Java's"
                        + " ConcurrentLinkedDeqeue implementation")
public class StackPlugin implements QueuePlugin {

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> REQ_MSG_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(StackPlugin.class);
    /**
     * Unbounded and lock-free. No configuration is read, so configure() and initialize() are
     * empty.
     */
    private ConcurrentLinkedDeque<Message> backingQueue = new ConcurrentLinkedDeque<>();

    /**
     * This method is called once with all the attributes specified for this plugin. This method is
     * responsible for parsing, verifying, and storing configuration values.
     */
    @Override
    public void configure(
            Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {}

    /**
     * This should set up anything that needs to be initialized for this instance.
     *
     * @throws RogerInstantiationException when something goes wrong
     */
    @Override
    public void initialize() throws RogerInstantiationException {}

    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        return true; // stack is applicable to all messages.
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
        map.put(Payload.class, Payload.class);
        return map;
    }

    @Override
    public PluginGoal[] getGoals() {
        return new PluginGoal[] {PluginGoal.QUEUE_IT_UP};
    }

    @Override
    public void put(Message message) throws QueueInteractionException {
        backingQueue.push(message);
        // Logs the size at info level on every put. The size() call walks the whole deque.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("There are {} elements on the stack", backingQueue.size());
        }
    }

    @Override
    public Message take() throws QueueInteractionException {
        // Does not block. While the deque is empty, this loop spins and keeps a CPU busy until a
        // put arrives. poll() on a deque also takes from the head, so the order stays LIFO.
        Message taken = backingQueue.pollFirst();
        while (taken == null) {
            taken = backingQueue.poll();
        }
        return taken;
    }

    @Override
    public void clear() throws QueueInteractionException {
        // Swaps in a new deque. Any messages in the old one are discarded.
        backingQueue = new ConcurrentLinkedDeque<>();
    }
}
