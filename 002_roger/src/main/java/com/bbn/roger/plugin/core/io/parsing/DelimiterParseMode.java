package com.bbn.roger.plugin.core.io.parsing;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DelimiterParseMode will read up until a known byte delimiter, and can either
 * include or ignore the delimiter. Delimiters can either be binary or strings.
 */
public class DelimiterParseMode implements ParseMode {
    private static final Logger LOGGER = LoggerFactory.getLogger(DelimiterParseMode.class);
    private byte[] delimiter;
    private boolean includeDelimiter;
    private String delimiterType; //binary or string
    private Boolean ignoreNewlineErrors;

    public enum RequiredArguments {
        DELIMITER_ATTR("delimiter"),
        INCLUDE_DELIMITER_ATTR("include_delimiter"),
        DELIMITER_TYPE_ATTR("delimiter_type");

        private String name;
        RequiredArguments(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    public enum OptionalArguments {
        IGNORE_SINGLE_NEWLINE_ERRORS("ignore_single_newline_errors");

        private String name;
        OptionalArguments(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    public DelimiterParseMode(Map<String, Object> configurationOptions) throws InsufficientConfigurationException {
        String delimRepresentation;

        for (RequiredArguments requiredArgument : RequiredArguments.values()) {
            if (!configurationOptions.containsKey(requiredArgument.toString())) {
                LOGGER.error("One of the required arguments is missing");
                throw new InsufficientConfigurationException("Missing argument", new String[] {requiredArgument.toString()});
            }
        }

        try {
            //cast to string to read into byte[] below
            delimRepresentation = (String) configurationOptions.get(RequiredArguments.DELIMITER_ATTR.toString());
            if (delimRepresentation == null || delimRepresentation.equals("")) {
                String errorMsg = "Delimiter is null or blank";
                LOGGER.error(errorMsg);
                throw new InsufficientConfigurationException(errorMsg, new String[] {RequiredArguments.DELIMITER_ATTR.toString()});
            }

            ignoreNewlineErrors = false;
            // Parse optional arguments
            if (configurationOptions.containsKey(OptionalArguments.IGNORE_SINGLE_NEWLINE_ERRORS.toString())) {
                ignoreNewlineErrors = (Boolean) configurationOptions.get(OptionalArguments.IGNORE_SINGLE_NEWLINE_ERRORS.toString());
                LOGGER.info("DelimiterParseMode ignoring newline errors");
            }

            includeDelimiter = (Boolean)configurationOptions.get(RequiredArguments.INCLUDE_DELIMITER_ATTR.toString());
            delimiterType = (String)configurationOptions.get(RequiredArguments.DELIMITER_TYPE_ATTR.toString());

            //figure out how to read delimiter. Could be binary, could be string.
            switch (delimiterType) {
                case "binary": delimiter =  DatatypeConverter.parseHexBinary(delimRepresentation); //hex string -> byte[]
                               LOGGER.debug("*** BINARY DELIMITER: " + DatatypeConverter.printHexBinary(delimiter));
                               break;
                case "string": LOGGER.debug("*** STRING DELIMITER"); delimiter = delimRepresentation.getBytes("UTF-8"); break;
                default: String errorMsg = "Delimiter must be either 'binary' or 'string'";
                         throw new InsufficientConfigurationException(errorMsg, new String[] {"delimiter_type"});
            }

        } catch (InsufficientConfigurationException e) {
            throw e;
        } catch (Exception e) {
            String errorMsg = "Unable to read/cast configuration values";
            LOGGER.error(errorMsg + "\n" + e);
            throw new InsufficientConfigurationException(errorMsg, new String[] {"delimiter"});
        }
    }

    /**
     * Read until either delimiter is found or input stream closes.
     *
     * @param in - input stream of bytes from the underlying message collector
     * @return byte stream of parsed bytes, or null if the stream ended without any data
     * @throws IOException - if reading from the stream fails
     * @throws CorruptMessageDataException - no delimiter found in stream before end
     * @throws InterruptedException - if the reading thread is interrupted
     */
    @Override
    public byte[] readMessage(InputStream in) throws IOException, CorruptMessageDataException, InterruptedException {
        int msgByte;
        int dlmIndex = 0;
        ByteArrayOutputStream dlmBuf = new ByteArrayOutputStream(); //stream to hold candidates for delimiters
        ByteArrayOutputStream msgBuf = new ByteArrayOutputStream();
        boolean foundDelimiter = false;

        while ((msgByte = in.read()) != -1) {
            msgByte = (byte) msgByte;
            if (msgByte == delimiter[dlmIndex]) {
                dlmIndex++;
                dlmBuf.write(msgByte);
            } else {
                //didn't find a delimiter char, move bytes that cannot start the delimiter to msgBuf
                dlmBuf.write(msgByte);
                byte[] candidate = dlmBuf.toByteArray();
                int start = 0;
                while (start < candidate.length && !isDelimiterPrefix(candidate, start)) {
                    start++;
                }
                msgBuf.write(candidate, 0, start);
                dlmBuf.reset();
                dlmBuf.write(candidate, start, candidate.length - start);
                dlmIndex = candidate.length - start;
            }

            if (Arrays.equals(dlmBuf.toByteArray(), delimiter)) {
                foundDelimiter = true;

                if (includeDelimiter) {
                    msgBuf.write(dlmBuf.toByteArray());
                }

                break;
            }
        }

        byte[] result = msgBuf.toByteArray();

        if (!foundDelimiter && result.length == 0) {
            return null;
        }

        if (!foundDelimiter) {
            if (ignoreNewlineErrors && msgBuf.toByteArray().length == 1 && msgBuf.toByteArray()[0] == '\n') {
                // Ignore the error for a single message that contains newline.
                return null;
            }

            throw new CorruptMessageDataException("No delimiter found. Message size: " + result.length +
                ", Message (hex): '" + DatatypeConverter.printHexBinary(result) + "'");
        }

        return result;
    }

    @Override
    public void writeMessage(byte[] message, OutputStream out) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Write Message called");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(message);
        baos.write(delimiter); //reappend the delimiter for multiple records
        out.write(baos.toByteArray());
    }

    public byte[] getDelimiter() {
        return delimiter;
    }

    private boolean isDelimiterPrefix(byte[] candidate, int start) {
        for (int i = start; i < candidate.length; i++) {
            if (candidate[i] != delimiter[i - start]) {
                return false;
            }
        }
        return true;
    }
}
