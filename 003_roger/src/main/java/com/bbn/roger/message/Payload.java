package com.bbn.roger.message;

/**
 * This interface is implemented by different types of payloads
 *
 */
public interface Payload<X> {
    /**
     * Get payload in binary format.
     * @return byte representation of the payload
     */
    byte[] getBytes();

    /**
     * Set payload content in binary format
     * @param bytes Content
     */
    void setBytes(byte[] bytes);

    /**
     * The content in its own type X, as opposed to the binary form returned by getBytes.
     */
    X getContent();

    void setContent(X content);
}
