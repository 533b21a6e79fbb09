/*
 * Wraps a Java String as a payload and converts it to and from UTF-8 bytes, so getBytes and
 * setBytes round-trip the text.
 */
package com.bbn.roger.message;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * The simple text payload - a wrapper over Java String.
 *
 */

public class StringPayload implements Payload<String> {
    /**
     * One shared zero-length array, returned by getBytes whenever the string is null.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];


    private String payload;

    public StringPayload() {
        payload = "";
    }

    public StringPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public byte[] getBytes() {
        if(payload != null) {
            try {
                return payload.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return payload.getBytes(Charset.defaultCharset());
            }
        }
        // A null string yields zero bytes instead of throwing.
        return EMPTY_BYTES;
    }

    @Override
    public void setBytes(byte[] bytes) {
        // Decodes as UTF-8 to match getBytes; malformed input becomes replacement characters.
        payload = new String(bytes, Charset.forName("UTF-8"));
    }

    @Override
    public String getContent() {
        return payload;
    }

    @Override
    public void setContent(String content) {
        this.payload = content;
    }

    @Override
    public String toString() {
        return "StringPayload{" +
                "payload='" + payload + '\'' +
                '}';
    }
}
