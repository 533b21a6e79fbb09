/*
 * Records what is handed to an orchestrator during tests. Received messages are only logged, while
 * generated messages are counted and kept in arrival order, so a test can check what plugins
 * produced. start, stop and registerQueue do nothing beyond logging. clear, which shutdown also
 * runs, resets both the count and the list.
 */
package com.bbn.roger.testutils;

import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.InternalOrchestrator;
import com.bbn.roger.plugin.pipeline.QueuePlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrator implementation that logs received messages and records
 * generated messages.
 */
public class LoggingOrchestrator implements InternalOrchestrator {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(LoggingOrchestrator.class);
  /**
   * Kept alongside the list and updated separately, so a reader between the two updates can see a
   * count one ahead of the list size.
   */
  private final AtomicInteger messagesGeneratedCount = new AtomicInteger(0);
  private final List<Message> messagesGenerated = Collections.synchronizedList(new ArrayList<>());

  @Override
  public void start() {
    // no-op
  }

  @Override
  public void stop() {
    // no-op
  }

  public int getMessagesGeneratedCount() {
    return messagesGeneratedCount.get();
  }

  public List<Message> getGeneratedMessages() {
    // Returns the live synchronized list, not a copy, so iterating it needs a lock on the list.
    return this.messagesGenerated;
  }

  @Override
  public void messageReceived(final Message message) {
    LOGGER.info(message.toStringWithPayLoadAsString());
  }

  @Override
  public void messageGenerated(Message message, GeneratedMessageAction action) {
    // The action is not used; both overloads record the message the same way.
    messagesGeneratedCount.incrementAndGet();
    messagesGenerated.add(message);
    LOGGER.info("Message Generated: {}", message.toStringWithPayLoadAsString());
  }

  @Override
  public void messageGenerated(final Message message) {
    messagesGeneratedCount.incrementAndGet();
    messagesGenerated.add(message);
    LOGGER.info("Message Generated: {}", message.toStringWithPayLoadAsString());
  }

  @Override
  public void registerQueue(String queueName, QueuePlugin queue) {
    LOGGER.info("Queue Registered: {}", queueName);
  }

  /**
   * Clears the current stored state.
   */
  public void clear() {
    messagesGeneratedCount.set(0);
    messagesGenerated.clear();
  }

  @Override
  public void shutdown() {
    clear();
  }
}
