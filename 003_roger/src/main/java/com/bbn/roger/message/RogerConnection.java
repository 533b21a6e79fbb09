package com.bbn.roger.message;

import java.net.URI;
import java.util.Objects;

/**
 * The connection a message arrived over: the local (gateway) end and the remote (peer) end.
 * Either end may be null when it is unknown.
 *
 */
public class RogerConnection {
    /**
     * Marker used when the source of a message is unknown or not defined, e.g. for messages a
     * plug-in generates itself. Both ends are null.
     */
    private static final RogerConnection EMPTY_MARKER =
            new RogerConnection((AddressableEntity<?>) null, (AddressableEntity<?>) null);

    /**
     * The local end of the connection.
     */
    private final AddressableEntity<?> rogerId;

    /**
     * The remote end of the connection.
     */
    private final AddressableEntity<?> peerId;

    /**
     * Builds a connection from the URIs of both ends. Each URI is wrapped in an AddressableEntity;
     * a null URI gives a null end.
     *
     * @param rogerUri The local URI.
     * @param peerUri The remote URI.
     */
    public RogerConnection(final URI rogerUri, final URI peerUri) {
        this.rogerId = rogerUri == null ? null : new AddressableEntity<>(rogerUri);
        this.peerId = peerUri == null ? null : new AddressableEntity<>(peerUri);
    }

    /**
     * Builds a connection from the entities of both ends. Either may be null.
     *
     * @param rogerId The local end.
     * @param peerId The remote end.
     */
    public RogerConnection(final AddressableEntity<?> rogerId, final AddressableEntity<?> peerId) {
        this.rogerId = rogerId;
        this.peerId = peerId;
    }

    /**
     * Returns the shared marker for an unknown source. Both of its ends are null.
     *
     * @return The empty marker.
     */
    public static RogerConnection getEmptyMarker() {
        return EMPTY_MARKER;
    }

    /**
     * Returns the local end of the connection.
     *
     * @return The local end, or null when unknown.
     */
    public AddressableEntity<?> getRogerId() {
        return rogerId;
    }

    /**
     * Returns the remote end of the connection.
     *
     * @return The remote end, or null when unknown.
     */
    public AddressableEntity<?> getPeerId() {
        return peerId;
    }

    /**
     * Two connections are equal when both ends are equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        final RogerConnection that = (RogerConnection) other;
        return Objects.equals(rogerId, that.rogerId) && Objects.equals(peerId, that.peerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rogerId, peerId);
    }

    @Override
    public String toString() {
        return "RogerConnection{" +
                "rogerId=" + rogerId +
                ", peerId=" + peerId +
                '}';
    }
}
