package com.bbn.roger.plugin.io.api;

import com.bbn.roger.message.Message;

/**
 * Implemented by classes that can generate a ROGER message from a specific
 * input
 */
public interface MessageCreator<T>
{
    /**
     * Create ROGER Message from the specific input object
     */
    Message createMessage(T content);
}
