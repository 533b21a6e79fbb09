/*
 * Immutable bean describing one registry change: the plugin, the destination messages can be sent
 * to, the entity registered or unregistered, the registry class, and whether it was a
 * registration; toString renders these as one line.
 */
package com.bbn.roger.event;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.registry.NetworkPluginRegistry;

/**
 * A Bean to easily notify the bus that a registry has been modified
 */
public class RegistryEvent {

    private final String pluginName;
    private final AddressableEntity<?> sendableDestination;
    private final AddressableEntity<?> registryDestination;
    private final Class<? extends NetworkPluginRegistry> registryClass;
    private final boolean registered;

    /**
     * Arguments are stored as given with no null checks; isRegister true marks a registration,
     * false an unregistration.
     */
    public RegistryEvent(
            String pluginName,
            AddressableEntity<?> sendableDestination,
            AddressableEntity<?> registryDestination,
            Class<? extends NetworkPluginRegistry> registryClass,
            boolean isRegister) {
        this.pluginName = pluginName;
        this.sendableDestination = sendableDestination;
        this.registryDestination = registryDestination;
        this.registryClass = registryClass;
        this.registered = isRegister;
    }

    public String getPluginName() {
        return pluginName;
    }

    public AddressableEntity<?> getSendableDestination() {
        return sendableDestination;
    }

    public AddressableEntity<?> getRegisteredAdressableEntity() {
        return registryDestination;
    }

    public Class<? extends NetworkPluginRegistry> getRegistryClass() {
        return registryClass;
    }

    public boolean isRegisterd() {
        return this.registered;
    }

    @Override
    public String toString() {
        String action = isRegisterd() ? "registered" : "unregistered";
        // Dereferences sendableDestination and registryClass, so a null in either throws
        // NullPointerException here, while a null registryDestination prints as "null".
        return this.pluginName + ", send to: " + sendableDestination.toString() + ", " + action + " for: " +
                this.registryDestination + ", " + this.registryClass.getName();
    }
}
