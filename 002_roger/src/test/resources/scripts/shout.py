from com.bbn.roger.plugin.core.scriptable import MessageWrapper
wrapper = MessageWrapper(msg)
text = wrapper.getStringFromPayload()
if 'boom' in text:
    raise ValueError('script refused: ' + text)
if 'quiet' in text:
    return
wrapper.setStringOnPayload(text.upper() + parameterMap.get('suffix'))
return msg
