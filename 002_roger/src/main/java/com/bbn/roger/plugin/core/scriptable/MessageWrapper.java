/*
 * Gives script code string access to a message: reading decodes the payload bytes with the
 * platform default charset, and writing replaces the payload with a new StringPayload, so the
 * message's original payload type is lost.
 */
package com.bbn.roger.plugin.core.scriptable;

import com.bbn.roger.message.Message;
import com.bbn.roger.message.StringPayload;

public class MessageWrapper {
  private final Message msg;

  public MessageWrapper(Message msg) {
    this.msg = msg;
  }

  public Message getMessage() {
    return msg;
  }

  public String getStringFromPayload() {
    return new String(msg.getPayload().getBytes());
  }

  public void setStringOnPayload(String newVal) {
    StringPayload payload = new StringPayload();
    payload.setContent(newVal);
    msg.setPayload(payload);
  }
}
