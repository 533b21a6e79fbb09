// The body of a function(parameterMap, pluginContext, msg) run on every message; it returns the
// message whose payload the plugin keeps. parameterMap holds the plugin's configuration.
var MessageWrapper = Java.type('com.bbn.roger.plugin.core.scriptable.MessageWrapper');
var wrapper = new MessageWrapper(msg);
wrapper.setStringOnPayload(parameterMap.get('prefix') + wrapper.getStringFromPayload().toUpperCase());
return msg;
