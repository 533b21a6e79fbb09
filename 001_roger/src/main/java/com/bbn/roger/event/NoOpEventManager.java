/*
 * Satisfies the EventManager interface while doing nothing: registrations and published events are
 * discarded, and lifecycle, configuration and reporting calls have no effect. Only the bus name is
 * stored and returned.
 */
package com.bbn.roger.event;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.reporting.ReportingManager;

import java.util.Map;

public class NoOpEventManager implements EventManager {

    private String eventBusName;

    @Override
    public void registerListener(EventListener listener, String... hierarchicalTopicPredicate) {
    }

    @Override
    public void publishEvent(Object event, String... topic) {
    }

    @Override
    public void setBusName(String name) {
        // Kept only so that getBusName can return it.
        eventBusName = name;
    }

    public String getBusName() {
        return eventBusName;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void configure(Map<String, Object> configuration) throws InsufficientConfigurationException {
    }

    @Override
    public void setReportingManager(ReportingManager reportingManager) {

    }
}
