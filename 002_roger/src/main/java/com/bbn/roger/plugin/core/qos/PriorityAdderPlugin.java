/*
 * Puts one configured priority on every message and leaves the payload and metadata untouched.
 * configure supplies the value; until it runs, the field holds 0, and messages would get that.
 */
package com.bbn.roger.plugin.core.qos;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds priority to every message that passes through it.
 * <p>
 * Field:
 * 1. int priority: Priority to give to messages
 * </p>
 */

@Plugin(
        author = "Pat Developer",
        description = "Puts configurable priority on every message it processes"
)
public class PriorityAdderPlugin implements BasePlugin {

    /**
     * Configuration key for the priority, declared in CONFIGURATION_ATTRIBUTES with type Integer.
     */
    public static final String PRIORITY = "priority";
    private int priority;
    private static final Logger LOGGER = LoggerFactory.getLogger(PriorityAdderPlugin.class);

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES =
            new HashSet<>();
    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES =
            new HashSet<>();
    private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES =
            new HashSet<>();

    static {
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(PRIORITY,
                "Priority to put on messages. Higher priority means more important", true,
                Integer.class, false));
    }

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
        // The value is unboxed from Integer: a missing or null entry throws NullPointerException,
        // and any other type, such as the String "5", throws ClassCastException.
        this.priority = (int) configurationOptions.get(PRIORITY);
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return RUNTIME_OUTPUT_ATTRIBUTES;
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return RUNTIME_INPUT_ATTRIBUTES;
    }

    @Override
    public void initialize() {
        // nothing to be done
    }

    @Override
    public boolean isApplicableTo(Message msg) {
        // Every message qualifies, whatever its payload or metadata.
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        // Overwrites any priority set on the message earlier.
        msg.setPriority(priority);
    }

    @Override
    public PluginGoal[] getGoals() {
        // A new array per call, so callers cannot change each other's copy.
        return new PluginGoal[] {PluginGoal.ACCESS_PRIORITY};
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        // The general Payload type serves as both input and output, since handleMessage never
        // touches the payload.
        map.put(Payload.class, Payload.class);
        return map;
    }


}
