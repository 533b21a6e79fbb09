var MessageWrapper = Java.type('com.bbn.roger.plugin.core.scriptable.MessageWrapper');
var wrapper = new MessageWrapper(msg);
var text = wrapper.getStringFromPayload();
if (text.indexOf('boom') >= 0) {
  throw 'script refused: ' + text;
}
if (text.indexOf('quiet') >= 0) {
  return;
}
wrapper.setStringOnPayload(text.toUpperCase() + parameterMap.get('suffix'));
return msg;
