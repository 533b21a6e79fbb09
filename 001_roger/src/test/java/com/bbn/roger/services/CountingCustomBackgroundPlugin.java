/*
 * A custom background plugin that, once handed a timer, schedules a task that bumps an atomic
 * counter; getRuns lets the test read it.
 */
package com.bbn.roger.services;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.background.CustomBackgroundPlugin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test plugin for the BackgroundService: schedules its own task on the timer it is given.
 */
public class CountingCustomBackgroundPlugin implements CustomBackgroundPlugin {

  /**
   * Atomic because the timer thread increments while the test thread reads.
   */
  private final AtomicInteger runs = new AtomicInteger();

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
  public void start(Timer timer) {
    // No delay and a 10 ms period, so three runs take about 20 ms, well inside the test's wait.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        runs.incrementAndGet();
      }
    }, 0, 10);
  }

  public int getRuns() {
    return runs.get();
  }
}
