/*
 * Runs a user-provided Python script through ScriptPlugin: configure fixes the script language to
 * PYTHON before delegating the rest to ScriptPlugin.configure, and getScriptLanguage reports that
 * choice to the base class.
 */
package com.bbn.roger.plugin.core.scriptable;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.message.Payload;
import com.bbn.roger.orchestration.ifp.ScriptContextManager;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plugin which executes a user-defined python script in the context of an orchestrator.
 */

@Plugin(author = "Casey Sample",
        description = "Basic Plugin for Running A User-Provided Python script to handle messages")
public class BasicPythonPlugin extends ScriptPlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(BasicPythonPlugin.class);
  /**
   * Null until configure runs, so getScriptLanguage returns null before then.
   */
  private ScriptContextManager.ScriptLanguage scriptLanguage;

  @Override
  protected ScriptContextManager.ScriptLanguage getScriptLanguage() {
    return this.scriptLanguage;
  }

  @Override
  public void configure(Map<String, Object> config, PluginContext pluginContext) throws InsufficientConfigurationException {
    // Assigned before the super call, so the language is already set if ScriptPlugin.configure
    // reads it.
    this.scriptLanguage = ScriptContextManager.ScriptLanguage.PYTHON;
    super.configure(config, pluginContext);
  }

  /**
   * Returns a fresh map each time, with Payload mapped to Payload as its only entry.
   */
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    map.put(Payload.class, Payload.class);
    return map;
  }
}
