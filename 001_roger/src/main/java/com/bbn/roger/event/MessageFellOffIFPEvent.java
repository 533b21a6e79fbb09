package com.bbn.roger.event;

import com.bbn.roger.message.Message;

import java.util.Arrays;
import java.util.UUID;

/**
 * This class represents an event created to alert other subsystems when a message
 * failed to be processed by all given processing chains, and has fallen off the IFP.
 */
public class MessageFellOffIFPEvent {

    /**
     * Value returned by getEventKey(). A subscriber registered on a prefix such as
     * {"com","bbn","roger","error"} also matches this topic.
     */
    private static final String[] EVENT_TOPIC = new String[] {"com", "bbn", "roger", "error", "ifp",
            "MessageFellOFfIFPEvent"};

    private final Message message;
    private final String info;
    private final UUID nodeID;

    public MessageFellOffIFPEvent(Message msg, String info, UUID nodeID) {
        this.message = msg;
        this.info = info;
        this.nodeID = nodeID;
    }

    public Message getMessage() {
        return message;
    }

    public String getInfo() {
        return info;
    }

    public UUID getNodeID() {
        return nodeID;
    }

    /**
     * Return the key that this class will be publishing to when it fires events.
     */
    public static String[] getEventKey() {
        // A copy is returned so callers cannot change the shared static array.
        return Arrays.copyOf(EVENT_TOPIC, EVENT_TOPIC.length);
    }
}
