/*
 * Routes events through a Reactor EventBus and uses HierarchicalSelector, so a listener receives
 * the events whose topic begins with its predicate. start builds the Environment and the bus, and
 * it must come before registerListener and publishEvent, which both use the bus; stop shuts the
 * Environment down. When a ReportingManager is set, reporting happens after the bus is notified.
 */
package com.bbn.roger.event;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.reporting.ReportingManager;

import java.util.Map;

import reactor.Environment;
import reactor.bus.Event;
import reactor.bus.EventBus;
import reactor.bus.selector.Selector;

public class ReactorEventManager implements EventManager {

    private String eventBusName;
    private EventBus bus;
    private Environment env;
    private ReportingManager reportingManager;

    public ReactorEventManager() {
    }

    /**
     * The bus name and reporting manager can also be supplied later through the setters.
     */
    public ReactorEventManager(String eventBusName, ReportingManager reportingManager) {
        this.eventBusName = eventBusName;
        this.reportingManager = reportingManager;
    }

    /**
     * @see com.bbn.roger.event.EventManager#registerListener(com.bbn.roger.event.EventListener, String...)
     */
    @Override
    public void registerListener(EventListener listener, String... hierarchicalTopicPredicate) {
        // The selector copies the predicate, so later changes to the caller's array do not alter
        // the subscription.
        Selector<String[]> selector = new HierarchicalSelector(hierarchicalTopicPredicate);
        bus.on(selector, (Event<?> event) -> {
           // The event key is the topic array that publishEvent passes to notify, which is why the
           // cast to String[] holds.
           listener.eventReceived((String[]) event.getKey(), event.getData());
        });
    }

    /**
     * @see com.bbn.roger.event.EventManager#publishEvent(Object, String...)
     */
    @Override
    public void publishEvent(Object event, String... topic) {
        this.bus.notify(topic, Event.wrap(event));
        if (reportingManager != null) {
            reportingManager.trackEvent(event, topic);
        }
    }

    /**
     * @see com.bbn.roger.event.EventManager#setBusName(String)
     */
    @Override
    public void setBusName(String name) {
        eventBusName = name;
    }

    public String getBusName() {
        return eventBusName;
    }

    @Override
    public void start() {
        env = new Environment();
        bus = EventBus.create(env);
    }

    @Override
    public void stop() {
        env.shutdown();
    }

    @Override
    public void configure(Map<String, Object> configuration) throws InsufficientConfigurationException {

    }

    @Override
    public void setReportingManager(ReportingManager reportingManager) {
        this.reportingManager = reportingManager;
    }
}
