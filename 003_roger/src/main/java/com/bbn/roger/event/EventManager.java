package com.bbn.roger.event;

import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.reporting.ReportingManager;

import java.util.Map;

/**
 * <h2>EventManager interface</h2>
 *
 * <h3>Hierarchical Pub/Sub model</h3>
 *
 * <p>A bus for publishing events internal to Roger. Some sample events include log output (however the logging plugin handles this), bridge
 * statuses, and other internal operations. NIFs can be used to interface with the event bus.</p>
 *
 * <h4>Message Structure</h4>
 *
 * This interface does not specify a particular message structure/structure, however specific implementations related to the
 * state management should adhere to the following guidelines, where possible.
 *
 * <div class="top right">
 *     <ul>
 *         <li>Messages send via the event bus system should be a blob</li>
 *         <li>Messages should be a JSON object with format
 *         <ul>
 *             <li>value : value</li>
 *         </ul>
 *         </li>
 *     </ul>
 * </div>
 */
public interface EventManager {

    /**
     *
     * <p>Listen for events posted to the variable hierarchy represented by {@code eventKeyComponents}.</p>
     *
     * @param listener              callback when information has changed for the associated name
     * @param eventKeyComponents       components of hierarchical name of the desired variable
     */
    public void registerListener(EventListener listener, String... eventKeyComponents);


    /**
     * Sends an event to the hierarchy indicated by {@code eventKeyComponents}.
     *
     *
     * @param event             the event payload to send
     * @param eventKeyComponents components of hierarchical name of the variable
     */
    public void publishEvent(Object event, String... eventKeyComponents);

    /**
     * Sets the name of the bus that this manager manages. Inspired by the JMS concepts of a
     * queue and a topic, this is analogous to the queue name or topic name.
     *
     * @param busName the name of the bus being managed by the EventManager
     */
    public void setBusName(String busName);

    /**
     * Gets the name of the bus managed by the manager
     * @return the bus name
     */
    public String getBusName();

    /**
     * Configures the state manager.
     *
     * @param configuration contains the URI, host, ports, protocol, or other DDS URI parameters
     */
    public void configure(Map<String, Object> configuration) throws InsufficientConfigurationException;

    /**
     * Set the reporting manager for the event manager. This is not strictly necessary, however
     * it is good practice to set for rich logging.
     *
     * @param reportingManager the reporting manager given catastrophic failures
     */
    public void setReportingManager(ReportingManager reportingManager);

    /**
     * Initialize state manager and make it active.
     */
    public void start();

    /**
     * Shutdown the state manager.
     */
    public void stop();


}
