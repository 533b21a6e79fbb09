/*
 * Builds serialization plugins from configuration and registers each one with the serializer held
 * in the service context. The constructor fills builtInClasses with default in-process
 * configurations. configure then copies the service's plugin configurations into the inherited
 * pluginConfigMap and runs setupPlugin for each descriptor, in order. setupPlugin looks for a
 * configuration by plugin name first and falls back to a built-in entry by class name. The map
 * must be populated before setupPlugin runs, because setupPlugin reads its configurations from
 * that map.
 */
package com.bbn.roger.services.serialization;

import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.PluginWrapperFactory;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.serialization.AddressableEntitySerializationPlugin;
import com.bbn.roger.plugin.serialization.ArraySerializationPlugin;
import com.bbn.roger.plugin.serialization.ByteArraySerializationPlugin;
import com.bbn.roger.plugin.serialization.ListSerializationPlugin;
import com.bbn.roger.plugin.serialization.MimeTypeSerializationPlugin;
import com.bbn.roger.plugin.serialization.PayloadSerializationPlugin;
import com.bbn.roger.plugin.serialization.PluginExecutionRecordSerializationPlugin;
import com.bbn.roger.plugin.serialization.RogerConnectionSerializationPlugin;
import com.bbn.roger.plugin.serialization.SerializationException;
import com.bbn.roger.plugin.serialization.SerializationPlugin;
import com.bbn.roger.plugin.serialization.SetSerializationPlugin;
import com.bbn.roger.plugin.serialization.SubjectSerializationPlugin;
import com.bbn.roger.plugin.serialization.UUIDSerializationPlugin;
import com.bbn.roger.plugin.serialization.UriSerializationPlugin;
import com.bbn.roger.plugin.serialization.ZonedDateTimeSerializationPlugin;
import com.bbn.roger.services.AbstractService;
import com.bbn.roger.services.ServiceContext;
import com.bbn.roger.services.ServiceType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializationService extends AbstractService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SerializationService.class);

    /**
     * Fallback configurations keyed by fully qualified class name, not by the plugin name, so
     * setupPlugin matches them against the descriptor's class name. Each entry sets only name,
     * class name and deployment model; its additional properties are whatever a fresh
     * PluginConfiguration returns.
     */
    private final Map<String, PluginConfiguration> builtInClasses = new HashMap<>();

    public SerializationService() {
        // setup standard built-in list of plugins.

        final PluginConfiguration arraySerializationPluginConfig =
                new PluginConfiguration();
        arraySerializationPluginConfig.setName("ArraySerializationPlugin");
        arraySerializationPluginConfig.setClassName(ArraySerializationPlugin.class.getName());
        arraySerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        // The key is the class name and put replaces any earlier entry with the same key, so each
        // plugin class gets exactly one built-in configuration.
        builtInClasses.put(ArraySerializationPlugin.class.getName(), arraySerializationPluginConfig);

        final PluginConfiguration listSerializationPluginConfig =
                new PluginConfiguration();
        listSerializationPluginConfig.setName("ListSerializationPlugin");
        listSerializationPluginConfig.setClassName(ListSerializationPlugin.class.getName());
        listSerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(ListSerializationPlugin.class.getName(), listSerializationPluginConfig);

        final PluginConfiguration setSerializationPluginConfig =
                new PluginConfiguration();
        setSerializationPluginConfig.setName("SetSerializationPlugin");
        setSerializationPluginConfig.setClassName(SetSerializationPlugin.class.getName());
        setSerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(SetSerializationPlugin.class.getName(), setSerializationPluginConfig);


        final PluginConfiguration byteArraySerializationPluginConfig =
                new PluginConfiguration();
        byteArraySerializationPluginConfig.setName("ByteArraySerializationPlugin");
        byteArraySerializationPluginConfig.setClassName(ByteArraySerializationPlugin.class.getName());
        byteArraySerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(ByteArraySerializationPlugin.class.getName(), byteArraySerializationPluginConfig);

        final PluginConfiguration mimeTypeSerializationPluginConfig =
                new PluginConfiguration();
        mimeTypeSerializationPluginConfig.setName("MimeTypeSerializationPlugin");
        mimeTypeSerializationPluginConfig.setClassName(MimeTypeSerializationPlugin.class.getName());
        mimeTypeSerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(MimeTypeSerializationPlugin.class.getName(), mimeTypeSerializationPluginConfig);

        final PluginConfiguration rogerConnectionSerializationPluginConfig =
                new PluginConfiguration();
        rogerConnectionSerializationPluginConfig.setName("RogerConnectionSerializationPlugin");
        rogerConnectionSerializationPluginConfig.setClassName(RogerConnectionSerializationPlugin.class.getName());
        rogerConnectionSerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(RogerConnectionSerializationPlugin.class.getName(), rogerConnectionSerializationPluginConfig);

        final PluginConfiguration subjectSerializationPluginConfig =
                new PluginConfiguration();
        subjectSerializationPluginConfig.setName("SubjectSerializationPlugin");
        subjectSerializationPluginConfig.setClassName(SubjectSerializationPlugin.class.getName());
        subjectSerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(SubjectSerializationPlugin.class.getName(), subjectSerializationPluginConfig);

        final PluginConfiguration uriSerializationPluginConfig =
                new PluginConfiguration();
        uriSerializationPluginConfig.setName("UriSerializationPlugin");
        uriSerializationPluginConfig.setClassName(UriSerializationPlugin.class.getName());
        uriSerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(UriSerializationPlugin.class.getName(), uriSerializationPluginConfig);

        final PluginConfiguration uuidSerializationPluginConfig =
                new PluginConfiguration();
        // The display name uses different casing from the class, but lookups go by class name, so
        // the name has no effect on matching.
        uuidSerializationPluginConfig.setName("UuidSerializationPlugin");
        uuidSerializationPluginConfig.setClassName(UUIDSerializationPlugin.class.getName());
        uuidSerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(UUIDSerializationPlugin.class.getName(), uuidSerializationPluginConfig);

        final PluginConfiguration zonedDateTimeSerializationPluginConfig =
                new PluginConfiguration();
        zonedDateTimeSerializationPluginConfig.setName("ZonedDateTimeSerializationPlugin");
        zonedDateTimeSerializationPluginConfig.setClassName(ZonedDateTimeSerializationPlugin.class.getName());
        zonedDateTimeSerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(ZonedDateTimeSerializationPlugin.class.getName(), zonedDateTimeSerializationPluginConfig);

        final PluginConfiguration endpointSerializationPluginConfig =
                new PluginConfiguration();
        endpointSerializationPluginConfig.setName("EndpointSerializationPlugin");
        // The name given here differs from the class registered, but the entry is keyed and
        // matched by AddressableEntitySerializationPlugin's class name.
        endpointSerializationPluginConfig.setClassName(AddressableEntitySerializationPlugin.class.getName());
        endpointSerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(AddressableEntitySerializationPlugin.class.getName(), endpointSerializationPluginConfig);

        final PluginConfiguration payloadSerializationPluginConfig =
                new PluginConfiguration();
        payloadSerializationPluginConfig.setName("PayloadSerializationPlugin");
        payloadSerializationPluginConfig.setClassName(PayloadSerializationPlugin.class.getName());
        payloadSerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(PayloadSerializationPlugin.class.getName(), payloadSerializationPluginConfig);

        final PluginConfiguration pluginRecordSerializationPluginConfig =
                new PluginConfiguration();
        pluginRecordSerializationPluginConfig.setName("PluginExecutionRecordSerializationPlugin");
        pluginRecordSerializationPluginConfig.setClassName(PluginExecutionRecordSerializationPlugin.class.getName());
        pluginRecordSerializationPluginConfig.setDeploymentModel(PluginConfiguration.DeploymentModel.IN_PROCESS);
        builtInClasses.put(PluginExecutionRecordSerializationPlugin.class.getName(), pluginRecordSerializationPluginConfig);

    }

    /**
     * Main configuration method, called after the Service has been instantiated.
     */
    @Override
    public void configure(final ServiceConfiguration serviceConfiguration,
                          final List<PluginDescriptor> pluginDescriptors,
                          final ServiceContext serviceContext,
                          final PluginContext pluginContext) throws InsufficientConfigurationException,
            RogerInstantiationException,
            InstantiationException,
            IllegalAccessException,
            IOException {

        // pass in serviceConfiguration, and create a map of plugin name: PluginConfiguration
        populatePluginConfigMap(serviceConfiguration);

        // The cast requires the context's serializer to be a SerializerImpl; any other
        // implementation fails here with a ClassCastException before any plugin is set up.
        final SerializerImpl serializer = ((SerializerImpl) serviceContext.getSerializer());

        // register plugins with the Serializer
        for (final PluginDescriptor descriptor : pluginDescriptors) {
            // will return the instance with the configuration applied, if appropriate. out-of-process plugins won't be configured at this step
            final SerializationPlugin plugin = (SerializationPlugin) setupPlugin(descriptor, pluginContext);

            // A registration failure, such as a second plugin claiming an already used type, is
            // logged and the loop moves on. An exception thrown by setupPlugin is not caught, so
            // it ends configure and leaves the remaining descriptors unregistered.
            try {
                serializer.register(plugin);
            } catch (final SerializationException e) {
                LOGGER.error("Unable to register serialization plugin '{}'", plugin.getClass().getName(), e);
            }
        }
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.SerializationService;
    }

    /**
     * Copies the service's configurations into pluginConfigMap, keyed by configuration name, so
     * setupPlugin can find them.
     */
    @Override
    protected void populatePluginConfigMap(final ServiceConfiguration serviceConfiguration) {
        // With a null configuration or a null list the map is left as it was, and setupPlugin then
        // relies only on the built-in entries.
        if (serviceConfiguration == null) {
            return;
        }
        final List<PluginConfiguration> pluginConfigurations = serviceConfiguration.getPluginConfigurations();
        if (pluginConfigurations == null) {
            return;
        }

        pluginConfigurations.forEach(pluginConfig -> {
            // The map is never cleared, so entries pile up across calls, and a later configuration
            // with the same name replaces an earlier one.
            pluginConfigMap.put(pluginConfig.getName(), pluginConfig);
        });
    }

    /**
     * Returns a wrapped plugin built from the first configuration found. For example, a descriptor
     * named Foo whose class is ListSerializationPlugin, with no Foo entry in pluginConfigMap, gets
     * the built-in list configuration.
     */
    @Override
    protected Plugin setupPlugin(PluginDescriptor pluginDescriptor, PluginContext pluginContext) throws RogerInstantiationException, InstantiationException, IllegalAccessException, InsufficientConfigurationException, IOException {
        // This check comes before any lookup, so a null context fails even for plugins that have a
        // configuration.
        if (pluginContext == null) {
            throw new InsufficientConfigurationException("Plugin context cannot be null when setting up plugins", new String[]{});
        }

        // The first lookup uses the descriptor's plugin name, which is the key
        // populatePluginConfigMap used.
        final PluginConfiguration config = pluginConfigMap.get(pluginDescriptor.getPluginName());
        if (config != null) {
            final Plugin plugin = PluginWrapperFactory.getInstance().wrapPlugin(pluginDescriptor, config, pluginContext);

            final Map<String, Object> configuration = config.getAdditionalProperties();

            // The deployment model is read from the descriptor, not from the configuration. Only
            // in-process plugins are checked for required attributes, configured and initialized,
            // in that order; other plugins are returned wrapped but unconfigured.
            if (pluginDescriptor.getDeploymentModel() == PluginConfiguration.DeploymentModel.IN_PROCESS) {
                pluginConfigurationHasRequiredAttrs(configuration, plugin);
                plugin.configure(configuration, pluginContext);
                plugin.initialize();
            }
            return plugin;
        } else {
            // Fallback lookup by class name, so a descriptor for a built-in plugin works without
            // any service configuration.
            if (builtInClasses.containsKey(pluginDescriptor.getClassName())) {
                final Plugin plugin = PluginWrapperFactory.getInstance().wrapPlugin(pluginDescriptor, builtInClasses.get(pluginDescriptor.getClassName()), pluginContext);

                final Map<String, Object> configuration = builtInClasses.get(pluginDescriptor.getClassName()).getAdditionalProperties();

                // The built-in configuration always says IN_PROCESS, but the descriptor's model
                // still decides whether configure and initialize run.
                if (pluginDescriptor.getDeploymentModel() == PluginConfiguration.DeploymentModel.IN_PROCESS) {
                    pluginConfigurationHasRequiredAttrs(configuration, plugin);
                    plugin.configure(configuration, pluginContext);
                    plugin.initialize();
                }
                return plugin;
            } else {
                // If neither a named nor a built-in configuration exists, this exception
                // propagates out of configure and stops registration of any later descriptors.
                throw new InsufficientConfigurationException("No configuration found for pluginDescriptor: " + pluginDescriptor.toString(), new String[]{});
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
    }
}
