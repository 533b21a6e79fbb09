package com.bbn.roger.plugin.io.attribute;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.RogerConnection;

/**
 * Attributes added to messages before passing them to the core. These
 * attributes are written out by the clients to make them available to the core.
 *
 */
public class BasicWriteAttributes
{

    public static final AttributeDescription[] ATTRIBUTES =
    {
        new AttributeDescription("source",
        "The connection over which this message arrived", true, RogerConnection.class,
        false),
        new AttributeDescription("create.timestamp",
            "The approximate time when this message was created in milliseconds", true,
            Long.class, false)
    };

}
