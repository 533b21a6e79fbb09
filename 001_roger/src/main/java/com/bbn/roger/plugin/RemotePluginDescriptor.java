package com.bbn.roger.plugin;

/**
 * This class contains all the information necessary to describe an out of host / out of container plugin. It supports
 * the description required by both out of container and out of host plugins.
 *
 * <p>
 * The constructor stores everything in final references, so this class is immutable as far as the outside is concerned.
 */
public class RemotePluginDescriptor {

  // Fields from the config file.
  private final String hostID;
  private final String language;
  private final String remoteHostAddress;
  private final String className;
  private final int remotePort;
  private final Class<? extends Plugin> implementingInterface;

  // Goals that we ask the remote plugin to confirm can be done.
  private final PluginGoal[] pluginGoals;


  /**
   * References are stored exactly as given, with no null checks or copying. The goals array is
   * shared with the caller.
   */
  public RemotePluginDescriptor(final String hostID,
      final String language,
      final String remoteHostAddress,
      final int remotePort,
      final String className,
      final PluginGoal[] pluginGoals,
      final Class<? extends Plugin> implementingInterface) {
    this.hostID = hostID;
    this.language = language;
    this.remoteHostAddress = remoteHostAddress;
    this.remotePort = remotePort;
    this.className = className;
    this.pluginGoals = pluginGoals;
    this.implementingInterface = implementingInterface;
  }

  /**
   * Returns the host ID passed to the constructor.
   */
  public String getPluginID() {
    return this.hostID;
  }

  public String getLanguage() {
    return this.language;
  }

  public String getRemoteHostAddress() {
    return this.remoteHostAddress;
  }

  public String getClassName() {
    return this.className;
  }

  public int getRemotePort() {
    return this.remotePort;
  }

  /**
   * Returns the stored array itself, so changes made by a caller are seen by every holder of this
   * descriptor.
   */
  public PluginGoal[] getPluginGoals() {
    return this.pluginGoals;
  }

  public Class<? extends Plugin> getImplementingInterface() {
    return this.implementingInterface;
  }
}
