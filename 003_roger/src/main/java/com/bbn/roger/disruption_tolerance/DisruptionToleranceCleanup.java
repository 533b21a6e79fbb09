package com.bbn.roger.disruption_tolerance;

/**
 * Indicates which resource needs to be cleaned when connectivity of a plugin is lost permanently
 */
public enum  DisruptionToleranceCleanup {
    CLEANUP_CONNECTIONS("cleanup_connections"),
    CLEANUP_CACHE("cleanup_cache");

    private String name;
    DisruptionToleranceCleanup(String name){
        this.name = name;
    }

    /**
     * Gives the lowercase label; use name() where the constant name is needed.
     */
    @Override
    public String toString() {return this.name;}
}
