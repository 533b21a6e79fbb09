package com.bbn.roger.plugin.io.api;

import com.bbn.roger.message.Message;

/**
 * A simple callback to receive messages from a plugin
 *
 */
public interface MessageCallback
{
    /**
     * Called with every message pulled from the plugin
     *
     * @param m Message
     */
    void messageReceived(Message m);
}
