package com.bbn.roger.plugin.io.api;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.Plugin;

import java.util.HashSet;
import java.util.Set;

/**
 * Interface for plugins that can programmatically input messages to ROGER
 */
public interface ProgrammaticInputPlugin<T> extends Plugin
{
    /**
     * Receive a message from an external source. The external source must
     * already have configured the message as required
     */
    Message insertMessage(T in);

    /**
     * The payload(s) that this plugin will generate.
     */
    default Class<? extends Payload> getGeneratedPayload()
    {
        // By default inserted messages are taken to carry raw bytes; override when another payload
        // type is produced.
        return ByteArrayPayload.class;
    }

    /**
     * Message attributes that will be set on the message returned by this
     * plugin
     */
    default Set<AttributeDescription> getGeneratedMessageAttributes()
    {
        // A new set on each call, so a caller can add to it without affecting other callers.
        return new HashSet<>();
    }
}
