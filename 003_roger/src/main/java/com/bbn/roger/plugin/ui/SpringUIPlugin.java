package com.bbn.roger.plugin.ui;

import com.bbn.roger.plugin.PluginContext;

import java.util.Map;

/**
 * Unlike RestfulPlugin, which keeps options in one static holder, this type receives its context
 * and options per instance through setters.
 */
public interface SpringUIPlugin extends UIPlugin {

    /**
     * Set the plugin context for this plugin
     *
     * @param pluginContext
     */
    abstract void setPluginContext(PluginContext pluginContext);

    /**
     * @return the package from which the spring context will be created
     */
    abstract String getConfigPackageLocation();

    /**
     * Return the core plugin context
     *
     * @return a PluginContext
     */
    abstract PluginContext getPluginContext();

    /**
     * <p>
     * Allows Roger to pass user/environment configuration options to
     * the plugin as a Map.
     *
     * @param configurationOptions
     */
    void setConfigurationOptions(Map<String, Object> configurationOptions);

}
