package com.bbn.roger.plugin.io;

import com.bbn.roger.message.Message;

/**
 * For plugins that also receive: inbound messages are handed to core through sendReceive.
 */
public interface ReceiveCapablePlugin extends NetworkCommunicationPlugin {
    /**
     * Sends the given message, constructed when receiving, off to roger core
     * for routing.
     * 
     * @param msg the Message to get routed
     * @throws SendFailedException if a transport error occurred.
     */
    public void sendReceive(Message msg) throws SendFailedException;
}
