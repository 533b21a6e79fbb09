package com.bbn.roger.services.periodic;

import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.background.ScheduledBackgroundPlugin;
import com.bbn.roger.plugin.background.SchedulingMode;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles configuration of background plugins. These data will be removed from the
 * configuration map.
 */
public class ScheduledBackgroundPluginConfigurator {

  /**
   * Scheduling keys are removed from the options map. Whatever remains is passed to the plugin's
   * own configure().
   */
  private static final String MODE = "mode";
  private static final String DATETIME = "datetime";
  private static final String INITIAL_DELAY = "initialDelay";
  private static final String PERIOD = "period";

  private static final Logger LOGGER
      = LoggerFactory.getLogger(ScheduledBackgroundPluginConfigurator.class);

  /**
   * The "mode" value must be a String naming a SchedulingMode. An unknown name throws
   * IllegalArgumentException, and a missing value throws NullPointerException.
   */
  public void configure(Map<String, Object> configurationOptions, PluginContext context,
      ScheduledBackgroundPlugin plugin) throws InsufficientConfigurationException {
    LOGGER.debug("Configuration Options: {}", configurationOptions);

    // Figure out the scheduling mode and handle that first
    SchedulingMode mode 
        = SchedulingMode.valueOf(Objects.requireNonNull((String) configurationOptions.remove(MODE),
        "Mode cannot be null"));
    plugin.setMode(mode);

    // Each plugin limits which modes it accepts, even when the mode itself is valid.
    if (!plugin.getSupportedModes().contains(mode)) {
      throw new InsufficientConfigurationException(
          "This plugin does not support mode " + mode.toString());
    }

    // Handle the other configuration options
    switch (mode) {
      case SINGLE_EXECUTION:
        configureSingleExecution(configurationOptions, plugin);
        break;
      case SINGLE_EXECUTION_RELATIVE:
        configureSingleExecutionRelative(configurationOptions, plugin);
        break;
      case FIXED_DELAY:
      case FIXED_RATE:
        configurePeriodicExecution(configurationOptions, plugin);
        break;
      default:
        LOGGER.error("Do not recognize MODE '{}' for this plugin", mode);
        throw new InsufficientConfigurationException(
            "Unrecognized mode " + mode + " for this plugin");
    }

    // Have the plugin consume the remaining configuration arguments
    plugin.configure(configurationOptions, context);
  }

  private void configureSingleExecution(Map<String, Object> configurationOptions,
      ScheduledBackgroundPlugin plugin) throws InsufficientConfigurationException {
    // Check to see if we were given the correct arguments
    if (!configurationOptions.containsKey(DATETIME)) {
      throw new InsufficientConfigurationException(
          "Must specify \"datetime\" for mode " + SchedulingMode.SINGLE_EXECUTION.toString());
    }

    // Extract the date
    String dateString = Objects.requireNonNull((String) configurationOptions.remove(DATETIME),
        "Datetime cannot be null for single-execution mode");

    // TODO deal with timezone issues
    try {
      // Expects a four-digit year, 'T', and 24-hour time with no zone. The string is read in the
      // JVM's default time zone. Parsing is lenient, so month 13 rolls over into the next year.
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
      Date date = dateFormat.parse(dateString);
      plugin.setDate(date);
      // The format is stored alongside the parsed date on the plugin.
      plugin.setDateFormat(dateFormat);
      LOGGER.debug("{}", date);
    } catch (ParseException e) {
      throw new InsufficientConfigurationException("Datetime is in the wrong format", e,
          new String[] {DATETIME});
    }
  }

  private void configureSingleExecutionRelative(Map<String, Object> configurationOptions,
      ScheduledBackgroundPlugin plugin) throws InsufficientConfigurationException {
    // Check to see if we were given the correct arguments
    if (!configurationOptions.containsKey(INITIAL_DELAY)) {
      throw new InsufficientConfigurationException(
          "Must specify initialDelay for mode " + SchedulingMode.SINGLE_EXECUTION_RELATIVE
              .toString());
    }

    // Extract the delay
    plugin.setInitialDelay((int) configurationOptions.remove(INITIAL_DELAY));
  }

  private void configurePeriodicExecution(Map<String, Object> configurationOptions,
      ScheduledBackgroundPlugin plugin) throws InsufficientConfigurationException {
    // Check if we were given the right arguments
    if (!configurationOptions.containsKey(INITIAL_DELAY) || !configurationOptions
        .containsKey(PERIOD)) {
      throw new InsufficientConfigurationException(
          "period and initialDelay are required for periodic modes");
    }

    // We have the right arguments because we passed the Exception above
    plugin.setInitialDelay((int) configurationOptions.remove(INITIAL_DELAY));
    // Timer rejects a period of zero or less, and a negative delay, but only when scheduling at
    // start().
    plugin.setPeriod((int) configurationOptions.remove(PERIOD));
  }
}
