package com.bbn.roger.plugin.routing.federation;

import com.bbn.roger.plugin.MessageProcessingPlugin;

/**
 * A plugin that manages the federates a gateway exchanges messages with.
 */
public interface FederationManagerPlugin extends MessageProcessingPlugin {
}
