package com.bbn.roger.event;

import com.bbn.roger.message.AddressableEntity;

import java.util.Set;

/**
 * A Bean to easily notify the bus that connectivity has been lost with a source
 */
public class ConnectivityEvent {

    private final AddressableEntity disconnectedEndpoint;
    private final Set<AddressableEntity> dependentEndpoints;

    // This can be null (e.g. if the disconnect was a polite request)
    private final Throwable exception;

    /**
     * The set is stored as given, so later changes the caller makes to it show through
     * getDependentEndpoints.
     */
    public ConnectivityEvent(AddressableEntity disconnectedEndpoint, Set<AddressableEntity> dependentEndpoints,
                             Throwable exception) {
        this.disconnectedEndpoint = disconnectedEndpoint;
        this.dependentEndpoints = dependentEndpoints;
        this.exception = exception;
    }

    public AddressableEntity getDisconnectedEndpoint() {
        return disconnectedEndpoint;
    }

    /**
     * Returns the held set itself, and callers can modify it.
     */
    public Set<AddressableEntity> getDependentEndpoints() {
        return dependentEndpoints;
    }

    public Throwable getException() {
        return exception;
    }

}
