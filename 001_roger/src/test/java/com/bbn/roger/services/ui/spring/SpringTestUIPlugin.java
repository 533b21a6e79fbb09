package com.bbn.roger.services.ui.spring;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.ui.SpringUIPlugin;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A Spring UI plugin for the test: the UI service's Spring helper builds a web application context
 * from this package, where this class is the controller bean, and hands it the plugin context and
 * its configuration once Jetty runs.
 */
@RestController
public class SpringTestUIPlugin implements SpringUIPlugin {

  private PluginContext pluginContext;
  private Map<String, Object> configurationOptions;

  @GetMapping("/color")
  public String color() {
    return configurationOptions.get("greeting") + " "
        + pluginContext.getCommonStore().retrieveValue("ui", "test", "color");
  }

  @Override
  public void setPluginContext(PluginContext pluginContext) {
    this.pluginContext = pluginContext;
  }

  @Override
  public String getConfigPackageLocation() {
    return SpringTestUIPlugin.class.getPackage().getName();
  }

  @Override
  public PluginContext getPluginContext() {
    return pluginContext;
  }

  @Override
  public void setConfigurationOptions(Map<String, Object> configurationOptions) {
    this.configurationOptions = configurationOptions;
  }

  @Override
  public String getServletURLPath() {
    return "/spring/*";
  }

  @Override
  public String getFilesBaseDirectory() {
    return SpringTestUIPlugin.class.getClassLoader().getResource("www").toExternalForm();
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return Collections.emptySet();
  }

  @Override
  public void configure(Map<String, Object> values, PluginContext context) {
    // the helper sets the context and options on the Spring bean through the setters
  }

  @Override
  public void initialize() {
    // nothing to start
  }
}
