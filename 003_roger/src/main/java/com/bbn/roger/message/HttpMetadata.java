package com.bbn.roger.message;

/**
 * This enumeration defines header metadata that remain the same in both HTTP
 * requests and responses.
 *
 */
public enum HttpMetadata {
    /* Header is the version string. */
    VERSION("http_version");

    private String name;

    private HttpMetadata(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns the metadata entry name, such as "http_version" for VERSION, not the constant's
        // name.
        return name;
    }
}
