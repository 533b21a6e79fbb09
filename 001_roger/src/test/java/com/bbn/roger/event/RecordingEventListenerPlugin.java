/*
 * Registers one required attribute, "subscription", and turns the configured list into the topic
 * array the event service reads through getSubscription. Each delivered event is appended, with
 * its key, to two lists that the test thread reads while delivery threads may still be adding to
 * them.
 */
package com.bbn.roger.event;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.event.EventListenerPlugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test plugin for the EventListenerService: subscribes to the topic given under "subscription"
 * and keeps every event it receives.
 */
public class RecordingEventListenerPlugin implements EventListenerPlugin {

  /**
   * Copy-on-write lists let the test iterate and poll the sizes while eventReceived appends from
   * another thread, without a ConcurrentModificationException.
   */
  private final List<String[]> topics = new CopyOnWriteArrayList<>();
  private final List<Object> events = new CopyOnWriteArrayList<>();
  private String[] subscription;

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    Set<AttributeDescription> attributes = new HashSet<>();
    attributes.add(new AttributeDescription("subscription", "topic to listen to", true,
        List.class, false));
    return attributes;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void configure(Map<String, Object> values, PluginContext context) {
    // Converts the configured list of topic parts into the array form that getSubscription hands
    // to the event service.
    subscription = ((List<String>) values.get("subscription")).toArray(new String[0]);
  }

  @Override
  public void initialize() {
  }

  @Override
  public String[] getSubscription() {
    return subscription;
  }

  @Override
  public void eventReceived(String[] eventKey, Object event) {
    topics.add(eventKey);
    events.add(event);
  }

  public List<String[]> getTopics() {
    return topics;
  }

  public List<Object> getEvents() {
    return events;
  }
}
