/*
 * Describes the single attribute read from incoming messages: destinations, a List of the peers
 * that should receive the message.
 */
package com.bbn.roger.plugin.io.attribute;

import com.bbn.roger.config.AttributeDescription;

import java.util.List;

/**
 * Attributes inferred from incoming messages
 *
 */
public class BasicReadAttributes
{

    public static final AttributeDescription[] ATTRIBUTES =
    {
        new AttributeDescription("destinations",
        "The peers who should receive this message", true, List.class, false)
    };

}
