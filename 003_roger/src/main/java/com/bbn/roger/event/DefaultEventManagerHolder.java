/*
 * Lazily created process-wide singleton holding one default EventManager; creation, set and get
 * all lock on the class object, so a manager set on one thread is visible to getEventManager on
 * another.
 */
package com.bbn.roger.event;

/**
 *  Used for facilitating a default EventManager.
 */
public class DefaultEventManagerHolder {

    private static DefaultEventManagerHolder instance = null;

    /**
     * Null until setDefaultEventManager is called, so getEventManager can return null.
     */
    private EventManager eventManager = null;

    public static DefaultEventManagerHolder getInstance() {
        synchronized (DefaultEventManagerHolder.class) {
            if (instance == null) {
                instance = new DefaultEventManagerHolder();
            }
            return instance;
        }
    }

    public void setDefaultEventManager(EventManager eventManager) {
        synchronized (DefaultEventManagerHolder.class) {
            this.eventManager = eventManager;
        }
    }

    public EventManager getEventManager() {
        synchronized (DefaultEventManagerHolder.class) {
            return eventManager;
        }
    }

}
