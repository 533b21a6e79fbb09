/*
 * Connects event listener plugins to the service context's default event manager. configure checks
 * its inputs and sets up each descriptor as an EventListenerPlugin keyed by name. start then
 * registers each plugin for the subscription its getSubscription returns and marks the service
 * started. start relies on configure having stored the event manager first.
 */
package com.bbn.roger.services;

import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.event.EventListenerPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventListenerService extends AbstractService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventListenerService.class);

    private EventManager eventManager;

    public EventListenerService() {
        super();
    }

    @Override
    public void configure(final ServiceConfiguration serviceConfiguration,
            final List<PluginDescriptor> pluginDescriptors, final ServiceContext serviceContext,
            final PluginContext pluginContext) throws InsufficientConfigurationException,
            RogerInstantiationException, InstantiationException, IllegalAccessException, IOException{

        Objects.requireNonNull(serviceConfiguration,
                   "Service configuration cannot be null");
        Objects.requireNonNull(pluginDescriptors,
                    "List of plugin descriptors cannot be null");
        Objects.requireNonNull(serviceContext, "Service context cannot be null");
        Objects.requireNonNull(pluginContext, "Plugin context cannot be null");
        // The event manager is checked up front because start registers every listener with it.
        Objects.requireNonNull(serviceContext.getDefaultEventManager(),
                    "Event manager cannot be null");


        // An empty descriptor list returns before eventManager and the config map are set.
        if (pluginDescriptors.isEmpty()) {
            LOGGER.error("No plugins were configured for this service. Was this intentional?");
            return;
        }

        this.eventManager = serviceContext.getDefaultEventManager();
        
        populatePluginConfigMap(serviceConfiguration);

        for (final PluginDescriptor descriptor : pluginDescriptors) {

            // The cast requires every plugin in this service to implement EventListenerPlugin;
            // start casts each one again when registering it.
            final EventListenerPlugin plugin =
                (EventListenerPlugin) setupPlugin(descriptor, pluginContext);

            pluginsByName.put(descriptor.getPluginName(), plugin);
        }
    }

    @Override
    public void start() {
        for (Map.Entry<String, Plugin> entry : pluginsByName.entrySet()) {
            EventListenerPlugin eventListener = (EventListenerPlugin) entry.getValue();
            LOGGER.info("Registering plugin '{}' for subscription '{}'",
                entry.getKey(),
                Arrays.toString(eventListener.getSubscription()));
            // Each listener is registered with the array from getSubscription, the same array
            // logged just above.
            eventManager.registerListener(eventListener, eventListener.getSubscription());
        }

        setStarted(true);
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.EventListenerService;
    }

    /**
     * Sets started while holding this object's monitor and wakes any threads waiting on that
     * monitor.
     */
    private void setStarted(final boolean started) {
        synchronized (this) {
            this.started = started;
            notifyAll();
        }
    }


}
