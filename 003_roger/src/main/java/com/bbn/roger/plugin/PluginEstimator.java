package com.bbn.roger.plugin;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.Map;
import java.util.Set;

/**
 * Has the same lifecycle methods as Plugin but does not extend it, so
 * PluginAnalyzer.implementsPlugin returns false for estimators.
 */
public interface PluginEstimator {

  /**
   * All plugins must specify a set of configuration attributes which
   * should be configurable via the UI. This may be left blank.
   *
   * @return Set of configuration attributes for this {@code PluginEstimator}.
   */
  Set<AttributeDescription> getConfigurationAttributes();

  /**
   * Configures this estimator using the given attributes and the PluginContext.
   */
  void configure(Map<String, Object> values, PluginContext context)
    throws InsufficientConfigurationException;



  void initialize() throws RogerInstantiationException;

  /**
   * Calculates the desired inputs for this estimator and calls the appropriate
   * API.
   */
  Map<String, Object> estimate(Map<String, Object> arguments) throws
      MalformedMetadataException;
}
