/*
 * Key for one connection. Equality and hashing both cover source, destination and id, so keys with
 * the same peer and destination but different ids stay separate entries in a hash map.
 */
package com.bbn.roger.plugin.core.io.client;

import com.bbn.roger.message.AddressableEntity;
import com.google.common.base.Objects;

import java.net.URI;

/**
 * Identifies a client connection opened for a single message: its source peer, its destination
 * and a per-connection number.
 */
public class ConnectionPerMessageId {
    private final AddressableEntity<?> source;
    private final URI dest;
    /**
     * The id has no getter. It is read only by equals, hashCode and toString.
     */
    private final long id;

    public ConnectionPerMessageId(AddressableEntity<?> sourcePeer, URI dest, long id) {
        this.source = sourcePeer;
        this.dest = dest;
        this.id = id;
    }

    public AddressableEntity<?> getSource() {
        return source;
    }

    public URI getDest() {
        return dest;
    }

    @Override
    public String toString() {
        return "ConnectionPerMessageId{" +
                "source=" + source +
                ", dest=" + dest +
                ", id=" + id +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionPerMessageId that = (ConnectionPerMessageId) o;
        // The primitive id is compared first, which is cheap. Objects.equal counts two null
        // sources or two null destinations as equal.
        return id == that.id &&
                Objects.equal(source, that.source) &&
                Objects.equal(dest, that.dest);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(source, dest, id);
    }
}
