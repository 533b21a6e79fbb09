package com.bbn.roger.reporting;

import com.bbn.roger.message.Message;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Contract for the Reporting Manager.
 */
public interface ReportingManager {

  /**
   * Attaches a message to the message metrics so it can be tracked.
   */
  void trackMessage(Message message, MessageStatus status);

  /**
   * Initialization method.
   */
  void configure(int interval, String reportingLevel);

  /**
   * Register plugin name for statistics.
   *
   * @param name plugin name
   */
  void addPluginName(final String name);

  /**
   * Allows plugin to pass in the appropriate audit event.
   *
   * @param event audit record
   * @param pluginName name of the associated plugin
   */
  void trackEvent(Object event, final String... pluginName);

  /**
   * Permanently shuts down the reporting manager.
   */
  void shutdown();

  /**
   * The metrics below are keyed by plugin name and by message UUID.
   */
  RogerSystemMetric getSystemMetrics();

  Map<String, RogerPluginMetric> getPluginMetrics();

  Map<UUID, RogerMessageMetric> getMessageMetrics();

  // Methods for hosting other plugin metrics

  // Histogram methods
  void updateHistogram(final String name, final Integer value);

  /**
   * An int argument boxes to Integer and picks the other overload; a literal null matches both and
   * does not compile.
   */
  void updateHistogram(final String name, final Long value);

  Double getHistogramMean(final String name);

  Long getHistogramMin(final String name);

  Long getHistogramMax(final String name);

  Double getHistogramStdDev(final String name);

  Double getHistogramMedian(final String name);

  Set<String> getHistogramNames();

  // Meter methods
  Long getMeterValue(final String name);

  void updateMeter(final String name);

  Set<String> getMeterNames();

  // Counter methods
  void incrementCounter(final String name);

  void decrementCounter(final String name);

  Set<String> getCounterNames();
}
