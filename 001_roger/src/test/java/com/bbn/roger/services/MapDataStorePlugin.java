/*
 * A data store plugin that keeps messages in a concurrent map keyed by string. start and stop only
 * flip a flag that isStarted reports; put, get, update, removeByKey and clearAllData act directly
 * on the map.
 */
package com.bbn.roger.services;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.datastore.DataStorePlugin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test plugin for the UtilityService: a data store that keeps messages in a map.
 */
public class MapDataStorePlugin implements DataStorePlugin {

  private final Map<String, Message> messages = new ConcurrentHashMap<>();
  /**
   * A plain boolean, so it is written by start and stop and read by isStarted without
   * synchronization.
   */
  private boolean started;

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return Collections.emptySet();
  }

  @Override
  public void configure(Map<String, Object> values, PluginContext context) {
  }

  @Override
  public void initialize() {
  }

  @Override
  public void start() {
    started = true;
  }

  @Override
  public void stop() {
    started = false;
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void setName(String name) {
  }

  @Override
  public int put(String key, Message message) {
    // Reports 1 whether the key was new or replaced.
    messages.put(key, message);
    return 1;
  }

  @Override
  public Message get(String key) {
    return messages.get(key);
  }

  @Override
  public void update(String key, Message message) {
    // Same as put, so updating an absent key inserts it.
    messages.put(key, message);
  }

  @Override
  public Map<String, Message> query(String query) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int removeByKey(String key) {
    // 1 when a message was stored under the key, 0 otherwise.
    return messages.remove(key) == null ? 0 : 1;
  }

  @Override
  public int removeByFilter(String filterExpression) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int clearAllData() {
    // The size is read before clearing, so a map of 3 returns 3 and then holds none.
    int size = messages.size();
    messages.clear();
    return size;
  }
}
