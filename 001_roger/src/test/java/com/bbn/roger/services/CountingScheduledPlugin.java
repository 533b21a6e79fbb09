/*
 * A scheduled plugin that counts each execute call, whatever mode the configuration gives it, and
 * exposes the count through getRuns.
 */
package com.bbn.roger.services;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.background.AbstractScheduledPlugin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test plugin for the BackgroundService: counts its runs, in whatever mode it is scheduled.
 */
public class CountingScheduledPlugin extends AbstractScheduledPlugin {

  /**
   * Atomic because the scheduler's thread increments while the test thread reads.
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
  public void execute() {
    runs.incrementAndGet();
  }

  public int getRuns() {
    return runs.get();
  }
}
