/*
 * Subscribes a listener to one event topic. For each event it receives, the listener schedules a
 * one-shot task on the supplied Timer that prints the event after a delay, and the delay grows
 * shorter as more events arrive. configure stores the context's default event manager, so it must
 * run before start. start wraps the Timer in a new listener and registers that listener.
 */
package com.bbn.roger.plugin.core.disruption_tolerance;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.background.CustomBackgroundPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@Plugin(
        author = "Alex Example",
        description = "Plugin that schedules an action every time an event occurs"
)
public class EventDrivenBackgroundPlugin implements CustomBackgroundPlugin {

    private static class ExampleEventListener implements EventListener {

        /**
         * Number of events received so far; it is read and updated only inside the synchronized
         * eventReceived, so concurrent deliveries each see a distinct count.
         */
        private int counter = 0;
        private Timer timer;

        private ExampleEventListener(Timer timer) {
            this.timer = timer;
        }

        @Override
        public synchronized void eventReceived(String[] topic, Object event) {
            // An event payload that is not a String throws ClassCastException here, before the
            // counter moves.
            String eventMessage = (String)event;
            counter++;
            // Events 1 and 2 print after 10000 ms, events 3 and 4 after 1000 ms, and the fifth
            // event onward after 100 ms.
            if (counter >= 1 && counter < 3) {
                timer.schedule(new ExampleTimerTask(eventMessage), 10000l);
            }
            else if (counter >= 3 && counter < 5) {
                timer.schedule(new ExampleTimerTask(eventMessage), 1000l);
            }
            else {
                timer.schedule(new ExampleTimerTask(eventMessage), 100l);
            }
        }

    }

    private static class ExampleTimerTask extends TimerTask {

        private String eventMessage;

        private ExampleTimerTask(String eventMessage) {
            this.eventMessage = eventMessage;
        }

        @Override
        public void run() {
            System.out.println("\t*** Printing event: " + eventMessage);
        }

    }

    private ExampleEventListener eventListener;
    private EventManager eventManager;
    private static final String EVENT_SUBSCRIPTION = "com.bbn.roger.example";

    @Override
    public void configure(Map<String, Object> map, PluginContext pluginContext) throws InsufficientConfigurationException {
        // The orchestrator is checked but not kept; only the event manager is stored for use in
        // start.
        if (pluginContext == null) {
            throw new InsufficientConfigurationException("Plugin context cannot be null", new String[]{});
        }
        if (pluginContext.getDefaultEventManager() == null) {
            throw new InsufficientConfigurationException("Event manager cannot be null", new String[]{});
        }
        if (pluginContext.getOrchestrator() == null) {
            throw new InsufficientConfigurationException("Orchestrator cannot be null", new String[]{});
        }
        eventManager = pluginContext.getDefaultEventManager();
    }

    @Override
    public void initialize() throws RogerInstantiationException {

    }

    @Override
    public void start(Timer timer) {
        eventListener = new ExampleEventListener(timer);
        eventManager.registerListener(eventListener, new String[]{EVENT_SUBSCRIPTION});
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        // Returns a new empty set on each call, because the plugin takes no configuration options.
        return new HashSet<>();
    }

    public static void main(String[] args) {
    }
}
