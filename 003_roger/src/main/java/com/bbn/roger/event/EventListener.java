package com.bbn.roger.event;

/**
 * <p>Listener for events published on the EventManager.</p>
 *
 */
public interface EventListener {

    /**
     * Callback called when an event occurs.
     *
     * @param eventKey hierarchical event message name
     * @param event    received event payload
     */
    public void eventReceived(String[] eventKey, Object event);

}
