package com.bbn.roger.plugin.core.pipeline;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.pipeline.QueueInteractionException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one ConcurrentLinkedQueue per priority bin. The semaphore holds one permit per message
 * put, which lets take() block while every bin is empty.
 */
public abstract class SchedulingAlgorithm {

  protected Queue<Message>[] queueArray;
  protected final int bins;
  protected Semaphore blockingSemaphore;

  private static final Logger LOGGER = LoggerFactory.getLogger(SchedulingAlgorithm.class);

  /**
   * Constructs the array of queues, one per priority bin, to hold messages by algorithm.
   *
   * @param binCount number of internal bins to maintain
   * @param initialBinSize approximate size for each bin.
   */
  public SchedulingAlgorithm(int binCount, int initialBinSize) {
    bins = binCount;
    blockingSemaphore = new Semaphore(0);
    // Java cannot create arrays of a generic type, so a raw array is allocated.
    queueArray = new ConcurrentLinkedQueue[bins];
    for (int i = 0; i < bins; i++) {
      queueArray[i] = new ConcurrentLinkedQueue<>();
    }
  }

  /**
   * Add a message to the algorithm by the given bin.
   */
  public void put(int bucket, Message msg) throws InterruptedException {
    // bucket must lie in 0..bins-1, or the array access throws. A null message is logged and
    // dropped without releasing a permit.
    boolean added = false;
    if (msg == null) {
      LOGGER.error("Attempt to add null message to queue. Ignoring null message");
    } else {
      while (!added) {
        added = queueArray[bucket].offer(msg);
      }
      // The permit is released only after the offer, so a waiting taker never wakes to a message
      // that is not yet visible.
      blockingSemaphore.release();
    }
  }

  /**
   * Configure the algorithm.
   */
  public abstract void configure(int[] weights) throws RogerInstantiationException;

  /**
   * Get the next message based on the algorithm.
   *
   * @return next message, or null if array is empty.
   */
  protected abstract Message poll() throws QueueInteractionException;

  /**
   * Takes the next message or blocks if there is no message currently available.
   */
  public Message take() throws QueueInteractionException {

    Message available = null;
    // Fast path that uses no blocking. If poll() finds nothing despite holding a permit, the
    // permit is returned so the count is kept.
    if (blockingSemaphore.tryAcquire()) {
      available = poll();
      if (available == null) {
        blockingSemaphore.release();
      }
    }
    if (available != null) {
      return available;
    } else {
      try {
        while (available == null) {
          blockingSemaphore.acquire();
          available = poll();
          if (available == null) {
            blockingSemaphore.release();
          }
        }
        return available;
      } catch (InterruptedException e) {
        throw new QueueInteractionException(e);
      }
    }
  }

  /**
   * Drains the semaphore's permits and replaces every bin with a new empty one. Messages that were
   * queued are discarded. The semaphore itself stays, so a taker blocked on it wakes on the next
   * put.
   */
  public void clear() throws QueueInteractionException {
    // TODO fix this up, restore any messages ??? to go back on upstream queue??
    blockingSemaphore.drainPermits();
    for (int i = 0; i < bins; i++) {
      queueArray[i] = new ConcurrentLinkedQueue();
    }
  }
}
