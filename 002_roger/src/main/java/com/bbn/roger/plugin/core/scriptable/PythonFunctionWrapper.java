/*
 * Turns a Python body into an indented def taking the parameter map, plugin context and message,
 * which ScriptFunctionWrapper then registers.
 */
package com.bbn.roger.plugin.core.scriptable;

import com.bbn.roger.orchestration.ifp.ScriptContextManager;
import com.bbn.roger.plugin.PluginContext;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A ScriptFunctionWrapper for python.
 */
public class PythonFunctionWrapper extends ScriptFunctionWrapper {


  public PythonFunctionWrapper(ScriptContextManager.ScriptLanguage language, String scriptExpression, Map<String, Object> parameterMap, PluginContext ctx) {
    super(language, scriptExpression, parameterMap, ctx);
  }

  @Override
  protected String createFunctionDefinition(String name, String body) {
    // For name f1 and body "x = 1\nreturn x" the result is "def f1(parameterMap,pluginContext
    // ,msg):\n" followed by "    x = 1\n    return x".
    return new StringBuilder()
            .append("def ")
            .append(name)
            .append("(")
            .append(MAP_VAR_NAME)
            .append(",")
            .append(CONTEXT_VAR_NAME)
            .append(" ,")
            .append(MESSAGE_VAR_NAME)
            .append("):\n")
            .append(indentExpression(body)).toString();
  }

  /** indents every line of the expression so it forms the function body */
  private String indentExpression(String expr) {
    // Prefixes four spaces to the first line and after every newline; lines already indented keep
    // that indentation on top of the added level, so nested blocks stay aligned.
    Pattern pattern = Pattern.compile("\n");
    Matcher matcher = pattern.matcher(expr);
    return "    " + matcher.replaceAll("\n    ");
  }

  @Override
  protected boolean securityCheck(String def) {
    if (def == null) {
      return false;
    }
    return true;
  }

}
