package com.bbn.roger.event;

import com.bbn.roger.message.Message;

/**
 * This class represents an event created to alert other subsystems when a message caused an
 * exception during processing.
 */
public class MessageCausedExceptionEvent {

    private final Message message;
    private final Throwable exception;

    /**
     * Both values are stored as given and are not checked for null.
     */
    public MessageCausedExceptionEvent(Message msg, Throwable throwable) {
        this.message = msg;
        this.exception = throwable;
    }

    public Message getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return exception;
    }

}
