package com.bbn.roger.plugin;

/**
 * Interface on objects used to wrap other plugins.
 */
public interface PluginWrapper extends MessageProcessingPlugin {

  /**
   * Name and identifier through which a wrapper is known. Each implementation supplies its own
   * values.
   */
  String getName();

  String getID();
}
