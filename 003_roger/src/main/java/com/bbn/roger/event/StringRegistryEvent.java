package com.bbn.roger.event;

/**
 * A Bean to easily notify the bus that a namespace registration has occurred
 */
@Deprecated
public class StringRegistryEvent {

    /**
     * Deprecated. It carries the destination as a plain string, where RegistryEvent carries
     * AddressableEntity values and the registry class.
     */
    private final String pluginName;
    private final String destination;
    private final boolean registered;

    public StringRegistryEvent(String pluginName, String destination, boolean registered) {
        this.pluginName = pluginName;
        this.destination = destination;
        this.registered = registered;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getDestination() {
        return destination;
    }

    public boolean isRegistered() {
        return registered;
    }

}
