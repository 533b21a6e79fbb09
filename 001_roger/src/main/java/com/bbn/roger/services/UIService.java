package com.bbn.roger.services;

import com.bbn.roger.config.PluginConfiguration;
import com.bbn.roger.config.ServiceConfiguration;
import com.bbn.roger.plugin.Plugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginDescriptor;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.ServletUIPlugin;
import com.bbn.roger.plugin.ui.SpringUIPlugin;
import com.bbn.roger.services.security.UIServiceAuthFilter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP Server-like object that runs plugins requiring a web interface. Supports traditional static
 * resource serving as well through the use of the Jetty servlet handler.
 */
public class UIService extends AbstractService {

  private static final String
      CERT_WHITE_LIST_FILE = "certWhiteListFile";
  private static final Integer
      DEFAULT_PORT = 8080;
  private static final Logger
      LOGGER = LoggerFactory.getLogger(UIService.class);

  private Server server;
  private PluginContext pluginContext;
  public static final String
      USE_SPRING_CONF_ATTR = "useSpring";
  public static final String
      CERT_WHITE_LIST_FILE_CONTENTS = "certWhiteListFileContents";

  // default to using spring, but can be set in serviceConfiguration
  private boolean useSpring = true;

  // Using a shadow class here because we can't determine if the classpath will have the UI API or Spring Helper at
  // compile time...
  private SpringHelperShadow springShadow = null;
  private static class SpringHelperShadow {

    private final Object uiSpringHelper;
    private final Method configureSpringPlugin;
    private final Method setConfigurationAndPluginContextForSpringPlugins;

    SpringHelperShadow(Object instance, Method configureSpringPlugin,
        Method setConfigurationAndPluginContextForSpringPlugins) {
      this.uiSpringHelper = instance;
      this.configureSpringPlugin = configureSpringPlugin;
      this.setConfigurationAndPluginContextForSpringPlugins = setConfigurationAndPluginContextForSpringPlugins;
    }
  }

  @Override
  public void configure(ServiceConfiguration serviceConfiguration, List<PluginDescriptor> pluginDescriptors,
      ServiceContext serviceContext,
      PluginContext pluginContext)
      throws InsufficientConfigurationException, RogerInstantiationException,
      InstantiationException, IllegalAccessException, IOException {
    // Done first, so pluginConfigMap is filled before the Spring helper or any plugin is created.
    populatePluginConfigMap(serviceConfiguration);
    this.pluginContext = pluginContext;
    // See if UI Service is configured to use spring
    Boolean useSpringConf =
        (Boolean) serviceConfiguration.getAdditionalProperties().get(USE_SPRING_CONF_ATTR);
    if (useSpringConf != null) {
      this.useSpring = useSpringConf;
    }

    // instantiate UI Service Spring Helper if we are configured to use spring
    if (useSpring) {
      instantiateUISpringHelper();
    }

    // Properties are cast directly, so port must be stored as an Integer and useSsl as a Boolean.
    // A string value fails with ClassCastException.
    Integer port = (Integer) serviceConfiguration.getAdditionalProperties().get("port");
    if (port == null) {
      port = DEFAULT_PORT;
    }

    String localAddress = (String) serviceConfiguration.getAdditionalProperties().
        get("localAddress");
    if (localAddress == null) {
      localAddress = "0.0.0.0";
    }

    // Only the property names are logged, since the values include keystore and truststore passwords
    LOGGER.debug("UI Service Additional Properties: " +
        serviceConfiguration.getAdditionalProperties().keySet());
    // Handle HTTPS case
    if (serviceConfiguration.getAdditionalProperties().get("useSsl") != null &&
        (Boolean) serviceConfiguration.getAdditionalProperties().get("useSsl")) {
      LOGGER.info("Configuring UI HTTPS server at " + localAddress + ":" +
          serviceConfiguration.getAdditionalProperties().get("sslPort") + " and HTTP server at " +
          localAddress + ":" + port);
      configureHTTPSandHTTP(serviceConfiguration, port, localAddress);
    } else {
      LOGGER.info(
          "Configuring UI HTTP server with address " + localAddress + " on port " + port);
      InetSocketAddress sockAddr = new InetSocketAddress(localAddress, port);
      server = new Server(sockAddr);
    }
    ServletContextHandler servletContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
    servletContext.setContextPath("/");


    // Set up a HandlerList: when a request comes in, we want it to be passed through to every
    // servlet that the UI plugins create
    // If a request can be fulfilled by servlets, then it won't be handled by the Jetty
    // DefaultHandler
    HandlerList handlers = new HandlerList();
    server.setHandler(handlers);

    /* Set up white list file if present */
    // autowire filter with the contents of the white list file (if present)
    String certWhiteListFilePath = (String) serviceConfiguration.getAdditionalProperties().get(
        CERT_WHITE_LIST_FILE);
    // The filter is installed only when the file exists. A missing file is only logged, leaving
    // every holder of a trusted certificate with access, while a read error fails configuration.
    if (certWhiteListFilePath != null) {
      File whiteListFile = new File(certWhiteListFilePath);
      if (!whiteListFile.exists()) {
        LOGGER.warn("No white list file was available at " + whiteListFile.getAbsolutePath()
            + ". All users with trusted certs can access resources.");
      } else {
        try {
          // Without a charset argument, the file is decoded with the platform default encoding.
          String whiteListContents = FileUtils.readFileToString(whiteListFile);
          FilterHolder filterHolder = new FilterHolder(UIServiceAuthFilter.class);
          filterHolder.setInitParameter(CERT_WHITE_LIST_FILE_CONTENTS, whiteListContents);
          // Registered for REQUEST dispatch only, so forwards and includes are not filtered.
          servletContext
              .addFilter(filterHolder, "*", EnumSet.of(DispatcherType.REQUEST));
          // The file contexts of the plugins sit outside the servlet context, so the same filter
          // also runs ahead of the whole handler list.
          server.setHandler(new AuthFilterHandler(filterHolder, handlers));
        } catch (IOException e) {
          throw new RogerInstantiationException("Error occurred while trying to load content from "
              + whiteListFile.getAbsolutePath(), e);
        }
      }
    }

    addServlets(pluginDescriptors, pluginContext, servletContext, handlers);

    // The servlet context is added only after addServlets, so file-resource handlers that plugins
    // register sit before the "/" context in the list. They get the first try at requests under
    // their own paths.
    handlers.addHandler(servletContext);
    // This has to go last so it doesn't interfere with any of the plugin handlers that are
    // dynamically added to the server
    handlers.addHandler(new DefaultHandler());
  }


  private void addServlets(List<PluginDescriptor> pluginDescriptors, PluginContext pluginContext,
      ServletContextHandler servletContext, HandlerList handlers)
      throws RogerInstantiationException, InstantiationException, IllegalAccessException,
      InsufficientConfigurationException, IOException {
    LOGGER.info("Adding servlets for " + pluginDescriptors.size() + " UI plugins");
    for (PluginDescriptor pluginDescriptor : pluginDescriptors) {
      Plugin plugin = setupPlugin(pluginDescriptor, pluginContext);
      pluginsByName.put(pluginDescriptor.getPluginName(), plugin);

      if (plugin instanceof ServletUIPlugin) {
        configureServletPlugin((ServletUIPlugin) plugin, handlers, servletContext);
      } else if (plugin instanceof SpringUIPlugin){
        // springShadow is set only when useSpring is true, so this check also keeps the invoke
        // below from running on null.
        if (!useSpring) {
          throw new InsufficientConfigurationException("UI Service is not configured to use "
              + "Spring, and can't load Spring plugin: " + pluginDescriptor.toString());
        } else {
          Object[] args = {pluginDescriptor.getPluginName(), (SpringUIPlugin) plugin, handlers, servletContext};
          try {
            springShadow.configureSpringPlugin.invoke(springShadow.uiSpringHelper, args);
          } catch (InvocationTargetException e) {
            throw new InsufficientConfigurationException("InvocationTargetException - is UI Spring Helper API out of "
                + "sync with UI Service? parameter types: "
                + Arrays.toString(springShadow.configureSpringPlugin.getParameterTypes())
                + ", actual parameters: " + Arrays.toString(args), e);
          }
        }
      } else {
        // A plugin of neither UI type stops configuration. Plugins handled before it stay in
        // pluginsByName and may already have added handlers.
        LOGGER.error("Plugin {} does not implement a supported UI plugin interface!", plugin);
        throw new InsufficientConfigurationException("Plugin " + plugin + " does not implement a supported UI plugin"
            + " interface!");
      }
    }
  }

  private void configureHTTPSandHTTP(ServiceConfiguration serviceConfiguration, Integer port,
      String localAddress) {
    // Set up client certificate auth
    String keystorePath = (String) serviceConfiguration.getAdditionalProperties().get("keystorePath");
    String keystorePassword = (String) serviceConfiguration.getAdditionalProperties().get("keystorePassword");
    String truststorePath = (String) serviceConfiguration.getAdditionalProperties().get("truststorePath");
    String truststorePassword = (String) serviceConfiguration.getAdditionalProperties().get("truststorePassword");
    // sslPort must be present when useSsl is true, since it is unboxed by setSecurePort and
    // setPort.
    Integer sslPort = (Integer) serviceConfiguration.getAdditionalProperties().get("sslPort");

    // Default to false for requireClientCert if not specified in the config
    // This forces certificate authentication if 'requireClientCert' is true
    Boolean requireClientCert =
        (Boolean) serviceConfiguration.getAdditionalProperties().get("requireClientCert");
    if (requireClientCert == null) {
      requireClientCert = false;
    }
    LOGGER.debug("UI service requires client cert auth: " + requireClientCert);

    // The server form: the plain factory of Jetty 9.4 checks client certificates against the
    // client's host name (endpoint identification), which refuses ordinary client certificates.
    SslContextFactory contextFactory = new SslContextFactory.Server();
    contextFactory.setKeyStorePath(keystorePath);
    contextFactory.setKeyStorePassword(keystorePassword);
    contextFactory.setTrustStorePath(truststorePath);
    contextFactory.setTrustStorePassword(truststorePassword);
    // When true, a handshake without a client certificate accepted by the truststore fails. The
    // default false lets such clients connect.
    contextFactory.setNeedClientAuth(requireClientCert);

    // After the TLS handshake, decrypted traffic goes to the factory registered for this protocol
    // name, which is the HttpConnectionFactory placed beside it on the connector.
    SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(contextFactory, HttpVersion.HTTP_1_1.toString());

    // Creates a new HTTP configuration for HTTP requests
    // These will be used if sent to the HTTPS connection
    HttpConfiguration config = new HttpConfiguration();
    config.setSecureScheme("https");
    config.setSecurePort(sslPort);
    // The copy carries the secure scheme and port from config. SecureRequestCustomizer then marks
    // requests on this connector as secure and exposes the client certificate to filters and
    // servlets.
    HttpConfiguration sslConfiguration = new HttpConfiguration(config);
    sslConfiguration.addCustomizer(new SecureRequestCustomizer());

    // Creates HTTP connection factory to support basic HTTP on the SSL connector
    HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(sslConfiguration);

    // Server(address) opens a plain HTTP connector on localAddress:port. The connector added below
    // serves TLS on localAddress:sslPort, so both ports listen.
    server = new Server(new InetSocketAddress(localAddress, port));
    ServerConnector connector =
        new ServerConnector(server, new ConnectionFactory[] {sslConnectionFactory, httpConnectionFactory});
    connector.setHost(localAddress);
    connector.setPort(sslPort);
    server.addConnector(connector);

  }

  @Override
  public ServiceType getServiceType() {
    return ServiceType.UIService;
  }

  @Override
  public void start() {
    try {
      // Any failure here, including from the reflective Spring call, returns before super.start,
      // so no plugin is started. Calling start before configure fails the same way, since server
      // is still null.
      server.start();
      // Now that Jetty server has been started and the ui plugins have been registered as beans,
      // we tell the plugin context to set configuration and plugin context beans for the Spring
      // application context
      if (useSpring) {
        springShadow.setConfigurationAndPluginContextForSpringPlugins.invoke(
            springShadow.uiSpringHelper);
      }
    } catch (Exception e) {
      LOGGER.error("Unable to start UI service Jetty server. Will not attempt to start plug-ins", e);
      return;
    }
    super.start();
  }

  @Override
  public void stop() {
    // The Jetty server started in start stops with the service, which releases its ports. The
    // gateway also stops services that were never configured, where server is still null.
    try {
      if (server != null) {
        server.stop();
      }
    } catch (Exception e) {
      LOGGER.error("Unable to stop UI service Jetty server", e);
    }
    super.stop();
  }

  private void configureServletPlugin(ServletUIPlugin plugin, HandlerList handlers,
      ServletContextHandler servletContext) {
    // add servlet to context if we have a path for one
    if (plugin.getServletURLPath() != null) {
      LOGGER.info("Adding servlet for UI plug-in " + plugin.getClass().getName() + " at " +
        plugin.getServletURLPath());
      servletContext.addServlet(new ServletHolder(plugin), plugin.getServletURLPath());
    }

    String filesBaseDir = plugin.getFilesBaseDirectory();
    String filesURLPath = plugin.getFilesURLPath();

    // skip getting files for plugin if either path parameter is not set
    if (filesBaseDir == null || filesURLPath == null) {
      LOGGER.warn("Not serving file system resources for plugin {}. Either filesBaseDirectory " +
          "({}) or filesURLPath ({}) is null.", plugin, filesBaseDir,
          filesURLPath);
      return;
    }

    ResourceHandler resourceHandler = new ResourceHandler();
    // Directory listings are on, and a request for a directory returns its index.html when one
    // exists.
    resourceHandler.setDirectoriesListed(true);
    resourceHandler.setWelcomeFiles(new String[] {"index.html"});
    resourceHandler.setResourceBase(filesBaseDir);
    ContextHandler ctx = new ContextHandler(filesURLPath);
    ctx.setHandler(resourceHandler);
    handlers.addHandler(ctx);
    LOGGER.info("Will serve file system resources from " + filesBaseDir + " at " + filesURLPath);
  }

  /**
   * Runs the filter of the given holder, initialized with the servlet context, before the wrapped
   * handler; a request the filter refuses ends here.
   */
  private static class AuthFilterHandler extends HandlerWrapper {
    private final FilterHolder filterHolder;

    AuthFilterHandler(FilterHolder filterHolder, Handler handler) {
      this.filterHolder = filterHolder;
      setHandler(handler);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException {
      filterHolder.getFilter().doFilter(request, response,
          (req, res) -> super.handle(target, baseRequest, request, response));
      baseRequest.setHandled(true);
    }
  }

  private void instantiateUISpringHelper() throws InsufficientConfigurationException {
    String className = "com.bbn.roger.services.UIServiceSpringHelper";
    try {
      Class<?> uiSpringHelperClass = Class.forName(className);
      // getConstructor matches parameter types exactly, so the helper needs a constructor taking
      // this object's runtime class. A subclass of UIService would need its own matching
      // constructor.
      Constructor<?> constructor = uiSpringHelperClass.getConstructor(this.getClass() );

      Object uiSpringHelper = constructor.newInstance(this);
      Class[] configArgs = {String.class, SpringUIPlugin.class, HandlerList.class,
          ServletContextHandler.class};
      // These types must mirror the helper's signature exactly. Their order also matches the args
      // array built in addServlets.
      Method configureSpringPlugin = uiSpringHelperClass.getMethod(
          "configureSpringPlugin",
          configArgs);
      // A null parameter-type array selects the no-argument method.
      Method setConfigurationAndPluginContextForSpringPlugins =
          uiSpringHelperClass.getMethod(
              "setConfigurationAndPluginContextForSpringPlugins",
              (Class[]) null);
      springShadow = new SpringHelperShadow(uiSpringHelper, configureSpringPlugin,
          setConfigurationAndPluginContextForSpringPlugins);
    } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException |
        IllegalAccessException | InvocationTargetException e) {
      throw new InsufficientConfigurationException("UI Service configured to use Spring, but could "
          + "not load UI Service Spring Helper class: " + className, e);
    }
  }

  /**
   * Get plugin context for this UI Service
   * @return Plugin context for this UI Service
   */
  public PluginContext getPluginContext() {
    return pluginContext;
  }

  /**
   * Get plugin configuration for the plugin with the given plugin name
   * @param pluginName plugin name to get configuration information for
   * @return Plugin configuration information (including any additional properties)
   */
  public PluginConfiguration getPluginConfiguration(String pluginName) {
    return pluginConfigMap.get(pluginName);
  }
}
