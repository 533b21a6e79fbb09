/*
 * Frames messages as exactly a configured number of bytes. The constructor reads `fixed_length`
 * from the configuration map and rejects it if it is missing, not an Integer, or not positive.
 * `readMessage` then pulls exactly that many bytes from a stream, and `writeMessage` emits exactly
 * that many, padding with zeros or truncating.
 */
package com.bbn.roger.plugin.core.io.parsing;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FixedLengthParseMode is for reading up to a constant number of bytes.
 */
public class FixedLengthParseMode implements ParseMode {
    private static final Logger LOGGER = LoggerFactory.getLogger(FixedLengthParseMode.class);
    /**
     * Set only by the constructor, so any constructed instance holds a value of at least 1.
     */
    private int length = 0;

    public enum RequiredArguments {
        FIXED_LENGTH("fixed_length");

        private String name;
        RequiredArguments(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * This instance field is initialized before the constructor body runs, so the presence check
     * below can use it.
     */
    RequiredArguments[] requiredArguments = {RequiredArguments.FIXED_LENGTH};

    public FixedLengthParseMode(Map<String,Object> configurationOptions) throws InsufficientConfigurationException {
        int len = 0;

        for (RequiredArguments requiredArgument : requiredArguments) {
            if (!configurationOptions.containsKey(requiredArgument.toString())) {
                throw new InsufficientConfigurationException("Missing argument", new String[] {requiredArgument.toString()});
            }
        }

        try {
            // A value of another type, such as a String or Long, fails the cast, and a null value
            // fails the unboxing; both are reported as the same read/cast error.
            len = ((Integer)configurationOptions.get(RequiredArguments.FIXED_LENGTH.toString())).intValue();
        } catch (Exception e) {
            throw new InsufficientConfigurationException("Unable to read/cast configuration values", new String[] {RequiredArguments.FIXED_LENGTH.toString()});
        }

        // Zero is rejected here as well as negative values, despite the wording of the message.
        if (len <= 0) {
            throw new InsufficientConfigurationException("Length is less than 0", new String[] {RequiredArguments.FIXED_LENGTH.toString()});
        }

        length = len;
    }

    @Override
    public byte[] readMessage(InputStream in)
            throws IOException, CorruptMessageDataException, InterruptedException {
        LOGGER.debug("Reading fixed length of: " + this.length);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int tmp;

        for (int i = 0; i < length; i++) {
            tmp = in.read();

            // Distinguishes a clean close from a cut-off message: with length 4, end of stream on
            // the first read returns null, while end after two bytes throws.
            if (tmp == -1 && i == 0) {
                LOGGER.info("Reached the end of the input stream, and connection was closed cleanly");
                return null;
            } else if (tmp == -1) {
                LOGGER.error("Unable to parse this message. Too short!");
                throw new CorruptMessageDataException("Unable to parse this message. Too short!");
            }

            // The write call keeps only the low 8 bits anyway, so this cast does not change the
            // byte written.
            tmp = (byte)tmp;

            baos.write(tmp);
        }

        return baos.toByteArray();
    }

    @Override
    public void writeMessage(byte[] message, OutputStream out)
            throws IOException {
        //if message less than length, pad it
        if (message.length < this.length) {
            LOGGER.warn("The message being sent is smaller than the fixed length and will be padded.");
        } else if (message.length > this.length) {
            LOGGER.warn("The message being sent is too large and will be truncated.");
        }

        //cap the write at number of bytes user defined, even if it is less than size of message
        int count = 0;
        // For length 4, message {1,2} writes 1,2,0,0, and message {1,2,3,4,5} writes 1,2,3,4.
        for (int i = 0; i < this.length; i++) {
            // Once count reaches message.length it stops advancing, so every later position is a
            // zero; an empty message is written as all zeros.
            if (count == message.length) { //pad with zeros
                out.write(0);
            } else { //either capping off write at some true length, or writing full message anyway.
                out.write(message[count++]);
            }
        }
    }

}
