/*
 * Builds and runs an embedded Jetty HTTP or HTTPS server whose content comes from other plugins,
 * which it looks up by name. configure reads the attribute map, sorts the named plugins into UI,
 * network servlet and REST lists, creates the server and assembles its handler chain. Because
 * configure creates the server, it must run before start, stop or send. Requests go through the
 * handlers in order: file contexts of network plugins, redirect rules, the root servlet context
 * (servlets, static content, Jersey, optional Shiro filter), then Jetty's default handler. Network
 * plugins get this object as their container, claim entities through register, and send routes
 * each message destination to the plugin that claimed it.
 */
package com.bbn.roger.plugin.core.io.server;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.StartablePlugin;
import com.bbn.roger.plugin.UtilityPluginManager;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.plugin.io.ServletContainerPlugin;
import com.bbn.roger.plugin.io.ServletPlugin;
import com.bbn.roger.plugin.ui.RestfulPlugin;
import com.bbn.roger.plugin.ui.ServletUIPlugin;
import com.bbn.roger.plugin.ui.SpringUIPlugin;
import com.bbn.roger.plugin.ui.UIPlugin;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContextEvent;

import org.apache.shiro.web.env.EnvironmentLoaderListener;
import org.apache.shiro.web.servlet.ShiroFilter;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin implementation which runs a jetty server 
 */
@Plugin(author = "Alex Sample",
		description = "Jetty Server Plugin which can run servlets",
		dependencies = {
				"jetty-http-9.4.20.v20190813.jar",
				"jetty-io-9.4.20.v20190813.jar",
				"jetty-servlet-9.4.20.v20190813.jar",
				"jetty-server-9.4.20.v20190813.jar",
				"jetty-rewrite-9.4.20.v20190813.jar",
				"jetty-util-9.4.20.v20190813.jar",
				"websocket-servlet-9.4.20.v20190813.jar",
				"websocket-api-9.4.20.v20190813.jar",
				"websocket-server-9.4.20.v20190813.jar",
				"websocket-common-9.4.20.v20190813.jar",
				"shiro-core-1.4.1.jar",
				"shiro-web-1.4.1.jar",
				"commons-beanutils-1.9.3.jar",
				"commons-collections-3.2.2.jar",
				"jersey-client-2.30.1.jar",
				"jersey-common-2.30.1.jar",
				"jersey-container-jetty-http-2.30.1.jar",
				"jersey-container-servlet-core-2.30.1.jar",
				"jersey-media-json-jackson-2.30.1.jar",
				"jersey-entity-filtering-2.30.1.jar",
				"jersey-server-2.30.1.jar",
				"javax.ws.rs-api-2.1.1.jar",
				"javax.inject-1.jar",
				"jersey-hk2-2.30.1.jar",
				"hk2-api-2.6.1.jar",
				"hk2-utils-2.6.1.jar",
				"hk2-locator-2.6.1.jar",
				"validation-api-2.0.1.Final.jar"
		}
)
public class JettyServerPlugin implements ServletContainerPlugin {

	// Read in configure before configureTLS runs, because configureTLS uses the resulting flag to
	// decide whether a truststore is required.
	private static final String REQUIRE_CLIENT_CERT_KEY = "requireClientCert";

	/**
	 * Configuration key for local (e.g. listening) address
	 */
	public static final String LOCAL_ADDRESS = "local_address";

	/**
	 * Configuration key for local (e.g. listening) port
	 */
	public static final String PORT = "port";

	/**
	 * Configuration key for enabling TLS
	 */
	public static final String TLS = "use_tls";

	/**
	 * Configuration key for TLS certificate file path
	 */
	public static final String KEYSTORE_PATH = "keystore_path";

	/**
	 * Configuration key for TLS certificate file password
	 */
	public static final String KEYSTORE_PASS = "keystore_password";

	/**
	 * Configuration key for truststore path
	 */
	public static final String TRUSTSTORE_PATH = "truststore_path";
	
	/**
	 * Configuration key for truststore password
	 */
	public static final String TRUSTSTORE_PASS = "truststore_password";

	/**
	 * Configuration key representing the list of servlet plugins to configure the server with
	 */
	public static final String SERVLETS = "servlets";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(JettyServerPlugin.class.getName());
	
	// Shared by every instance and returned as is by getConfigurationAttributes; it describes the
	// address, port, TLS flag and servlet-list keys.
	private static final Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();

	static {
		CONFIG_ATTRS.add(new AttributeDescription(
				LOCAL_ADDRESS, "The IP address to listen on (default: 0.0.0.0)", false, String.class, false));
		CONFIG_ATTRS.add(new AttributeDescription(
				PORT, "The port to listen on (default: 8000)", false, Integer.class, false));
		CONFIG_ATTRS.add(new AttributeDescription(
				TLS, "Whether to use HTTPS (default: false)", false, Boolean.class, false));
		CONFIG_ATTRS.add(new AttributeDescription(
				SERVLETS,
				"A list of servlets to fetch from utility service",
				false,
				List.class,
				false
		));
	
	}

	// Static, so the numbering runs across all instances; it gives each static-content
	// DefaultServlet a distinct name such as static-content-0, static-content-1, so several UI
	// plugins can share the root context.
	private static final AtomicInteger STATIC_CONTENT_COUNTER = new AtomicInteger(0);
	private static final Object USE_AUTH_KEY = "use_auth";
	private static final String SHIRO_CONFIG_PATH_KEY = "auth_config_path";
	private static final String HTTP_REDIRECTS_KEY = "http_redirects";
	private String localAddress;
	private Integer port;
	// Maps each claimed entity to the servlet plugin that claimed it. ConcurrentHashMap provides
	// the atomic putIfAbsent that register depends on.
	private Map<AddressableEntity, ServletPlugin> servletMap = new ConcurrentHashMap<>();
	// Filled by configure and reused by start, stop and shutdown, which visit the three lists in
	// the same order: network, UI, REST.
	private List<UIPlugin> uiServlets = new ArrayList<>();
	private List<ServletPlugin> networkServlets = new ArrayList<>();
	private List<RestfulPlugin> restfulPlugins = new ArrayList<>();
	private boolean useTLS = false;
	// Created in configure, either bound directly to the socket address or, under TLS, with a
	// single TLS connector.
	private Server server;
	// Set only after the server and every startable plugin started without an exception, and
	// cleared only after a full stop.
	private boolean started;
	private String name;
	private NetworkPluginRegistry registry;
	private boolean useAuth = false;
	private String shiroConfigPath = null;
	private Boolean requireClientCert;

	// Attribute values are cast directly, so a wrong type, for example a String port, fails with
	// ClassCastException. The same happens to a null port under TLS when it is unboxed in
	// configureTLS.
	@Override
	public void configure(Map<String, Object> attributes, PluginContext pluginContext) throws InsufficientConfigurationException {

		localAddress = (String)attributes.getOrDefault(LOCAL_ADDRESS, "0.0.0.0");
		port = (Integer)attributes.getOrDefault(PORT, 8000);
		useTLS = (Boolean)attributes.getOrDefault(TLS, false);
		useAuth = (Boolean)attributes.getOrDefault(USE_AUTH_KEY, false);
		shiroConfigPath = (String)attributes.get(SHIRO_CONFIG_PATH_KEY);
		List<String> redirectsList = new ArrayList<>();

		// With no redirects key the list stays empty, and handleRewrites then adds a rewrite
		// handler with no rules.
		if(attributes.containsKey(HTTP_REDIRECTS_KEY)) {
			redirectsList = (List<String>) attributes.get(HTTP_REDIRECTS_KEY);
		}

		requireClientCert = (Boolean) attributes.getOrDefault(REQUIRE_CLIENT_CERT_KEY, false);
		// getOrDefault returns null when the key is present but mapped to null, so that case is
		// turned into false here.
		if(requireClientCert == null) {
			requireClientCert = false;
		}
		LOGGER.debug("JettyServerPlugins requires client cert auth: " + requireClientCert);

		if(attributes.containsKey(SERVLETS)) {
			List<String> servletNames = (List<String>) attributes.get(SERVLETS);
			UtilityPluginManager utilityPluginManager = pluginContext.getUtilityPluginManager();
			// Unknown names are logged and skipped rather than failing configuration. The type
			// checks run in order, so a plugin that is both a UIPlugin and a ServletPlugin lands
			// only in uiServlets and is never given this container.
			for(String name : servletNames) {
				LOGGER.debug("Examining servlet with name {}", name);
				com.bbn.roger.plugin.Plugin plugin = utilityPluginManager.getPluginByName(name);
				if(plugin == null) {
					LOGGER.warn("Could not find a plugin by name'{}'", name);
					continue;
				}

				// We need to account for different types of plugins here...
				if(UIPlugin.class.isAssignableFrom(plugin.getClass())) {
					uiServlets.add((UIPlugin) plugin);
				} else if(ServletPlugin.class.isAssignableFrom(plugin.getClass())) {
					networkServlets.add((ServletPlugin) plugin);
				} else if(RestfulPlugin.class.isAssignableFrom(plugin.getClass())) {
					restfulPlugins.add((RestfulPlugin) plugin);
				} else {
					LOGGER.warn("Plugin {} was not a recognized servlet plugin class, so it won't be used.", name);
				}

			}
		} else {
			LOGGER.warn("This server was not configured with any servlets");
		}

		// configureTLS builds its own Server with a TLS connector. Both branches leave server set
		// unless an exception is thrown first.
		if(useTLS) {
			configureTLS(attributes);
		} else {
			InetSocketAddress addr = new InetSocketAddress(localAddress, port);
			server = new Server(addr);
		}

		// Context for UI Servlets
		ServletContextHandler servletContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
		servletContext.setContextPath("/");

		HandlerList handlers = new HandlerList();

		LOGGER.debug("There are {} network servlets and {} UI servlets in this configuration", networkServlets.size(), uiServlets.size());
		// Any UI plugin that is neither a ServletUIPlugin nor a SpringUIPlugin aborts
		// configuration. Spring UI plugins are only logged and get no handlers.
		for(UIPlugin plugin : uiServlets) {
			if(plugin instanceof ServletUIPlugin) {
				configureServletUIPlugin((ServletUIPlugin) plugin, servletContext);
			} else if(plugin instanceof SpringUIPlugin) {
				LOGGER.warn("Support for Spring UI Plugins not yet implemented");
			} else {
				LOGGER.error("Plugin {} does not implement a supported UI plugin interface!", plugin);
				throw new InsufficientConfigurationException("Plugin " + plugin + " does not implement a supported UI plugin interface!");
			}
		}
		
		// Each network plugin's file context is added to handlers here, ahead of the rewrite
		// handler and the root context, so a matching files path is served before any servlet is
		// considered.
		for(ServletPlugin plugin : networkServlets) {
			configureNetworkServletPlugin(plugin, handlers, servletContext);
		}

		if(restfulPlugins.isEmpty()) {
			LOGGER.info("No restful plugins configured");

		} else {
			// Joins the class names with commas and then drops the last comma. For example,
			// plugins a.A and b.B give "a.A,b.B," and then "a.A,b.B". The list is non-empty here,
			// so the substring always has at least one character to trim.
			StringBuilder classNames = new StringBuilder();
			restfulPlugins.stream().forEach(p -> classNames.append(p.getClass().getCanonicalName() + ","));
			String classNameList = classNames.substring(0, classNames.length() - 1);
			ServletHolder jerseyServlet = servletContext.addServlet(ServletContainer.class, "/*");
			// An init order of zero loads the Jersey servlet when the context starts instead of on
			// the first request.
			jerseyServlet.setInitOrder(0);
			jerseyServlet.setInitParameter("jersey.config.server.provider.classnames", classNameList + ",org.glassfish.jersey.media.multipart.MultiPartFeature");
			jerseyServlet.setInitParameter("jersey.config.server.provider.packages", "com.fasterxml.jackson.jaxrs");

			LOGGER.info("Using restful plugins: " + classNameList);
		}

		// setupSecurity must run before the context is added to the handler list and the server
		// starts, since it registers the filter that guards the whole context.
		if(useAuth) {
			setupSecurity(servletContext);
			LOGGER.info("Authentication/authorization setup complete");
		}

		// Handler order matters because HandlerList tries its handlers in sequence until one
		// handles the request. Redirects come after network file contexts and before the servlet
		// context, and DefaultHandler answers whatever is left.
		handleRewrites(redirectsList, handlers);

		handlers.addHandler(servletContext);
		handlers.addHandler(new DefaultHandler());

		server.setHandler(handlers);
		
	}

	private void handleRewrites(List<String> redirectsList, HandlerList handlers) throws InsufficientConfigurationException {
		RewriteHandler rewriteHandler = new RewriteHandler();
		for(String redirectPattern : redirectsList) {
			String[] redirPatternAndTarget = redirectPattern.split("::");
			if(redirPatternAndTarget == null || redirPatternAndTarget.length != 2) {
				throw new InsufficientConfigurationException("Invalid argument for HTTP redirect. Should be of the form PATTERN::TARGET", HTTP_REDIRECTS_KEY);
			} else {
				RedirectPatternRule redirect = new RedirectPatternRule();
				redirect.setPattern(redirPatternAndTarget[0]);
				redirect.setLocation(redirPatternAndTarget[1]);
				rewriteHandler.addRule(redirect);
			}
		}
		handlers.addHandler(rewriteHandler);
	}

	// Runs Shiro's EnvironmentLoaderListener directly on this context, which stores the Shiro web
	// environment in the servlet context. ShiroFilter looks that environment up when it
	// initializes.
	private void setupSecurity(ServletContextHandler context) {

		context.setLogger(Log.getLogger(ContextHandler.class.getName() + ".log"));
		EnvironmentLoaderListener listener = new EnvironmentLoaderListener();

		// Without a configured path, no init parameter is set and Shiro's EnvironmentLoader falls
		// back to its default configuration locations.
		if(shiroConfigPath != null && (!shiroConfigPath.isEmpty())) {
			context.setInitParameter("shiroConfigLocations", shiroConfigPath);
		}

		context.callContextInitialized(listener, new ServletContextEvent(context.getServletContext()));

		ShiroFilter shiroFilter = new ShiroFilter();
		FilterHolder filterHolder = new FilterHolder();
		filterHolder.setFilter(shiroFilter);

		// Covering every dispatcher type applies the filter to forwards, includes, errors and
		// async dispatches as well as direct requests.
		EnumSet<DispatcherType> types = EnumSet.allOf(DispatcherType.class);
		context.addFilter(filterHolder, "/*", types);

	}

	@Override
	public void initialize() throws RogerInstantiationException {

	}

	// The server starts first, then each startable plugin in list order. An exception anywhere is
	// logged, skips the remaining plugins and leaves started false.
	@Override
	public void start() {
		try {
			server.start();
			for(ServletPlugin servletPlugin : networkServlets) {
				if(StartablePlugin.class.isAssignableFrom(servletPlugin.getClass())) {
					StartablePlugin sp = (StartablePlugin)servletPlugin;
					sp.start();
				}
			}

			for(UIPlugin uiPlugin : uiServlets) {
				if(StartablePlugin.class.isAssignableFrom(uiPlugin.getClass())) {
					StartablePlugin sp = (StartablePlugin)uiPlugin;
					sp.start();
				}
			}
			for(RestfulPlugin restfulPlugin : restfulPlugins) {
				if(StartablePlugin.class.isAssignableFrom(restfulPlugin.getClass())) {
					StartablePlugin sp = (StartablePlugin)restfulPlugin;
					sp.start();
				}
			}

			started = true;

		} catch(Exception e) {

			LOGGER.error("Unable to start Jetty server.", e);

		}
	}

	// Mirrors start: the server stops before the plugins, and an exception leaves started
	// unchanged and skips the plugins still to be stopped.
	@Override
	public void stop() {

		try {

			server.stop();
			for(ServletPlugin servletPlugin : networkServlets) {
				if(StartablePlugin.class.isAssignableFrom(servletPlugin.getClass())) {
					StartablePlugin sp = (StartablePlugin)servletPlugin;
					sp.stop();
				}
			}

			for(UIPlugin uiPlugin : uiServlets) {
				if(StartablePlugin.class.isAssignableFrom(uiPlugin.getClass())) {
					StartablePlugin sp = (StartablePlugin)uiPlugin;
					sp.stop();
				}
			}
			for(RestfulPlugin restfulPlugin : restfulPlugins) {
				if(StartablePlugin.class.isAssignableFrom(restfulPlugin.getClass())) {
					StartablePlugin sp = (StartablePlugin)restfulPlugin;
					sp.stop();
				}
			}
			started = false;

		} catch(Exception e) {

			LOGGER.error("Unable to stop Jetty server.", e);

		}
		
	}

	// Only shuts down the managed startable plugins and leaves the Jetty server alone. Each
	// plugin's InterruptedException is caught on its own, so one failure does not skip the rest.
	@Override
	public void shutdown() {

		for(ServletPlugin servletPlugin : networkServlets) {
			if(StartablePlugin.class.isAssignableFrom(servletPlugin.getClass())) {
				try {
					StartablePlugin sp = (StartablePlugin)servletPlugin;
					sp.shutdown();
				} catch(InterruptedException e) {
					LOGGER.error("Error shutting down plugin: {}: ", servletPlugin, e);
				}
			}
		}

		for(UIPlugin uiPlugin : uiServlets) {
			if(StartablePlugin.class.isAssignableFrom(uiPlugin.getClass())) {
				try {
					StartablePlugin sp = (StartablePlugin)uiPlugin;
					sp.shutdown();
				} catch(InterruptedException e) {
					LOGGER.error("Error shutting down plugin: {}", uiPlugin);
				}
			}
		}

		for(RestfulPlugin restfulPlugin : restfulPlugins) {
			if(StartablePlugin.class.isAssignableFrom(restfulPlugin.getClass())) {
				try {
					StartablePlugin sp = (StartablePlugin)restfulPlugin;
					sp.shutdown();
				} catch(InterruptedException e) {
					LOGGER.error("Error shutting down plugin: {}: ", restfulPlugin, e);
				}
			}
		}
		
	}

	// Only the first plugin to claim an entity wins. Later claims on the same entity return false
	// without touching the registry. setRegistry must have been called before this.
	@Override
	public boolean register(ServletPlugin servletPlugin, AddressableEntity addressableEntity) {

		ServletPlugin plugin = servletMap.putIfAbsent(addressableEntity, servletPlugin);

		if(plugin == null) {
			
			registry.register(this, addressableEntity.getEntity());
			return true;
			
		} else {
			
			LOGGER.warn("Did not register for endpoint {}, because there is an active connection to it.", addressableEntity);
			return false;
			
		}
		
	}

	// The entry is removed whichever plugin passes the call, and the result comes from the
	// registry alone.
	@Override
	public boolean unregister(ServletPlugin servletPlugin, AddressableEntity addressableEntity) {
		servletMap.remove(addressableEntity);
		return registry.unregister(this, addressableEntity.getEntity());
	}

	// Each destination is looked up separately, and a destination with no registered plugin is
	// skipped without error. If two destinations map to the same plugin, it receives the message
	// twice. A SendFailedException from one plugin stops the remaining destinations.
	@Override
	public void send(Message message) throws SendFailedException {
		for(AddressableEntity<?> destination : message.getDestinations()) {
			ServletPlugin plugin = servletMap.get(destination);
			if(plugin != null) {
				plugin.send(message);
			}
		}
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public PluginType getType() {
		return PluginType.Server;
	}

	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		return CONFIG_ATTRS;
	}

	// Returns a new empty set on every call, so callers cannot alter state shared between calls.
	@Override
	public Set<AttributeDescription> getRequiredMessageAttributes() {
		return new HashSet<>();
	}

	@Override
	public Set<AttributeDescription> getGeneratedMessageAttributes() {
		return new HashSet<>();
	}

	// Reports the registry type as the name of java.net.URI.
	@Override
	public String getRegistryType() {
		return URI.class.getName();
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setRegistry(NetworkPluginRegistry networkPluginRegistry) {
		registry = networkPluginRegistry;
	}

	@Override
	public void setMessageStatusMonitor(MessageStatusMonitor messageStatusMonitor) {
		
	}

	/* Private Methods */
	private void configureTLS(Map<String, Object> attributes) throws InsufficientConfigurationException {

		// Requires a keystore path and password in all cases, and also a truststore path and
		// password when client certificates are required. The truststore is set on the factory
		// only in that mutual-auth case.
		if(attributes.containsKey(KEYSTORE_PATH) && attributes.containsKey(KEYSTORE_PASS)) {

			if(requireClientCert && !(attributes.containsKey(TRUSTSTORE_PATH) && attributes.containsKey(TRUSTSTORE_PASS))) {
				throw new InsufficientConfigurationException(
						"Cannot configure mutual auth SSL without trust store. Have store location: "
								+ attributes.containsKey(TRUSTSTORE_PATH) + ", have store password: " + attributes.containsKey(TRUSTSTORE_PASS));
			} else {
				String keystorePath = (String) attributes.get(KEYSTORE_PATH);
				String keystorePassword = (String) attributes.get(KEYSTORE_PASS);
				String truststorePath = (String) attributes.get(TRUSTSTORE_PATH);
				String truststorePassword = (String) attributes.get(TRUSTSTORE_PASS);

				SslContextFactory.Server contextFactory = new SslContextFactory.Server();
				contextFactory.setKeyStorePath(keystorePath);
				contextFactory.setKeyStorePassword(keystorePassword);
				contextFactory.setNeedClientAuth(requireClientCert);
				if(requireClientCert) {
					contextFactory.setTrustStorePath(truststorePath);
					contextFactory.setTrustStorePassword(truststorePassword);

				}

				// The TLS factory decrypts the traffic and then hands it to the connection factory
				// named by the HTTP/1.1 protocol string, which is the HTTP factory built below.
				SslConnectionFactory sslConnectionFactory =
						new SslConnectionFactory(contextFactory, HttpVersion.HTTP_1_1.toString());

				HttpConfiguration config = new HttpConfiguration();
				config.setSecureScheme("https");
				config.setSecurePort(port);

				// Copies the base configuration and adds SecureRequestCustomizer, so requests
				// arriving through the TLS connector report the secure scheme and carry TLS
				// session details.
				HttpConfiguration sslConfiguration = new HttpConfiguration(config);
				sslConfiguration.addCustomizer(new SecureRequestCustomizer());
				HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(sslConfiguration);

				// Replaces any existing server with one that has only this connector, listening on
				// the configured host and port.
				this.server = new Server();
				ServerConnector connector = new ServerConnector(this.server, sslConnectionFactory, httpConnectionFactory);
				connector.setHost(localAddress);
				connector.setPort(port);
				this.server.addConnector(connector);
			}

		} else {

			throw new InsufficientConfigurationException("Cannot configure SSL without keystore");

		}

		
	}

	// The plugin itself is registered as a servlet at its own path. Its static files, if any, are
	// served by a separate DefaultServlet in the same context.
	private void configureServletUIPlugin(ServletUIPlugin servletUIPlugin, ServletContextHandler servletContext) {

		// Servlet URL/endpoint pairs
		if(servletUIPlugin.getServletURLPath() != null) {
			LOGGER.info("Adding servlet for UI plug-in " + servletUIPlugin.getClass().getName() + " at " + servletUIPlugin.getServletURLPath());
			servletContext.addServlet(new ServletHolder(servletUIPlugin), servletUIPlugin.getServletURLPath());
		}

		// Plugin can optionally specify a path on the file system to serve content from
		String filesBaseDir = servletUIPlugin.getFilesBaseDirectory();
		String filesURLPath = servletUIPlugin.getFilesURLPath();
		if(filesBaseDir != null && filesURLPath != null) {
			// Static content is served through a separately named DefaultServlet per plugin
			ServletHolder staticContentServlet = new ServletHolder("static-content-" + STATIC_CONTENT_COUNTER.getAndIncrement(), DefaultServlet.class);
			staticContentServlet.setInitParameter("resourceBase",filesBaseDir);
			staticContentServlet.setInitParameter("dirAllowed","true");
			staticContentServlet.setInitParameter("pathInfoOnly","true");
			servletContext.addServlet(staticContentServlet, filesURLPath);
			LOGGER.info("Will serve file system resources from " + filesBaseDir + " at " + filesURLPath);
		} else {
			LOGGER.warn("Not serving file system resources for plugin {}. Either filesBaseDirectory ({}) or filesURLPath ({}) is null.", servletUIPlugin, filesBaseDir, filesURLPath);
		}
		
	}

	// Gives the plugin this object as its container, so it can call register, unregister and
	// indirectly send. Its files are served through a separate context in the top-level handler
	// list rather than in the root servlet context.
	private void configureNetworkServletPlugin(ServletPlugin servletPlugin, HandlerList handlers, ServletContextHandler servletContext) {
		servletPlugin.setContainer(this);
		// Servlet URL/endpoint pairs
		if(servletPlugin.getServletURLPath() != null) {
			LOGGER.info("Adding servlet for UI plug-in " + servletPlugin.getClass().getName() + " at " + servletPlugin.getServletURLPath());
			servletContext.addServlet(new ServletHolder(servletPlugin), servletPlugin.getServletURLPath());
		}

		// Plugin can optionally specify a path on the file system to serve content from
		String filesBaseDir = servletPlugin.getFilesBaseDirectory();
		String filesURLPath = servletPlugin.getFilesURLPath();
		if(filesBaseDir != null && filesURLPath != null) {
			// Lists directories and serves index.html as the welcome file when a directory is
			// requested.
			ResourceHandler resourceHandler = new ResourceHandler();
			resourceHandler.setDirectoriesListed(true);
			resourceHandler.setWelcomeFiles(new String[] {"index.html"});

			resourceHandler.setResourceBase(filesBaseDir);
			ContextHandler ctx = new ContextHandler(filesURLPath);
			ctx.setHandler(resourceHandler);
			handlers.addHandler(ctx);
			LOGGER.info("Will serve file system resources from " + filesBaseDir + " at " + filesURLPath);
		} else {
			LOGGER.info("Not serving file system resources for plugin {}. Either filesBaseDirectory ({}) or filesURLPath ({}) is null.", servletPlugin, filesBaseDir, filesURLPath);
		}


	}
}
