/*
 * Key for a connection shared by one source and destination. It has the same shape as the
 * per-message key but no id, so all traffic from that pair maps to one entry. equals and hashCode
 * use exactly the same two fields, which keeps them consistent for hash maps.
 */
package com.bbn.roger.plugin.core.io.client;

import com.bbn.roger.message.AddressableEntity;
import com.google.common.base.Objects;

import java.net.URI;

/**
 * Identifies a client connection shared by the messages of one source peer to one destination.
 */
public class ConnectionPerSourceId {
    private final AddressableEntity<?> source;
    private final URI dest;

    public ConnectionPerSourceId(AddressableEntity<?> sourcePeer, URI dest) {
        this.source = sourcePeer;
        this.dest = dest;
    }

    public AddressableEntity<?> getSource() {
        return source;
    }

    public URI getDest() {
        return dest;
    }

    @Override
    public String toString() {
        return "ConnectionPerSourceId{" +
                "source=" + source +
                ", dest=" + dest +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this uses getClass and not instanceof, an instance of a subclass never equals an
        // instance of this class, even with equal fields.
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionPerSourceId that = (ConnectionPerSourceId) o;
        return Objects.equal(source, that.source) &&
                Objects.equal(dest, that.dest);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(source, dest);
    }
}
