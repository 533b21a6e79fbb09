package com.bbn.roger.plugin.pipeline;

import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.exception.AbstractPluginException;

import java.util.Map;

/**
 * A Combiner is a specialized pipeline plugin that will obtain a message from
 * another plugin in any number of ways, but that takes those messages and
 * combines them together in some way into a new message. The process must be
 * defined by the particular plugin.
 * <p>
 * This new message it will then send toward its destination. In this way it
 * resembles a filter, but with the difference that its sources are the outputs
 * of other plugins, and not the inputs from other plugins.
 *
 */
public interface Combiner extends Plugin {

    /**
     * Codes returned by getCombinerType. They are plain ints, not an enum, so nothing stops an
     * implementation from returning another value. Callers compare against these constants, and
     * renumbering changes what every existing implementation reports.
     */
    public static final int TYPE_CONSTANT_NUMBER_MSGS = 0;
    public static final int TYPE_KNOWN_CHILD_MSGS = 1;
    public static final int TYPE_MAP_PARENT_CHILD_MSGS = 2;

    /**
     * The Message payload types that this combiner knows how to process.
     * 
     * @return A Map of class objects for the types of Payload that this
     *         combiner can handle.
     */
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap();

    /**
     * Return the type of Combiner.
     * 
     * @return The combiner type.
     */
    public int getCombinerType();

    /**
     * Combines the given messages into a new message.
     * 
     * @param messages The messages to combine.
     * @return The combined message.
     * @throws AbstractPluginException If there was an error processing the
     *             messages.
     */
    public Message combine(Message... messages) throws AbstractPluginException;

}
