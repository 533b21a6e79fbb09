/*
 * Defines hierarchical event keys as string arrays for the EventManager's registerListener and
 * publishEvent calls; every constant's key begins with ALL_ROGER's three components, and longer
 * keys extend shorter ones, e.g. CONNECTIVITY_LOST is NETWORK's four components plus
 * "connectivity" and "lost".
 */
package com.bbn.roger.event;

import java.util.Arrays;

/**
 * A set of event names
 */
public enum EventName {

    ALL_ROGER("com", "bbn", "roger"),

    ROGER_STATUS_KEY("com", "bbn", "roger", "status"),
    GATEWAY_STARTED("com", "bbn", "roger", "status", "gateway", "started"),
    SERVICE_STATUS("com", "bbn", "roger", "status", "service"),

    POLICY_UPDATE("com", "bbn", "roger", "policy", "update"),

    NETWORK("com", "bbn", "roger", "network"),

    REGISTRY("com", "bbn", "roger", "network", "registry"),
    REGISTRY_ENTRY_ADDED("com", "bbn", "roger", "network", "registry", "added"),
    REGISTRY_ENTRY_REMOVED("com", "bbn", "roger", "network", "registry", "removed"),

    CONNECTIVITY("com", "bbn", "roger", "network", "connectivity"),
    CONNECTIVITY_CONFIRMED("com", "bbn", "roger", "network", "connectivity", "confirmed"),
    CONNECTIVITY_LOST("com", "bbn", "roger", "network", "connectivity", "lost"),
    CONNECTIVITY_LOST_PERMANENTLY("com", "bbn", "roger", "network", "connectivity", "lostPermanently"),
    CONNECTION_CLOSED_GRACEFULLY("com", "bbn", "roger", "network", "connectivity", "closedGracefully"),

    /**
     * This last component, like MSG_DISPOSAL's, contains a space.
     */
    MSG_SENT("com", "bbn", "roger", "network", "message sent"),
    MSG_DISPOSAL("com", "bbn", "roger", "message disposal"),

    /**
     * This key is a prefix of ERROR_IFP_EXPRESSION_EVAL's key, which adds "ifp" and an exception
     * name.
     */
    MSG_CAUSED_EXCEPTION("com", "bbn", "roger", "error"),

    DATABASE_EVENT("com", "bbn", "roger", "datastore"),
    
    CLOSE_CONNECTION("com", "bbn", "roger", "network", "close", "connection"),
    
    CACHE_CLEANUP("com", "bbn", "roger", "network", "cache", "cleanup"),

    NETWORK_HEALTH_STATUS("com", "bbn", "roger", "network", "health"),

    MSG_PROVENANCE_EVENT("com", "bbn", "roger", "plugin", "provenance"),

    ERROR_IFP_EXPRESSION_EVAL("com", "bbn", "roger", "error", "ifp", "IFPExprEvalException"),

    AUTHORIZATION_FAILURE("com", "bbn", "roger", "security", "authorization");

    /**
     * Holds the array the varargs constructor receives; it is never handed out directly.
     */
    private String[] eventKey;

    private EventName(String... event) {
        this.eventKey = event;
    }

    /**
     * Returns a copy, so a caller that changes the returned array cannot alter the key that every
     * other user of this constant sees.
     */
    public String[] getEventKey() {
        return Arrays.copyOf(eventKey, eventKey.length);
    }

}
