package com.bbn.roger.plugin.disruption_tolerance;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.Plugin;

import java.util.Set;

/**
 * A {@link com.bbn.roger.plugin.Plugin} that informs other systems of network health changes, either by logging or notifications
 */
public interface NotifierPlugin extends Plugin {
    /**
     * The callback for modes to use to notify of a change in network health
     * @param sender the endpoint which changed its health
     * @param destinations the destinations which we would like to deliver messages to
     */
    void notify(AddressableEntity sender, Set<AddressableEntity> destinations);
}
