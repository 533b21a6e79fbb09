package com.bbn.roger.plugin.core.io.parsing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ParseMode represents a way of parsing an InputStream of some sort.
 *
 */
public interface ParseMode {
    /**
     * Read message from input stream and return as byte stream.
     *
     * @param in - inputstream of bytes
     * @return byte stream of the message being passed
     * @throws IOException if reading from the stream fails
     * @throws CorruptMessageDataException insufficient number of bytes to parse
     * @throws InterruptedException if the reading thread is interrupted
     */
    byte[] readMessage(InputStream in) throws IOException, CorruptMessageDataException, InterruptedException;

    /**
     * Write message to output stream
     *
     * @param message - byte array of message to be sent
     * @param out - output stream containing message
     * @throws IOException message cannot be written to stream
     */
    void writeMessage(byte[] message, OutputStream out) throws IOException;

}
