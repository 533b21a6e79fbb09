package com.bbn.roger.plugin.routing.federation;

import com.bbn.roger.plugin.FilterPlugin;

/**
 * A filter that decides which messages may cross into a federation.
 */
public interface FederationFilterPlugin extends FilterPlugin {
}
