package com.bbn.roger.plugin.core.io.parsing;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SizePrefixParseMode will read an INT from the beginnings of the stream, then read the next
 * number of bytes as requested.
 *
 */
public class SizePrefixParseMode implements ParseMode {

    private static final Logger LOGGER = LoggerFactory.getLogger(SizePrefixParseMode.class);


    @Override
    public byte[] readMessage(InputStream in)
            throws IOException, CorruptMessageDataException, InterruptedException {
        LOGGER.info("Running in size prefix parse mode");
        int numBytes = 0; //think signed terms
        ByteArrayOutputStream numBytesBaos = new ByteArrayOutputStream();
        for (int i = 0; i < 4/*size of INT*/; i++) { //read the 4 bytes of a signed int
            int readByte = in.read();
            if (readByte == -1 && i == 0) { //no bytes to read
                return null;
            } else if (readByte == -1) { //not enough bytes to make a size prefix
                throw new CorruptMessageDataException("Not enough bytes to make a size prefix");
            }

            numBytesBaos.write(readByte);
        }

        LOGGER.info(DatatypeConverter.printHexBinary(numBytesBaos.toByteArray()));
        numBytes = ByteBuffer.wrap(numBytesBaos.toByteArray()).getInt(); //puts the bytes from the baos into our 4 byte int

        LOGGER.info("Reading in " + numBytes + " bytes...");

        if (numBytes < 0) { //a negative size prefix cannot be valid
            throw new CorruptMessageDataException("Cannot read in a negative number of bytes");
        }

        if (numBytes == 0) { //empty message, don't consume bytes of the next one
            return new byte[0];
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int readByte;
        int count = 0;
        while ((readByte = in.read()) != -1) {
            readByte = (byte)readByte;
            baos.write(readByte);

            if (++count >= numBytes) { //we've read in all the bytes we promised
                break;
            }
        }

        byte[] result = baos.toByteArray();

        if (count < numBytes) { //Stream ended before the message reached the promised length.
            throw new CorruptMessageDataException("Read in fewer than the number of bytes promised");
        }

        return result;
    }

    @Override
    public void writeMessage(byte[] message, OutputStream out) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream dos = new DataOutputStream(baos)) {

            dos.writeInt(message.length);
            baos.write(message);
            out.write(baos.toByteArray());

        } catch (Exception e) {
                LOGGER.error("Writing message failed; throwing exception");
                throw e;
        }
    }
}
