package com.bbn.roger.plugin.background;

import com.bbn.roger.plugin.Plugin;

import java.util.Timer;

/**
 * An interface for plugins that require full control over instantiating and
 * managing their own timing.
 * <p>
 * 
 * This interface is meant for plugins that have non-standard use cases,
 * such as those that need to reschedule themselves or conditionally execute
 * in a manner that is time-dependent. In most cases where you would like to 
 * execute a background process on a timer, {@link AbstractScheduledPlugin} 
 * should be used instead.
 * 
 */
public interface CustomBackgroundPlugin extends Plugin {
	/**
	 * Instructs this Plugin to begin operation.
	 * 
	 * @param timer The timer
	 */
	void start(Timer timer);
	
}
