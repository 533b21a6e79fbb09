package com.bbn.roger.plugin;

import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.security.ValidationPlugin;

public enum PluginType {

  /**
   * WhiteList and BlackList share ValidationPlugin, and Server and Client share
   * NetworkCommunicationPlugin, so the interface alone cannot tell the type apart.
   */
  WhiteList(ValidationPlugin.class),
  BlackList(ValidationPlugin.class),
  Server(NetworkCommunicationPlugin.class),
  Client(NetworkCommunicationPlugin.class);

  private Class<? extends Plugin> pluginInterface;

  PluginType(Class<? extends Plugin> pluginInterface) {
    this.pluginInterface = pluginInterface;
  }

  /**
   * Returns a Class object containing a reference to the interface that
   * classes claiming to belong to plugin type must implement.
   *
   * @return - the interface plugins must implement
   */
  public Class<? extends Plugin> getPluginInterface() {
    return pluginInterface;
  }

}
