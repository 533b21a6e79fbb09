/*
 * Describes one configured plugin by name and deployment model, backed by either an in-process
 * Java class descriptor or a remote descriptor. Which constructor is used fixes which backing
 * field is set; the other stays null. getImplementingInterface picks the backing descriptor from
 * the deployment model. Only in-process descriptors can produce a plugin object through
 * newInstance. The metadata getters read the class descriptor only.
 */
package com.bbn.roger.plugin;

import com.bbn.roger.config.PluginConfiguration.DeploymentModel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic descriptor class to represent plugins of any type.
 *
 * <p>
 * This class is a wrapper for plugin descriptions to abstract away what may be different types of descriptor objects.
 */
public class PluginDescriptor {

  private static final Logger LOGGER = LoggerFactory.getLogger(PluginDescriptor.class);

  // The deployment model informs Roger about how to create and use a plugin.
  private final DeploymentModel deploymentModel;

  // Name by which we know this plugin, as supplied in the configuration file.
  private final String pluginName;
  /**
   * Set only by the first constructor. Null whenever remotePluginDescriptor is set.
   */
  private final InProcessJavaPluginClassDescriptor pluginClassDescriptor;
  /**
   * Set only by the second constructor. Null whenever pluginClassDescriptor is set.
   */
  private final RemotePluginDescriptor remotePluginDescriptor;

  public PluginDescriptor(final InProcessJavaPluginClassDescriptor classDescriptor, final String pluginName)
      throws InstantiationException {
    this.pluginClassDescriptor = classDescriptor;
    this.pluginName = pluginName;
    this.deploymentModel = DeploymentModel.IN_PROCESS;
    this.remotePluginDescriptor = null;
    // The fields are assigned before this check, so a failing call still throws before the object
    // can be used. InstantiationException is checked, so callers must handle it.
    if (pluginName == null || classDescriptor == null) {
      throw new InstantiationException("Plugin name and plugin class are required "
          + "for plugin descriptors and cannot be null. "
          + "Name=" + pluginName
          + ", classDescriptor=" + classDescriptor);
    }
  }

  /**
   * The deployment model is stored as given and is not checked against the remote descriptor.
   */
  public PluginDescriptor(final DeploymentModel deploymentModel, final RemotePluginDescriptor remotePluginDescriptor,
      final String pluginName)
      throws InstantiationException {
    this.remotePluginDescriptor = remotePluginDescriptor;
    this.pluginName = pluginName;
    this.deploymentModel = deploymentModel;
    this.pluginClassDescriptor = null;
    if (pluginName == null || remotePluginDescriptor == null) {
      throw new InstantiationException("Plugin name and remotePluginDescriptor are required "
          + "and cannot be null. "
          + "Name=" + pluginName);
    }
  }

  public Class<? extends Plugin> getImplementingInterface() {
    final Class<? extends Plugin> implementingInterface;
    // Only IN_PROCESS reads the class descriptor. Every other model, such as OUT_OF_HOST, reads
    // the interface that the remote descriptor holds.
    if (deploymentModel == DeploymentModel.IN_PROCESS) {
      implementingInterface = pluginClassDescriptor.getImplementingInterface();
    } else {
      implementingInterface = remotePluginDescriptor.getImplementingInterface();
    }
    return implementingInterface;
  }

  /**
   * Only should be called on {@link #pluginClassDescriptor}.
   */
  public String getClassName() {
    // This and the other metadata getters dereference pluginClassDescriptor. On a descriptor built
    // with a remote descriptor that field is null, so the call throws NullPointerException.
    return pluginClassDescriptor.getClassName();
  }

  public String getPluginName() {
    return pluginName;
  }

  /**
   * Only should be called on {@link #pluginClassDescriptor}.
   */
  public String getDescription() {
    return this.pluginClassDescriptor.getDescription();
  }

  /**
   * Only should be called on {@link #pluginClassDescriptor}.
   */
  public String getAuthor() {
    return this.pluginClassDescriptor.getAuthor();
  }

  /**
   * Only should be called on {@link #pluginClassDescriptor}.
   */
  public String getVersion() {
    return this.pluginClassDescriptor.getVersion();
  }

  /**
   * Only should be called on {@link #pluginClassDescriptor}.
   */
  public String getPluginPath() {
    return this.pluginClassDescriptor.getPluginPath();
  }

  /**
   * Only should be called on {@link #pluginClassDescriptor}.
   */
  public String getPluginContainerDescription() {
    return this.pluginClassDescriptor.getPluginContainerDescription();
  }

  /**
   * Only should be called on {@link #pluginClassDescriptor}.
   */
  public List<String> getDependencies() {
    return this.pluginClassDescriptor.getDependencies();
  }

  /**
   * Creates a new instance of the related plugin.
   */
  public Plugin newInstance() throws InstantiationException, IllegalAccessException {

    if (this.deploymentModel == DeploymentModel.IN_PROCESS) {
      Plugin plugin = null;
      try {
        // Class.newInstance runs the plugin class's no-argument constructor. The cast throws
        // ClassCastException if the class is not a Plugin, and that path is not logged here.
        plugin = (Plugin) this.pluginClassDescriptor.getPluginClass().newInstance();
      } catch (InstantiationException e) {
        LOGGER.error("Unabe to create instance of plugin ->\n\tPlugin Name: " + this.pluginName +
            "\n\tPlugin Class Name: " +
            this.pluginClassDescriptor.getClassName() + "\n\tFile Location: "
            + this.pluginClassDescriptor.getPluginPath());
        // The failure is logged with the name, class and file location, then rethrown unchanged so
        // the caller still sees the original exception.
        throw e;
      } catch (IllegalAccessException e) {
        LOGGER.error("IllegalAccessException for plugin ->\n\tPlugin Name: " + this.pluginName +
            "\n\tPlugin Class Name: " +
            this.pluginClassDescriptor.getClassName() + "\n\tFile Location: "
            + this.pluginClassDescriptor.getPluginPath());
        throw e;
      }
      return plugin;
    } else {
      // Remote models never yield an object here. PluginWrapperFactory calls newInstance only for
      // IN_PROCESS and builds a proxy for OUT_OF_HOST.
      LOGGER.error("Unable to create an instance for a remote plugin, pluginName: {}", this.pluginName);
      throw new InstantiationException(
          "Unable to create an instance for a remote plugin, pluginName: " + this.pluginName);
    }
  }

  @Override
  public String toString() {
    return "PluginDescriptor{"
        + "pluginName='" + pluginName + '\''
        + ", deploymentModel=" + deploymentModel
        + ", pluginClassDescriptor=" + pluginClassDescriptor
        + ", remotePluginDescriptor=" + remotePluginDescriptor
        + '}';
  }

  public DeploymentModel getDeploymentModel() {
    return deploymentModel;
  }

  public RemotePluginDescriptor getRemotePluginDescriptor() {
    return this.remotePluginDescriptor;
  }

  public InProcessJavaPluginClassDescriptor getPluginClassDescriptor() {
    return this.pluginClassDescriptor;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final PluginDescriptor that = (PluginDescriptor) obj;

    // Every one of the four fields must match, and each comparison treats two nulls as equal.
    if (pluginName != null ? !pluginName.equals(that.pluginName) : that.pluginName != null) {
      return false;
    }
    if (deploymentModel != that.deploymentModel) {
      return false;
    }
    if (pluginClassDescriptor != null
        ? !pluginClassDescriptor.equals(that.pluginClassDescriptor) : that.pluginClassDescriptor != null) {
      return false;
    }
    return remotePluginDescriptor != null
        ? remotePluginDescriptor.equals(that.remotePluginDescriptor)
        : that.remotePluginDescriptor == null;
  }

  @Override
  public int hashCode() {
    // Combines the same four fields as equals, and a null field adds 0. For example, a name of "a"
    // with all other fields null gives 97 × 31³ = 2889727. Enum hash codes are identity-based, so
    // the result can change between JVM runs.
    int result = pluginName != null ? pluginName.hashCode() : 0;
    result = 31 * result + (deploymentModel != null ? deploymentModel.hashCode() : 0);
    result = 31 * result + (pluginClassDescriptor != null ? pluginClassDescriptor.hashCode() : 0);
    result = 31 * result + (remotePluginDescriptor != null ? remotePluginDescriptor.hashCode() : 0);
    return result;
  }
}
