package com.bbn.roger.plugin.atak;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.datastore.DataStoreException;
import com.bbn.roger.plugin.datastore.DataStorePlugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The tests' datastore: the datastore plugins are in 002, which is not in the build yet. Messages
 * are kept in a map; a query or filter, whatever its condition, covers every stored message
 * (the mission-package plugins only ask for all of them).
 */
public class MemoryDataStore implements DataStorePlugin {

  private final Map<String, Message> messages = Collections.synchronizedMap(new LinkedHashMap<>());
  private volatile boolean started;

  @Override
  public int put(final String key, final Message message) throws DataStoreException {
    if (messages.putIfAbsent(key, message) != null) {
      throw new DataStoreException("Key already stored: " + key, null);
    }
    return 1;
  }

  @Override
  public Message get(final String key) {
    return messages.get(key);
  }

  @Override
  public void update(final String key, final Message message) {
    messages.put(key, message);
  }

  @Override
  public Map<String, Message> query(final String query) {
    synchronized (messages) {
      return new LinkedHashMap<>(messages);
    }
  }

  @Override
  public int removeByKey(final String key) {
    return messages.remove(key) == null ? 0 : 1;
  }

  @Override
  public int removeByFilter(final String filterExpression) {
    return clearAllData();
  }

  @Override
  public int clearAllData() {
    final int count = messages.size();
    messages.clear();
    return count;
  }

  @Override
  public void setName(final String name) {
  }

  @Override
  public void configure(final Map<String, Object> values, final PluginContext context) {
  }

  @Override
  public void initialize() {
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return Collections.emptySet();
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
}
