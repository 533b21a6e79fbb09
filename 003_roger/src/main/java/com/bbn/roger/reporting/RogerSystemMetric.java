/*
 * Keeps system-wide counts of started, sent and dropped messages, and total, minimum and maximum
 * process time. Each is held as a running total and as per-interval buckets, and updates touch
 * both, with bucket changes going to the last list element. A daemon thread started by the
 * constructor appends a new bucket to each list every recordInterval seconds, which ends the prior
 * interval. The histogram getters return the live lists, so callers see buckets as they are filled
 * and appended.
 */
package com.bbn.roger.reporting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks the generic system metrics.
 */
public class RogerSystemMetric {

  // Record interval and start time of the system
  private final int recordInterval;
  /**
   * Wall-clock milliseconds at construction, taken from System.currentTimeMillis.
   */
  private final long startTime;

  // Atomic counters used to tracks changes
  private final AtomicLong messagesStarted = new AtomicLong(0L);
  private final AtomicLong totalProcessTime = new AtomicLong(0L);
  /**
   * Starts high so that the first smaller time replaces it; with no times recorded, the minimum
   * reads 999999999.
   */
  private final AtomicLong minimumProcessTime = new AtomicLong(999999999L);
  private final AtomicLong maximumProcessTime = new AtomicLong(0L);
  private final AtomicLong droppedMessages = new AtomicLong(0L);
  private final AtomicLong sentMessages = new AtomicLong(0L);

  // Atomic list of counters for histogramming
  private final List<AtomicLong> messagesStartedHistogram;
  private final List<AtomicLong> processTimeHistogram;
  private final List<AtomicLong> minimumProcessTimeHistogram;
  private final List<AtomicLong> maximumProcessTimeHistogram;
  private final List<AtomicLong> sentMessagesHistogram;
  private final List<AtomicLong> droppedMessagesHistogram;

  public RogerSystemMetric(int recordInterval) {

    this.recordInterval = recordInterval;

    this.startTime = System.currentTimeMillis();

    // Capacity covers one hour of buckets with a floor of 15: recordInterval 10 gives 360, while
    // 600 gives 6, so 15 is kept. A recordInterval of zero throws ArithmeticException here.
    int hourInSeconds = 3600;
    int initialCapacity = 15;
    if (hourInSeconds / this.recordInterval > initialCapacity) {
      initialCapacity = hourInSeconds / this.recordInterval;
    }

    // Initialize counters
    messagesStartedHistogram =
        Collections.synchronizedList(new ArrayList<AtomicLong>(initialCapacity));
    // Each list gets one initial bucket, so size() - 1 is a valid index before the timer first
    // fires.
    messagesStartedHistogram.add(new AtomicLong(0L));

    processTimeHistogram =
        Collections.synchronizedList(new ArrayList<AtomicLong>(initialCapacity));
    processTimeHistogram.add(new AtomicLong(0L));

    minimumProcessTimeHistogram =
        Collections.synchronizedList(new ArrayList<AtomicLong>(initialCapacity));
    minimumProcessTimeHistogram.add(new AtomicLong(999999999L));

    maximumProcessTimeHistogram =
        Collections.synchronizedList(new ArrayList<AtomicLong>(initialCapacity));
    maximumProcessTimeHistogram.add(new AtomicLong(0L));

    sentMessagesHistogram =
        Collections.synchronizedList(new ArrayList<AtomicLong>(initialCapacity));
    sentMessagesHistogram.add(new AtomicLong(0L));

    droppedMessagesHistogram =
        Collections.synchronizedList(new ArrayList<AtomicLong>(initialCapacity));
    droppedMessagesHistogram.add(new AtomicLong(0L));

    // Starts a new histogram bucket every record interval
    final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1, r -> {
      Thread thread = new Thread(r);
      // A daemon thread, so the timer does not keep the JVM running.
      thread.setDaemon(true);
      return thread;
    });
    // The first new bucket arrives one recordInterval after construction; a negative interval
    // passes the division above but makes scheduleAtFixedRate throw IllegalArgumentException.
    scheduledExecutor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        synchronized (this) {
          messagesStartedHistogram.add(new AtomicLong(0L));

          processTimeHistogram.add(new AtomicLong(0L));

          // Each new minimum bucket restarts at the high value, so only times from the new
          // interval lower it.
          minimumProcessTimeHistogram.add(new AtomicLong(999999999L));

          maximumProcessTimeHistogram.add(new AtomicLong(0L));

          sentMessagesHistogram.add(new AtomicLong(0L));

          droppedMessagesHistogram.add(new AtomicLong(0L));
        }
      }
    }, this.recordInterval, this.recordInterval, TimeUnit.SECONDS);
  }

  public long getMessagesStarted() {
    return messagesStarted.get();
  }

  public long incrementMessagesStarted() {
    // Counts into the current interval bucket first, then returns the new running total.
    messagesStartedHistogram.get(messagesStartedHistogram.size() - 1).incrementAndGet();
    return messagesStarted.incrementAndGet();
  }

  public long getTotalProcessTime() {
    return totalProcessTime.get();
  }

  /**
   * Increments the process time.
   *
   * @param processTime value to increment by
   * @return value of incremented COunter
   */
  public long addProcessTime(long processTime) {
    // Adds the time to both sums; the returned value is the running total after the addition.
    processTimeHistogram.get(processTimeHistogram.size() - 1).addAndGet(processTime);
    return totalProcessTime.addAndGet(processTime);
  }

  public long getMinimumProcessTime() {
    return minimumProcessTime.get();
  }

  /**
   * Changes if the given time is less than the stored minimum, and if so changes the stored
   * minimum.
   */
  public void setIfMinimumTime(long processTime) {
    // The running and interval minimums are updated by separate atomic steps, so a reader may see
    // one changed before the other.
    setIfMinimumProcessTime(processTime);
    setIfMinimumProcessTimeInterval(processTime);
  }

  /**
   * A compare-and-set loop done by recursion: with 40 stored and a time of 25, 25 is swapped in,
   * but if another thread stored 10 first, the swap fails. The retry then reads 10 and stops,
   * since 25 is not smaller.
   */
  private void setIfMinimumProcessTime(long processTime) {
    long currentMin = minimumProcessTime.get();
    if (processTime < currentMin) {
      if (!minimumProcessTime.compareAndSet(currentMin, processTime)) {
        setIfMinimumProcessTime(processTime);
      }
    }
  }

  private void setIfMinimumProcessTimeInterval(long processTime) {
    // The index is re-read on each retry, so a bucket appended by the timer in between becomes the
    // target.
    int currentPosition = minimumProcessTimeHistogram.size() - 1;
    long currentIntervalMin = minimumProcessTimeHistogram.get(currentPosition).get();
    if (processTime < currentIntervalMin) {
      if (!minimumProcessTimeHistogram.get(currentPosition)
          .compareAndSet(currentIntervalMin, processTime)) {
        setIfMinimumProcessTimeInterval(processTime);
      }
    }
  }

  public long getMaximumProcessTime() {
    return maximumProcessTime.get();
  }

  /**
   * Changes if the given time is greater than the stored maximum, and if so changes the stored
   * maximum.
   */
  public void setIfMaximumTime(long processTime) {
    setIfMaximumProcessTime(processTime);
    setIfMaximumProcessTimeInterval(processTime);
  }

  /**
   * Uses the same retry scheme as the minimum, raising the stored value until it is at least
   * processTime.
   */
  private void setIfMaximumProcessTime(long processTime) {
    long currentMax = maximumProcessTime.get();
    if (processTime > currentMax) {
      if (!maximumProcessTime.compareAndSet(currentMax, processTime)) {
        setIfMaximumProcessTime(processTime);
      }
    }
  }

  private void setIfMaximumProcessTimeInterval(long processTime) {
    int currentPosition = maximumProcessTimeHistogram.size() - 1;
    long currentMax = maximumProcessTimeHistogram.get(currentPosition).get();
    if (processTime > currentMax) {
      if (!maximumProcessTimeHistogram.get(currentPosition)
          .compareAndSet(currentMax, processTime)) {
        setIfMaximumProcessTimeInterval(processTime);
      }
    }
  }

  public long getDroppedMessages() {
    return droppedMessages.get();
  }

  public long incrementDroppedMessages() {
    droppedMessagesHistogram.get(droppedMessagesHistogram.size() - 1).incrementAndGet();
    return droppedMessages.incrementAndGet();
  }

  public long getSentMessages() {
    return sentMessages.get();
  }

  /**
   * Counts the sent message in the current bucket and the running total, and returns the new
   * total.
   */
  public long incrementSentMessage() {
    sentMessagesHistogram.get(sentMessagesHistogram.size() - 1).incrementAndGet();
    return sentMessages.incrementAndGet();
  }

  public long getStartTime() {
    return startTime;
  }

  public int getRecordInterval() {
    return recordInterval;
  }

  /**
   * A live synchronized list, not a copy; iterating it needs a lock on the list while the timer
   * may append.
   */
  public List<AtomicLong> getMessagesStartedHistogram() {
    return messagesStartedHistogram;
  }

  public List<AtomicLong> getProcessTimeHistogram() {
    return processTimeHistogram;
  }

  public List<AtomicLong> getMinimumProcessTimeHistogram() {
    return minimumProcessTimeHistogram;
  }

  public List<AtomicLong> getMaximumProcessTimeHistogram() {
    return maximumProcessTimeHistogram;
  }

  public List<AtomicLong> getSentMessagesHistogram() {
    return sentMessagesHistogram;
  }

  public List<AtomicLong> getDroppedMessagesHistogram() {
    return droppedMessagesHistogram;
  }
}
