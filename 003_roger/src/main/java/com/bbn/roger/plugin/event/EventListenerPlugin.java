package com.bbn.roger.plugin.event;

import com.bbn.roger.event.EventListener;
import com.bbn.roger.plugin.Plugin;

/**
 * A type of {@link com.bbn.roger.plugin.Plugin} that supports
 * external event processing. In order to be used, plugins
 * that implement this interface must subscribe to one or more
 * messages that will trigger event processing by {@link #fire}.
 * <p>
 * So long as one of this plugin's subscriptions is fulfilled,
 * {@link #fire} will be called.
 * 
 * 
 */
public interface EventListenerPlugin extends EventListener, Plugin {
	
	/**
	 * Return a {@link String}[] of MessageContainer ids. See those docs for info on construction.
	 * <p>
	 * Fulfilling one of these subscriptions will cause {@link #fire} to be called.
	 * 
	 * @return array of subscriptions
	 */
	String[] getSubscription();
	
}
