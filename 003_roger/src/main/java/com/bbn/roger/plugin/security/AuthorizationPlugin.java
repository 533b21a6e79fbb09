package com.bbn.roger.plugin.security;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.MessageProcessingPlugin;

/**
 * A plugin that decides whether a message may be sent to a destination.
 */
public interface AuthorizationPlugin extends MessageProcessingPlugin {

  /** Returns true when the message's subject may send the message to the destination. */
  boolean authorize(Message message, AddressableEntity destination)
      throws AuthenticationFailureException;

}
