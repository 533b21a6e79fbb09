/*
 * Connects Spring-based UI plugins to a Jetty server, then gives each plugin its configuration and
 * plugin context. configureSpringPlugin creates one annotation-configured web application context
 * per plugin. It mounts a DispatcherServlet for that context, adds a context handler that serves
 * the plugin's files and loads the context, and records the context under the plugin name.
 * setConfigurationAndPluginContextForSpringPlugins then reads the SpringUIPlugin bean from each
 * recorded context, so it needs those contexts to be refreshed first.
 */
package com.bbn.roger.services;

import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.SpringUIPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class UIServiceSpringHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(UIServiceSpringHelper.class);


  private final UIService uiservice;

  /**
   * The key is the plugin name, and it is also used to look up the plugin's configuration from the
   * UI service. A repeated name replaces the earlier context.
   */
  private final Map<String,WebApplicationContext> springApplicationContextsByName = new HashMap<>();

  public UIServiceSpringHelper(UIService uiservice) {
    this.uiservice = uiservice;
  }


  public void setConfigurationAndPluginContextForSpringPlugins(){
    PluginContext pluginContext = uiservice.getPluginContext();
    for(Map.Entry<String, WebApplicationContext> entry : springApplicationContextsByName.entrySet()) {

      PluginConfiguration config = uiservice.getPluginConfiguration(entry.getKey());
      LOGGER.info("entry.getValue().getBeansOfType(SpringUIPlugin.class):{}",entry.getValue().getBeansOfType(SpringUIPlugin.class));
      // Only the first SpringUIPlugin bean found is used. If a context holds no such bean,
      // indexing the empty array throws here.
      SpringUIPlugin springPlugin = (SpringUIPlugin) entry.getValue().getBeansOfType(SpringUIPlugin.class).values().toArray()[0];
      springPlugin.setPluginContext(pluginContext);
      springPlugin.setConfigurationOptions(config.getAdditionalProperties());

        // If configure or initialize fails, the error is logged and the loop goes on to the next
        // plugin.
        try {
          springPlugin
              .configure(config.getAdditionalProperties(), pluginContext);
          springPlugin.initialize();
        } catch (InsufficientConfigurationException | RogerInstantiationException e) {
          LOGGER.error("Insufficient configuration to start Spring UI plugin ", e);
        }
    }
  }


  public void configureSpringPlugin(String pluginName, SpringUIPlugin springUIPlugin, HandlerList handlerList, ServletContextHandler servletContextHandler) {
    AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    context.setConfigLocation(springUIPlugin.getConfigPackageLocation());

    ServletHolder holder = new ServletHolder(new DispatcherServlet(context));
    servletContextHandler.addServlet(holder,
        springUIPlugin.getServletURLPath());

    ContextHandler contextHandler = new ContextHandler();
    contextHandler.setErrorHandler(null);


    // The listener ties the Spring context's startup to this handler's lifecycle. The
    // DispatcherServlet mounted above serves requests from the same context.
    contextHandler.addEventListener(new ContextLoaderListener(context));
    contextHandler.setResourceBase(springUIPlugin.getFilesBaseDirectory());

    handlerList.addHandler(contextHandler);

    springApplicationContextsByName.put(pluginName, context);
  }


}
