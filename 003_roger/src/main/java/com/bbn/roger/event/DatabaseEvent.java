/*
 * Immutable event payload holding a plugin name with its used space and capacity as ints; the
 * constructor fixes all three and the getters only return them.
 */
package com.bbn.roger.event;

public class DatabaseEvent {

    private final String pluginName;
    private final int spaceUsed;
    private final int capacity;

    public DatabaseEvent(String pluginName, int spaceUsed, int capacity) {
        this.pluginName = pluginName;
        this.spaceUsed = spaceUsed;
        this.capacity = capacity;
    }

    public String getPluginName() {
        return pluginName;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getSpaceUsed() {
        return spaceUsed;
    }

}
