package com.bbn.roger.plugin;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.Map;
import java.util.Set;

/**
 * PluginAnalyzer calls getConfigurationAttributes on a freshly constructed instance, before
 * configure or initialize.
 */
public interface Plugin {

  /**
   * All plugins must specify a set of configuration attributes which should be configurable via the UI.
   *
   * @return Set of configuration attributes for this {@code Plugin}.
   */
  Set<AttributeDescription> getConfigurationAttributes();

  /**
   * Configures this plugin using the provided attributes and the PluginContext.
   */
  void configure(Map<String, Object> values, PluginContext context) throws InsufficientConfigurationException;

  /**
   * Performs one-time initialization of this plugin before any other methods are called.
   */
  void initialize() throws RogerInstantiationException;
}
