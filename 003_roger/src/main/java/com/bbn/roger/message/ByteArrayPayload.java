package com.bbn.roger.message;

/**
 * The simple binary payload - a wrapper over a Java byte array.
 *
 */
public class ByteArrayPayload implements Payload<byte[]> {
    /**
     * This field stores the payload's content.
     */
    private byte[] bytes;

    /**
     * Builds an empty payload. A fresh Message carries one of these, so ingress plug-ins can call
     * getPayload().setBytes(...) right away. The serialization plug-ins also need this public
     * no-argument constructor.
     */
    public ByteArrayPayload() {
        // Each payload gets its own empty array, so no two payloads share it.
        bytes = new byte[0];
    }

    /**
     * Builds a payload holding the given bytes.
     *
     * @param bytes The payload's content.
     */
    public ByteArrayPayload(final byte[] bytes) {
        // The array is kept as passed in, without a copy.
        this.bytes = bytes;
    }

    /**
     * Returns the content of the payload as a byte array.
     *
     * @return The stored array itself, not a copy.
     */
    @Override
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Replaces the payload's content with the given bytes.
     *
     * @param bytes The payload's new content.
     */
    @Override
    public void setBytes(final byte[] bytes) {
        // Replaces the reference; the previous array is not changed, so other holders of it keep
        // their content.
        this.bytes = bytes;
    }

    /**
     * Returns the payload's content; for this payload it is the same array as getBytes.
     *
     * @return The payload's content.
     */
    @Override
    public byte[] getContent() {
        return bytes;
    }

    /**
     * Sets the payload's content; same as setBytes.
     *
     * @param content The payload's new content.
     */
    @Override
    public void setContent(final byte[] content) {
        this.bytes = content;
    }
}
