/*
 * Keeps one plugin's counts of processed and dropped messages, and its total, minimum and maximum
 * process time. Each value is held twice: as a running total since creation, and as a list of
 * per-interval buckets. Every update touches both, and bucket updates go to the last list element.
 * The constructor starts a daemon scheduled thread per instance that appends a fresh bucket to
 * every list each recordInterval seconds, which closes the previous interval.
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
 * Tracks generic metrics for all plugins.
 */
public class RogerPluginMetric {

  private final String pluginName;
  private final AtomicLong messagesProcessed;
  private final AtomicLong totalProcessTime;
  private final AtomicLong minimumProcessTime;
  private final AtomicLong maximumProcessTime;
  private final AtomicLong messagesDropped;

  private final List<AtomicLong> messagesProcessedHistogram;
  private final List<AtomicLong> processTimeHistogram;
  private final List<AtomicLong> minimumProcessTimeHistogram;
  private final List<AtomicLong> maximumProcessTimeHistogram;
  private final List<AtomicLong> messagesDroppedHistogram;

  public RogerPluginMetric(String pluginName, int recordInterval) {

    this.pluginName = pluginName;

    messagesProcessed = new AtomicLong(0L);
    totalProcessTime = new AtomicLong(0L);
    maximumProcessTime = new AtomicLong(0L);
    // Starts high so that the first recorded time below 999999999 replaces it; with nothing
    // recorded, getMinimumProcessTime returns this starting value.
    minimumProcessTime = new AtomicLong(999999999L);
    messagesDropped = new AtomicLong(0L);

    // Pre-sizes the lists for one hour of buckets, with 15 as a floor: recordInterval 60 gives
    // 3600/60 = 60, while 300 gives 12, which is below 15, so 15 is used. A recordInterval of zero
    // throws ArithmeticException here.
    int hourInSeconds = 3600;
    int initialCapacity = 15;
    if (hourInSeconds / recordInterval > initialCapacity) {
      initialCapacity = hourInSeconds / recordInterval;
    }

    // Synchronized wrappers let the timer thread append while other threads call size() and get();
    // the AtomicLong elements carry the concurrent value updates themselves.
    this.messagesProcessedHistogram =
        Collections.synchronizedList(new ArrayList<AtomicLong>(initialCapacity));
    this.messagesProcessedHistogram.add(new AtomicLong(0L));

    this.processTimeHistogram =
        Collections.synchronizedList(new ArrayList<AtomicLong>(initialCapacity));
    this.processTimeHistogram.add(new AtomicLong(0L));

    this.minimumProcessTimeHistogram =
        Collections.synchronizedList(new ArrayList<AtomicLong>(initialCapacity));
    this.minimumProcessTimeHistogram.add(new AtomicLong(999999999L));

    this.maximumProcessTimeHistogram =
        Collections.synchronizedList(new ArrayList<AtomicLong>(initialCapacity));
    this.maximumProcessTimeHistogram.add(new AtomicLong(0L));

    this.messagesDroppedHistogram =
        Collections.synchronizedList(new ArrayList<AtomicLong>(initialCapacity));
    this.messagesDroppedHistogram.add(new AtomicLong(0L));

    // Starts a new histogram bucket every record interval
    final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1, r -> {
      Thread thread = new Thread(r);
      thread.setDaemon(true);
      return thread;
    });
    // The first new bucket arrives one recordInterval after construction; a negative interval
    // passes the division above but makes scheduleAtFixedRate throw IllegalArgumentException.
    scheduledExecutor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        synchronized (this) {
          messagesProcessedHistogram.add(new AtomicLong(0L));
          processTimeHistogram.add(new AtomicLong(0L));
          minimumProcessTimeHistogram.add(new AtomicLong(999999999L));
          maximumProcessTimeHistogram.add(new AtomicLong(0L));
          messagesDroppedHistogram.add(new AtomicLong(0L));
        }
      }
    }, recordInterval, recordInterval, TimeUnit.SECONDS);
  }

  public String getPluginName() {
    return pluginName;
  }

  public long getMessagesProcessed() {
    return messagesProcessed.get();
  }

  public long incrementMessagesProcessed() {
    // Bumps the current interval bucket, then the running total, and returns the new total.
    messagesProcessedHistogram.get(messagesProcessedHistogram.size() - 1).incrementAndGet();
    return messagesProcessed.incrementAndGet();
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
    // The running and interval minimums are changed by separate atomic steps, so another thread
    // may see one updated before the other.
    setIfMinimumProcessTime(processTime);
    setIfMinimumProcessTimeInterval(processTime);
  }

  /**
   * Lock-free lowering: reads the minimum and, if the new time is smaller, swaps it in only if the
   * minimum is unchanged. Otherwise it retries with the fresh value: with a minimum of 50 and a
   * time of 30, the minimum becomes 30, but if a concurrent 20 won, the retry reads 20 and stops.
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
    // The last index is re-read on every retry, so if the timer appended a bucket in between, the
    // retry targets the new bucket.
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
   * Mirrors the minimum logic: raises the maximum by compare-and-set, retrying on contention until
   * the stored value is at least processTime.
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

  public long getMessagesDropped() {
    return messagesDropped.get();
  }

  public long incrementMessageDropped() {
    messagesDroppedHistogram.get(messagesDroppedHistogram.size() - 1).incrementAndGet();
    return messagesDropped.incrementAndGet();
  }

}
