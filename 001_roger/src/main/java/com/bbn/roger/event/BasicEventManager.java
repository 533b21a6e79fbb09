/*
 * Delivers published events asynchronously to registered listeners whose topic predicate is a
 * prefix of the event's topic. registerListener records each listener's predicate in a shared map,
 * which is guarded by the map's own monitor. publishEvent hands each event to a thread pool, where
 * a task first reports it to the optional ReportingManager and then scans a copy of the map. start
 * must run before publishEvent, because start creates the pool; stop shuts the pool down.
 */
package com.bbn.roger.event;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.reporting.ReportingManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is the event manager that the router will use by default to coordinate between modules.
 */
public class BasicEventManager implements EventManager {

    /** This map holds the list of every subscriber and their subscription topic. */
    private final Map<EventListener, String[]> subscriptions;
    private String busName;
    private ReportingManager reportingManager;
    /**
     * A fixed pool of three threads, so separate publishes may run at the same time and reach
     * listeners in any order.
     */
    private ExecutorService executorService;

    public BasicEventManager() {
        subscriptions = new HashMap<EventListener, String[]>();
    }

    /**
     * @see com.bbn.roger.event.EventManager#registerListener(com.bbn.roger.event.EventListener, String...)
     */
    @Override
    public void registerListener(EventListener listener, String... hierarchicalTopicPredicate) {
        // FIXME: maybe some error handling if nulls are passed, etc
        synchronized (subscriptions) {
            // The listener is the map key, so registering the same listener again replaces its
            // earlier predicate instead of adding a second subscription.
            subscriptions.put(listener, hierarchicalTopicPredicate);
        }
    }

    /**
     * @see com.bbn.roger.event.EventManager#publishEvent(Object, String...)
     */
    @Override
    public void publishEvent(final Object event, final String... topic) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (reportingManager != null) {
                    reportingManager.trackEvent(event, topic);
                }
                Map<EventListener, String[]> snapshot;
                synchronized (subscriptions) {
                    // Copying under the lock lets delivery run without holding it, and
                    // registrations made during delivery do not disturb this loop.
                    snapshot = new HashMap<EventListener, String[]>(subscriptions);
                }
                subscriptionLoop:
                for (Map.Entry<EventListener, String[]> entry : snapshot.entrySet()) {
                    String[] subPredicate = entry.getValue();
                    // This is a prefix match: predicate {"com","bbn"} matches topic
                    // {"com","bbn","roger"} but not {"com"}. An empty predicate matches every
                    // non-null topic, and a null topic or null predicate gets no delivery.
                    if (topic != null && subPredicate != null && topic.length >= subPredicate.length) {
                        for(int i = 0; i < subPredicate.length; i++) {
                            if (!topic[i].equals(subPredicate[i])) {
                                continue subscriptionLoop;
                            }
                        }
                        entry.getKey().eventReceived(topic, event);
                    }
                }
            }
        });
    }

    /**
     * @see com.bbn.roger.event.EventManager#setBusName(String)
     */
    @Override
    public void setBusName(String name) {
        busName = name;
    }

    public String getBusName() {
        return busName;
    }

    @Override
    public void configure(Map<String, Object> configuration) throws InsufficientConfigurationException {

    }

    @Override
    public void setReportingManager(ReportingManager reportingManager) {
        this.reportingManager = reportingManager;
    }

    @Override
    public void start() {
        executorService = Executors.newFixedThreadPool(3);
    }

    @Override
    public void stop() {
        executorService.shutdown();
    }
}
