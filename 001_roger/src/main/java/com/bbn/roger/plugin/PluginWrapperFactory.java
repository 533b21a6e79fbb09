package com.bbn.roger.plugin;

import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.config.PluginConfiguration.DeploymentModel;

import java.io.IOException;
import java.lang.reflect.Proxy;

/**
 * A factory for creating the classes that wrap specific plugins.
 *
 * <p>
 * The wrapper created for a plugin depends on its deployment model.
 */
public final class PluginWrapperFactory {

  // Singleton.
  private static final PluginWrapperFactory INSTANCE = new PluginWrapperFactory();

  private PluginWrapperFactory() {
  }

  public static PluginWrapperFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Creates a wrapper for a plugin on the addressed machine and host.
   *
   * @param pluginDescriptor descriptor of the plugin to be wrapped.
   * @param config configuration object of this wrapper.
   * @param pluginContext pluginContext created for this Roger container.
   * @return the plugin instance or a proxy wrapping the remote plugin.
   */
  public Plugin wrapPlugin(final PluginDescriptor pluginDescriptor, final PluginConfiguration config,
      final PluginContext pluginContext)
      throws IllegalArgumentException, InstantiationException, IllegalAccessException, IOException {

    Plugin proxy = null;

    // The model is read from the configuration, not the descriptor. Under OUT_OF_HOST the
    // descriptor must carry a remote descriptor, or the lookups below fail with a
    // NullPointerException.
    final DeploymentModel deploymentModel = config.getDeploymentModel();
    switch (deploymentModel) {
      case IN_PROCESS:
        proxy = pluginDescriptor.newInstance();
        break;
      case OUT_OF_PROCESS:
        throw new UnsupportedOperationException("Out of process plug-ins are not yet supported");
      case OUT_OF_HOST:
        // Remote plugins are invoked over HTTP through a dynamic proxy
        final String remoteHostAddress = pluginDescriptor.getRemotePluginDescriptor().getRemoteHostAddress();
        final Integer remotePort = pluginDescriptor.getRemotePluginDescriptor().getRemotePort();
        if (remoteHostAddress == null || remotePort == null) {
          throw new IllegalArgumentException("Unable to create remote wrapper for " + pluginDescriptor.getPluginName());
        }
        final HTTPPluginWrapper wrapper = new HTTPPluginWrapper(remoteHostAddress, remotePort,
            pluginDescriptor.getPluginName(), pluginDescriptor.getRemotePluginDescriptor(), pluginContext);
        // The proxy implements the interface the remote host reported for the plugin, so the
        // services can cast it as they cast an in-process plugin. Each call is routed to the
        // wrapper as its invocation handler.
        final Class<? extends Plugin> pluginInterface = pluginDescriptor.getImplementingInterface();
        // The class loader used must be able to see the interface, or proxy creation throws
        // IllegalArgumentException.
        proxy = pluginInterface.cast(Proxy.newProxyInstance(MessageProcessingPlugin.class.getClassLoader(),
            new Class[]{pluginInterface},
            wrapper));
        break;
      default:
        // Reached only by a model constant that has no case above.
        throw new UnsupportedOperationException("Unknown deployment model type: " + config.toString());
    }
    return proxy;
  }
}
