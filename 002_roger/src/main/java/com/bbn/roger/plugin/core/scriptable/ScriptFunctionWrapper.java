package com.bbn.roger.plugin.core.scriptable;

import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.ifp.IFPExprEvalException;
import com.bbn.roger.orchestration.ifp.ScriptContextManager;
import com.bbn.roger.plugin.PluginContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A base class for wrapping a string which contains an expression written in a scripting language into
 * an actual function object that can be added to an ScriptContextManager.
 */
public abstract class ScriptFunctionWrapper {

  private static final Logger LOGGER = LoggerFactory.getLogger(ScriptFunctionWrapper.class);
  protected static final String MESSAGE_VAR_NAME = "msg";
  protected static final String MAP_VAR_NAME = "parameterMap";
  protected static final String CONTEXT_VAR_NAME = "pluginContext";
  private static int count = 0;
  private String name;
  private ScriptContextManager scriptManager;
  private String scriptExpression;
  private final PluginContext pluginContext;
  private final Map<String, Object> parameterMap;

  /**
   * name ends up null if the expression fails securityCheck, or if the definition is null or fails
   * it. evaluate then returns null without running anything. If addScript throws
   * IFPExprEvalException, the constructor throws, so configuration fails.
   */
  public ScriptFunctionWrapper(ScriptContextManager.ScriptLanguage scriptLanguage, String scriptExpression, Map<String, Object> parameterMap, PluginContext pluginContext) {
    this.pluginContext = pluginContext;
    this.parameterMap = parameterMap;
    // Called from this constructor before subclass fields are initialized, so overrides must not
    // depend on their own instance fields.
    if (securityCheck(scriptExpression)) {
      LOGGER.info("Creating function with " + scriptLanguage.getNameForEngine() + ": {}", scriptExpression);
      this.scriptExpression = scriptExpression;
      // The counter is static and shared by all languages, so names stay distinct across wrappers;
      // the third wrapper created gets a name ending in "Func3".
      final String createdName = scriptLanguage.getNameForEngine() + "Func" + incrementGetCount();
      this.scriptManager = ScriptContextManager.getInstance(scriptLanguage);
      try {
        String functionDefinition = createFunctionDefinition(createdName, scriptExpression);
        // The check runs a second time, on the full generated definition.
        if (functionDefinition == null || ! securityCheck(functionDefinition)) {
          this.name = null;
        } else {
          this.scriptManager.addScript(createdName, functionDefinition);
          this.name = createdName;
        }
      } catch (IFPExprEvalException exc) {
        LOGGER.error("Could not add script function {}: {}", createdName, scriptExpression, exc);
        throw new RuntimeException("ERROR!! Could not add script function " + createdName, exc);
      }
    } else {
      this.name = null;
      this.scriptExpression = null;
      this.scriptManager = null;
    }
  }

  /** security check on script */
  protected abstract boolean securityCheck(String script);

  /** creates the function definition given the name and expression. */
  protected abstract String createFunctionDefinition(String name, String scriptExpression);

  /** increments and returns the counter used to make unique function names */
  private static int incrementGetCount() {
    count++;
    return count;
  }


  public Object evaluate(Message msg) throws IFPExprEvalException {
    if (this.name == null) {
      return null;
    }
    // The argument order parameterMap, pluginContext, msg matches the parameter list that
    // createFunctionDefinition generates.
    return scriptManager.evaluate(this.name, new Object[]{parameterMap, pluginContext, msg});
  }

  public String getName() {
    return this.name;
  }
}
