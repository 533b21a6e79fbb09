package com.bbn.roger.plugin.routing;

import com.bbn.roger.plugin.BasePlugin;

/**
 * A plugin that sets the destinations of a message. Its handleMessage may narrow the exception
 * it throws to {@link RoutingFailedException}.
 */
public interface RoutingPlugin extends BasePlugin {

}
