/*
 * Immutable key pairing a destination URI with a certificate path, so the connection manager's
 * maps can keep separate connections per certificate for the same destination. Equality and
 * hashing use both fields through Guava's null-tolerant helpers.
 */
package com.bbn.roger.plugin.core.io.client.connectionManager;

import com.google.common.base.Objects;

import java.net.URI;

/**
 * Encapsulates a destination and certificate pair.
 */
public class DestinationCertConnectionKey implements ConnectionKey {
    private final URI destination;
    private final String certPath;

    public DestinationCertConnectionKey(URI destination, String certPath) {
        this.destination = destination;
        this.certPath = certPath;
    }

    public URI getDestination() {
        return destination;
    }

    public String getCertPath() {
        return certPath;
    }

    @Override
    public String toString() {
        return "DestinationCertConnectionKey{" +
                "destination=" + destination +
                ", certPath='" + certPath + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals this one, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        DestinationCertConnectionKey that = (DestinationCertConnectionKey) o;
        return Objects.equal(destination, that.destination) &&
                Objects.equal(certPath, that.certPath);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal keys hash alike.
        return Objects.hashCode(destination, certPath);
    }
}
