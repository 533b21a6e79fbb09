/*
 * Message-processing plugin that hands messages to a destination outside ROGER through
 * releaseMessage. Its defaults declare no required or generated attributes, accept any payload
 * mapping, and give API_CALL as its only goal.
 */
package com.bbn.roger.plugin.io.api;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.MessageProcessingPlugin;
import com.bbn.roger.plugin.PayloadMapUtils;
import com.bbn.roger.plugin.PluginGoal;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plugin that can send messages programmatically, out-of-band from ROGER
 * messaging
 */
public interface ProgrammaticOutputPlugin extends MessageProcessingPlugin
{

    /**
     * Deliver a message to an external (non-ROGER) destination.
     */
    void releaseMessage(Message m);

    /**
     * Returns a new empty set on every call, so a caller may add to it without affecting other
     * callers.
     */
    @Override
    public default Set<AttributeDescription> getRequiredMessageAttributes()
    {
        return new HashSet<>();
    }

    @Override
    public default Set<AttributeDescription> getGeneratedMessageAttributes()
    {
        return new HashSet<>();
    }

    @Override
    public default Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap()
    {
        return PayloadMapUtils.ANY_ANY;
    }

    @Override
    public default PluginGoal[] getGoals()
    {
        // A fresh array is built on each call, so changing the returned array cannot alter later
        // results.
        return new PluginGoal[]
        {
            PluginGoal.API_CALL
        };
    }
}
