package com.bbn.roger.event;

import com.bbn.roger.message.PluginExecutionAuditRecord;

import java.util.UUID;

/**
 * Event to post by IPluginProtocol implementations when recording the provenance of a message
 * as it progresses through the plugin
 */
public class MessageProvenanceEvent {

    private final UUID messageID;
    private final PluginExecutionAuditRecord record;

    /**
     * Constructor... make defensive copies of data passed as params, in case one of the
     * params changes after the message is published
     * @param messageID the message ID
     * @param rec the record of the state of this message at a particular plugin
     */
    public MessageProvenanceEvent(UUID messageID, PluginExecutionAuditRecord rec) {
        // UUID is immutable, so the string round-trip yields an equal value. A null messageID
        // throws NullPointerException here.
        this.messageID = UUID.fromString(messageID.toString());
        this.record = new PluginExecutionAuditRecord(rec);
    }

    public UUID getMessageID() {
        return messageID;
    }

    public PluginExecutionAuditRecord getRecord() {
        return record;
    }

}
