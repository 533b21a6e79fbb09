package com.bbn.roger.plugin.core.io.client.connectionManager;

/**
 * This is a marker interface which allows {@code ConnectionManager}s to be
 * built for plugins which represent connections differently.
 */
public interface ConnectionKey {
}
