/*
 * Loads a script from the file named by the "scriptFile" configuration entry, wraps it in a
 * JavaScript or Python function wrapper chosen by the subclass's language, and runs it on every
 * message handled. configure must run before handleMessage, because until then function is null
 * and messages pass through unchanged. Any Message the script returns supplies the payload that
 * replaces the incoming one, while the message object itself is kept.
 */
package com.bbn.roger.plugin.core.scriptable;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.ifp.IFPExprEvalException;
import com.bbn.roger.orchestration.ifp.ScriptContextManager;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Alex Example",
    description = "Base class for a scriptable plugin for running a user-provided script to handle messages"
)
public abstract class ScriptPlugin implements BasePlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(ScriptPlugin.class);

  /**
   * Set only by configure; stays null when the language matches neither case of the switch below.
   */
  private ScriptFunctionWrapper function;

  /**
   * The language picks the wrapper class in createScriptFunctionFromFilename and is also named in
   * log and error text.
   */
  protected abstract ScriptContextManager.ScriptLanguage getScriptLanguage();

  @Override
  public void configure(Map<String, Object> map, PluginContext pluginContext)
      throws InsufficientConfigurationException {

    // A missing entry raises an unchecked RuntimeException rather than the declared
    // InsufficientConfigurationException, and a non-String value fails the cast below.
    Object filenameAsObject = map.get("scriptFile");
    if (filenameAsObject != null) {
      function = createScriptFunctionFromFilename(getScriptLanguage(), map, pluginContext,
          (String) filenameAsObject);
    } else {
      String errorMsg = "Unable to find any " + getScriptLanguage() + " file parameter";
      LOGGER.warn(errorMsg);
      throw new RuntimeException("ERROR!! " + errorMsg);
    }
  }

  public static ScriptFunctionWrapper createScriptFunctionFromFilename(
      ScriptContextManager.ScriptLanguage scriptLanguage, Map<String, Object> map,
      PluginContext pluginContext,
      String filename) {
    String script;

    File file = FileUtils.getFile(filename);
    try {
      // The single-argument readFileToString decodes with the platform default charset, and an
      // unreadable or absent file ends in a RuntimeException.
      script = FileUtils.readFileToString(file);
      LOGGER.info("Loaded " + scriptLanguage.getNameForEngine() + " expression " + script);
    } catch (IOException ioe) {
      String errorMsg =
          "Unable to find and open specified " + scriptLanguage.getNameForEngine() + " file " +
              filename;
      LOGGER.warn(errorMsg);
      throw new RuntimeException("ERROR!! " + errorMsg);
    }

    // Only JAVASCRIPT and PYTHON get a wrapper; any other language reaches the null return, which
    // makes handleMessage a no-op.
    switch (scriptLanguage) {
      case JAVASCRIPT:
        return new JavascriptFunctionWrapper(scriptLanguage, script, map, pluginContext);
      case PYTHON:
        return new PythonFunctionWrapper(scriptLanguage, script, map, pluginContext);
    }

    return null;
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // Do nothing in base class.
  }

  @Override
  public void handleMessage(Message message) throws AbstractPluginException {
    if (function != null) {
      try {
        // The script must return a Message, or the cast fails; only the returned payload is copied
        // onto the incoming message. No result (a script that failed its check, or that returns
        // nothing) leaves the message unchanged.
        Object newMessage = function.evaluate(message);
        if (newMessage != null) {
          message.setPayload(((Message) newMessage).getPayload());
        }
      } catch (IFPExprEvalException exc) {
        // The payload bytes are decoded with the platform default charset only to build the error
        // text.
        String prettyString = new String(message.getPayload().getBytes());
        throw new RuntimeException("Error evaluating " + getScriptLanguage() + " for message " +
            prettyString + " with error: " + exc.getMessage());
      }
    }
  }


  @Override
  public String toString() {
    return "Script Plugin with " + getScriptLanguage() + "  expression";
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // NOTE: Scripts can analyze the message however they like to determine whether it
    // applies or not.  The developer can implement the is applicable functionality in the script,
    // so we assume true here.
    return true;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    // Null, not an empty set, as in the two getters below; callers reading these attribute sets
    // get null from this plugin.
    return null;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return null;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return null;
  }

  @Override
  public PluginGoal[] getGoals() {
    // An empty array, so this base class declares no plugin goals.
    return new PluginGoal[0];
  }
}
