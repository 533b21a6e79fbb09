/*
 * A test-only client network plug-in that never reads and only pretends to send. For each
 * destination it counts send attempts, reporting success to the message status monitor on every
 * xth attempt and failure on all others. configure reads the destination list and x, start
 * registers this plug-in in the registry under each destination integer, and send reads and
 * updates the per-destination counter map. setRegistry and configure must run before start, and
 * setMessageStatusMonitor before send, since those fields are used without null checks.
 */
package com.bbn.roger.testutils;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plug-in for tests that will send to a set of destinations, This plug-in will succeed for every Xth attempt to particular destination.
 * No reading is ever done.
 */
public class XthTrySucceedsClientPlugin implements NetworkCommunicationPlugin {
    
    private boolean started = false;
    private NetworkPluginRegistry registry;
    private MessageStatusMonitor messageStatusMonitor;
    /**
     * With this default and no x attribute, every second attempt succeeds.
     */
    private int xVal = 2;
    /**
     * Maps each destination integer to its attempts so far. Entries are never removed, so counts
     * carry across stop and start.
     */
    private final Map<Integer, Integer> destsToAttempts = new HashMap<Integer, Integer>();
    private List<Integer> myDestinations;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(XthTrySucceedsClientPlugin.class);
    
    // No required message attributes
    private static final Set<AttributeDescription> EMPTY_SET = new HashSet<AttributeDescription>();
    private static final Set<AttributeDescription> CONFIG_ATTRS = new HashSet<AttributeDescription>();
    
    private String name;
    
    public static final String X_ATTR_NAME = "x";
    
    public static final String DESTS_ATTR_NAME = "Destinations";
    
    static {
        CONFIG_ATTRS.add(new AttributeDescription(DESTS_ATTR_NAME,
                "Integer Array of destinations this client plugin can 'send' to.",
                true, List.class, false));
        
        CONFIG_ATTRS.add(new AttributeDescription(X_ATTR_NAME,
                "X, where every Xth messate attempted to send to each destination will succeed. X must be greater than 0",
                false, Integer.TYPE, false));
    }
    
    @Override
    public void start() {
        // A null destination list, when configure found no Destinations entry, throws
        // NullPointerException here.
        for (Integer destInt : myDestinations) {
            registry.register(this, destInt);
        }
        started = true;
    }
    
    @Override
    public void stop() {
        started = false;
    }
    
    @Override
    public boolean isStarted() {
        return started;
    }
    
    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
                
        // The cast is unchecked. A non-Integer element only fails later, with a ClassCastException
        // when start or send unboxes it.
        myDestinations = (List<Integer>) configurationOptions.get(DESTS_ATTR_NAME);
        
        if (configurationOptions.containsKey(X_ATTR_NAME)) {
            // The unboxing cast means a non-Integer value throws ClassCastException, not
            // InsufficientConfigurationException.
            xVal = (int) configurationOptions.get(X_ATTR_NAME);
        }
        
        // The default also passes through this check. Zero must be rejected because send computes
        // attempt % xVal, which would throw ArithmeticException.
        if (xVal <= 0) {
            throw new InsufficientConfigurationException(
                    "X must be greater than zero. X=" + xVal);
        }
    }
    
    @Override
    public void initialize() throws RogerInstantiationException {
        LOGGER.warn("This plug-in is meant for testing only. It should not be used in a ROGER deployment");
    }
    
    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIG_ATTRS;
    }
    
    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return EMPTY_SET;
    }
    
    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return EMPTY_SET;
    }
    
    @Override
    public String getRegistryType() {
        // Declares Integer registry keys, matching the Integer cast on each destination entity in
        // send.
        return Integer.class.getName();
    }
    
    @Override
    public void setRegistry(NetworkPluginRegistry registry) {
        this.registry = registry;
    }
    
    @Override
    public synchronized void send(Message message) throws SendFailedException {
        // Each destination is counted and reported on its own, so a message with two destinations
        // reports to the monitor twice. The gateway's worker threads may send at the same time;
        // the lock keeps each attempt counted once.
        for (AddressableEntity<?> dest : message.getDestinations()) {
            // Destination entities are assumed to be Integers, matching the keys registered in
            // start.
            final Integer destInt = (Integer) dest.getEntity();
            
            // Example with xVal=3 and destination 7: attempts 1 and 2 fail, attempt 3 succeeds,
            // attempt 4 fails again, and so on.
            final int previousAttempts = destsToAttempts.getOrDefault(destInt, 0)
                    .intValue();
            int thisAttempt = previousAttempts + 1;
            
            if (thisAttempt % xVal == 0) { // The succeeding attempt
                // The monitor receives the whole message with no destination, so a
                // multi-destination message can produce both a success and a failure for the same
                // message.
                messageStatusMonitor.sendMessageSucceeded(message, getType(), getName());
                LOGGER.debug("Send message succeed for dest={}", dest);
            } else {
                messageStatusMonitor.sendMessageFailed(message, getType(), getName());
                LOGGER.debug("Send message failed for dest={}", dest);
            }
            
            // The new count is stored after reporting, so the next call for this destination
            // starts from thisAttempt.
            destsToAttempts.put(destInt, thisAttempt);
        }
    }
    
    @Override
    public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
        this.messageStatusMonitor = monitor;
        LOGGER.debug("Set message status monitor");
    }
    
    @Override
    public PluginType getType() {
        return PluginType.Client;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public void setName(String name) {
        this.name = name;
    }
    
}
