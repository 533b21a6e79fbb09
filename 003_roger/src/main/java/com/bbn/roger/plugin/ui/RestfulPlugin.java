package com.bbn.roger.plugin.ui;

import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.util.Map;

/**
 * <p>
 *   A plugin that exposes a REST API. Its configuration options and plugin context are
 *   held statically until setup() is called.
 * </p>
 *
 */

public interface RestfulPlugin extends Plugin {

    /**
     * One holder is shared by every RestfulPlugin implementation, so a later configureStatic call
     * replaces the options and context stored by an earlier one.
     */
    public static ConfigurationHolder CONFIG_HOLDER = new ConfigurationHolder();

    public static class ConfigurationHolder {
        private Map<String,Object> configurationOptions;
        private PluginContext pluginContext;

        void setConfiguration(Map<String, Object> configurationOptions) {
            this.configurationOptions = configurationOptions;
        }

        void setPluginContext(PluginContext pluginContext) {
            this.pluginContext = pluginContext;
        }

        public Map<String, Object> getConfigurationOptions() {
            return configurationOptions;
        }

        public PluginContext getPluginContext() {
            return pluginContext;
        }
    }

    /**
     * Instead of configuring right away, store the options and context for later
     *
     * @param configurationOptions
     * @param pluginContext
     */
    default void configureStatic(Map<String, Object> configurationOptions,
                                 PluginContext pluginContext, Class<?> pluginClass) throws InsufficientConfigurationException {
        // Stores the values without checking them; configure is deferred until setup().
        CONFIG_HOLDER.setConfiguration(configurationOptions);
        CONFIG_HOLDER.setPluginContext(pluginContext);
    }

    /**
     * Does nothing until configureStatic has stored non-null options. If configure throws
     * InsufficientConfigurationException, initialize() is not run and a RogerInstantiationException is
     * thrown.
     */
    default void setup() throws RogerInstantiationException {

        if(CONFIG_HOLDER.getConfigurationOptions() != null) {
            try {
                configure(CONFIG_HOLDER.getConfigurationOptions(), CONFIG_HOLDER.getPluginContext());
            } catch (InsufficientConfigurationException e) {
                System.err.println("Unexpected INsufficient Configuration Exception in Restful Plugin: " + e);
                throw new RogerInstantiationException("Insufficient configuration for Restful Plugin", e);
            }
            initialize();
        }
    }

}
