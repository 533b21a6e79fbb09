/*
 * Keeps one script engine per language, created on first request and cached in a static map under
 * the class lock. Adding a script evaluates its definition in the engine, and evaluate then calls
 * the defined functions by name through the engine's Invocable view. init is meant to run after
 * scripts are added and before evaluation. clear replaces the engine manager, this engine and the
 * language map, and puts only this instance back in the map.
 */
package com.bbn.roger.orchestration.ifp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.python.jsr223.PyScriptEngineFactory;

public final class ScriptContextManager {

     /**
      * Shared by all managers and replaced by clear, so engines created afterwards come from the
      * new manager.
      */
     private static ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
     private ScriptEngine engine;
     /**
      * A name added twice keeps only the later definition here, while the engine still holds
      * whatever the earlier evaluation defined.
      */
     private Map<String, String> installedScripts = new HashMap<String, String>();
     private Invocable functionInvoker;
     private ScriptLanguage scriptLanguage;

     private static Map<ScriptLanguage, ScriptContextManager> managersByLanguage = new LinkedHashMap<ScriptLanguage, ScriptContextManager>();

     public enum ScriptLanguage {
    	 JAVASCRIPT("javascript"), PYTHON("python");
    	 
    	 private String nameForEngine;
    	 
    	 ScriptLanguage(String nameForEngine) {
    		 this.nameForEngine = nameForEngine;
    	 }

		public String getNameForEngine() {
			return nameForEngine;
		}
     }

     private ScriptContextManager(ScriptLanguage scriptLanguage) {
    	 setupEngine(scriptLanguage);
     }

	private void setupEngine(ScriptLanguage scriptLanguage) {
		// Registers the Python factory under the name "python" so the lookup below finds it.
		// JavaScript depends on an engine already discoverable under "javascript"; if none exists,
		// getEngineByName returns null and the next line throws.
		if (ScriptLanguage.PYTHON.equals(scriptLanguage)) {
    		 scriptEngineManager.registerEngineName(scriptLanguage.getNameForEngine(),
    				 new PyScriptEngineFactory());
    	 }
     	
    	 engine = scriptEngineManager.getEngineByName(scriptLanguage.getNameForEngine());
    	 final Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
    	 bindings.put("polyglot.js.nashorn-compat", true);
    	 // Throws ClassCastException if the engine does not implement Invocable.
    	 this.functionInvoker = (Invocable)engine;
    	 this.scriptLanguage = scriptLanguage;
	}
     
     /**
      * This method should be called before evaluation is used on ifp statements to ensure classes have been initialized.
      * Call after all compound statements have been added.
      * @throws ScriptException
      */
     public void init() throws ScriptException{
    	 engine.eval("Packages.com.bbn.roger.message.Message");
     }


     /**
      * @param language the script language
      * @return the shared manager for the given language, created on first use
      */
     public static ScriptContextManager getInstance(ScriptLanguage language) {
    	 // Lookup and creation happen under the same class lock that clear uses, so concurrent
    	 // first calls for one language get a single instance.
    	 synchronized (ScriptContextManager.class) {
    		 ScriptContextManager scriptContextManager = managersByLanguage.get(language);
    		 if (scriptContextManager == null) {
    			 scriptContextManager = new ScriptContextManager(language);
    			 managersByLanguage.put(language, scriptContextManager);
    		 }
    		 return scriptContextManager;
    	 }
     }

     /**
      * @param name
      * @param functionDefinition
      * @throws IFPExprEvalException
      */
     public void addScript(String name, String functionDefinition) throws IFPExprEvalException {
         // The name is stored before evaluation, so a definition that fails to evaluate is still
         // recorded.
         this.installedScripts.put(name, functionDefinition);
         try {
             engine.eval(functionDefinition);
         } catch (ScriptException ex) {
             // Only the ScriptException's cause is attached, not the ScriptException itself.
             throw (IFPExprEvalException) new IFPExprEvalException("Function Def: " + functionDefinition + " caused ScriptException").initCause(ex.getCause());
         }
     }

     /**
      * @param functionName
      * @param arguments
      * @return
      * @throws IFPExprEvalException
      */
     public synchronized Object evaluate(String functionName, Object... arguments) throws IFPExprEvalException {
         try {
             // The method is synchronized on the instance, so calls on one manager run one at a
             // time; addScript takes no lock.
             return functionInvoker.invokeFunction(functionName, arguments);
         } catch (ScriptException | NoSuchMethodException ex) {
             throw (IFPExprEvalException) new IFPExprEvalException("Function with name " + functionName + " caused an error with msg >>" + ex.getMessage() + " <<").initCause(ex.getCause());
         }
     }

     /**
      * This method resets the script data allowing new scripts to be added.
      */
     public synchronized void clear() {
       // The class lock is needed because this rewrites static fields that getInstance reads.
       synchronized (ScriptContextManager.class) {
         installedScripts = new HashMap<>();
         // The new map holds only this manager, so a later getInstance for another language builds
         // a fresh manager.
         managersByLanguage = new LinkedHashMap<>();
         scriptEngineManager = new ScriptEngineManager();
         engine = null;
         functionInvoker = null;
         // Functions defined in the old engine are gone and must be added again; for Python the
         // factory is registered again with the new engine manager.
         setupEngine(scriptLanguage);
         managersByLanguage.put(scriptLanguage, this);
       }
     }

}
