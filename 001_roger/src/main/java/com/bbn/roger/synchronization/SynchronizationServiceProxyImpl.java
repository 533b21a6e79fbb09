/*
 * Forwards each synchronization query unchanged to a wrapped SynchronizationService. Callers
 * holding only the proxy interface can fetch small or high-priority messages for one destination,
 * or the messages for a set of groups. The proxy adds no caching, filtering or locking of its own.
 */
package com.bbn.roger.synchronization;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Group;
import com.bbn.roger.message.Message;
import com.bbn.roger.services.SynchronizationService;

import java.util.List;
import java.util.Set;

/**
 * Default implementation.
 */
public class SynchronizationServiceProxyImpl implements SynchronizationServiceProxy {
  /**
   * Set once in the constructor, and every method delegates to it.
   */
  private final SynchronizationService service;

  /**
   * Constructor.
   * @param service the impl to use
   */
  public SynchronizationServiceProxyImpl(SynchronizationService service) {
    this.service = service;
  }

  @Override
  public List<Message> getSmallMessagesForDest(
          AddressableEntity<?> destination, int numberMessages) {
    return service.getSmallMessagesForDest(destination, numberMessages);
  }

  @Override
  public List<Message> getHighPriorityMessagesForDest(
          AddressableEntity<?> destination, int numberMessages) {
    return service.getHighPriorityMessagesForDest(destination, numberMessages);
  }

  @Override
  public Set<Message> getMessagesForGroups(Set<Group<?>> groups) {
    return service.getMessagesForGroups(groups);
  }
}
