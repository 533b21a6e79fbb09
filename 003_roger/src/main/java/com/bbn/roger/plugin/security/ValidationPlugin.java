package com.bbn.roger.plugin.security;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.MessageProcessingPlugin;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.StartablePlugin;

/**
 * A plugin that validates the subject of a message. A {@link PluginType#WhiteList} plugin
 * accepts a message it validates; a {@link PluginType#BlackList} plugin refuses it.
 */
public interface ValidationPlugin extends MessageProcessingPlugin, StartablePlugin {

  /** Returns true when the message's subject matches what this plugin checks for. */
  boolean validate(Message message);

  /** Whether this plugin is a white list or a black list. */
  PluginType getType();

}
