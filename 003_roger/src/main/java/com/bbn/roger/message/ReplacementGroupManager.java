package com.bbn.roger.message;

import com.bbn.roger.plugin.Plugin;

import java.util.HashSet;
import java.util.Set;

/**
 * This interface presents functionality for getting identifier of the group that this message belongs to + defining
 * the payload types.
 * @param <T> Class for group identifier
 *
 */

public interface ReplacementGroupManager<T> extends Plugin {
    /**
     * Get group identifier for message
     * @param message input message
     * @return group identifier of the message
     */
    T getGroup(Message message);

    /**
     * The messages with what payload this class is able to handle
     * @return The set of payload classes; by default it contains only Payload
     */
    default Set<Class<? extends Payload>> getSupportedPayloads() {
        // Builds a new set on every call, so a caller may add to the returned set without
        // affecting later calls.
        Set<Class<? extends Payload>> payloads = new HashSet<>();
        payloads.add(Payload.class);
        return payloads;
    }
}
