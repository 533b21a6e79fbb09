/*
 * Turns a JavaScript body into a named function taking the parameter map, plugin context and
 * message, which ScriptFunctionWrapper then registers.
 */
package com.bbn.roger.plugin.core.scriptable;

import com.bbn.roger.orchestration.ifp.ScriptContextManager;
import com.bbn.roger.plugin.PluginContext;

import java.util.Map;

/** A class that represents a script function for javascript.
 */
public class JavascriptFunctionWrapper extends ScriptFunctionWrapper {
  public JavascriptFunctionWrapper(ScriptContextManager.ScriptLanguage language, String scriptExpression, Map<String, Object> parameterMap, PluginContext ctx) {
    super(language, scriptExpression, parameterMap, ctx);
  }

  @Override
  protected String createFunctionDefinition(String name, String body) {
    // For name f1 and body "return 1;" this yields "function f1(parameterMap,pluginContext
    // ,msg){return 1;}"; the body is inserted verbatim, so it must be valid JavaScript statements.
    return new StringBuilder()
            .append("function ")
            .append(name)
            .append("(")
            .append(MAP_VAR_NAME)
            .append(",")
            .append(CONTEXT_VAR_NAME)
            .append(" ,")
            .append(MESSAGE_VAR_NAME)
            .append("){")
            .append(body)
            .append("}").toString();
  }

  @Override
  protected boolean securityCheck(String def) {
    if (def == null) {
      return false;
    }

    return true;
  }

}
