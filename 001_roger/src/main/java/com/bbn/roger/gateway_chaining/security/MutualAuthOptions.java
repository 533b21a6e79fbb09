/*
 * Names the two mutual authentication modes; toString gives the lowercase strings that the SSL
 * context builders compare against.
 */
package com.bbn.roger.gateway_chaining.security;

public enum MutualAuthOptions {
    REQUIRED("required"),
    NONE("none");

    private String name;

    MutualAuthOptions(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
