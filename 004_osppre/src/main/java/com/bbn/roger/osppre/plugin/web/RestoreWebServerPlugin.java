/*
 * Serves the RESTORE web UI's WebSocket endpoints by reusing the parent WebsocketServerPlugin's
 * session map, orchestrator and container, while registering RestoreSocket as the socket class
 * instead of SimpleWebSocket. configure reads the id, URL paths, request-logging options and the
 * storage plugin, then hands this instance to RestoreSocket. initialize builds the JSON mapper and
 * prepares the request log directory. send writes each outgoing payload as text to every
 * destination that has a session in endpoints, and closes that session once a status message
 * reporting done or error has been written. Because send parses payloads with the mapper,
 * initialize must run before the first send.
 */
package com.bbn.roger.osppre.plugin.web;

import com.bbn.landsar.utils.StatusUpdateMessage;
import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.osppre.core_interface.OsppreConfiguration;
import com.bbn.roger.osppre.plugin.StoreScenariosAndSearchesPlugin;
import com.bbn.roger.osppre.plugin.motion_model_arch.LandSARMotionModelManagerPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.plugin.io.ServletContainerPlugin;
import com.bbn.roger.plugin.io.ServletPlugin;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.metsci.osppre.api.OsppreApiUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//@formatter:off
/**
 * A ServletPlugin that provides the WebSocket endpoints
 * for use by the RESTORE web UI.
 */
@Plugin(
        author = "Pat Example",
        description = "RESTORE web server",
        dependencies = {
                "websocket-servlet-9.4.20.v20190813.jar",
                "websocket-api-9.4.20.v20190813.jar",
                "osppre-core-2.0.3.jar",
                "glimpse-util-3.1.0.jar",
                "derbyclient-10.14.2.0.jar"
        })
//@formatter:on             
public class RestoreWebServerPlugin extends WebsocketServerPlugin implements ServletPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreWebServerPlugin.class);
    private static final Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();
    private static final String BASE_URL = "base_url";
    private static final String SERVLET_URL = "servlet_url";
    private static final String LOG_REQUESTS = "log_requests";
    private static final String REQUEST_LOG_LOCATION = "request_log_location";

    static {
        CONFIG_ATTRS.add(new AttributeDescription(BASE_URL, "The base url path for this servlet", false, String.class,
                false));
        CONFIG_ATTRS.add(new AttributeDescription(SERVLET_URL, "The servlet's url", false, String.class, false));
        CONFIG_ATTRS.add(new AttributeDescription(LOG_REQUESTS,
                "Set to true if you want to log lost person instance and " + "search requests. (Default: true)", false,
                Boolean.class, false));
        CONFIG_ATTRS.add(new AttributeDescription(REQUEST_LOG_LOCATION,
                "Relative path to where requests should be logged. " + "(Default: requests)", false, String.class,
                false));
        // The value of this attribute is the plugin name that configure looks up in the utility
        // plugin manager to fill storagePlugin.
        CONFIG_ATTRS.add(new AttributeDescription("search storage plugin name",
                "name of a plugin to store SearchScenarios and Searches", true, String.class, false));
    }

    public String missionPackageDir = "missionPackages";

    // the base url part of the url path (ex: PROTECTOR)
    private String baseUrl = "/FINDER/";

    // the servlet part of the url path, any subpaths are interpreted by
    // individual RestoreSocket objects (ex: */v2/indications)
    private String servletUrl = baseUrl + '*';

    // optional id to uniquely identify this servlet
    private Integer id = null;

    /**
     * Used to serialize/deserialize objects.
     */
    private ObjectMapper mapper;

    // whether requests are written to disk, and the directory they are
    // written to
    boolean logRequests = true;
    String requestLogLocation = "requests";

    // Resolved in configure by looking up the configured plugin name in the utility plugin manager
    // and casting the result to this type.
    protected StoreScenariosAndSearchesPlugin storagePlugin;

    protected LandSARMotionModelManagerPlugin motionModelCoordinatorPlugin = null;

    /**
     * Cache the {@link PluginContext} for use elsewhere.
     */
    private PluginContext pluginContext = null;

    @Override
    public void send(Message message) throws SendFailedException {
        // The payload is always decoded to text here and sent with sendString below, whatever its
        // payload type, unlike the parent's send, which sends non-string payloads as binary
        // frames.
        byte[] payloadBytes = message.getPayload().getBytes();
        String payload = new String(payloadBytes);

        // Parsed once before the loop, so every destination gets the same decision about closing
        // its connection.
        boolean isDone = isDoneMessage(payload);

        // Destinations with no session in endpoints are skipped without error or exception.
        for (AddressableEntity<?> destination : message.getDestinations()) {
            if (endpoints.containsKey(destination)) {
                final Session session = endpoints.get(destination);

                // write payload
                session.getRemote().sendString(payload, new WriteCallback() {
                    @Override
                    public void writeFailed(Throwable throwable) {
                        LOGGER.error("Unable to write message", throwable);
                    }

                    @Override
                    public void writeSuccess() {
                        LOGGER.debug("Successfully wrote message to channel");

                        // The close happens in the success callback, after the write has
                        // completed, so the final status reaches the client before the connection
                        // goes away; a failed write leaves the session open.
                        if (isDone) {
                            LOGGER.debug("Status='DONE', closing connection");
                            session.close();
                        }

                    }
                });
            }
        }
    }

    // Returns true only when the payload deserializes as a StatusUpdateMessage marked done or
    // error; a payload that fails to parse with an IOException yields false, so the connection
    // stays open.
    private boolean isDoneMessage(String payload) {
        try {
            StatusUpdateMessage statusMessage = mapper.readValue(payload, StatusUpdateMessage.class);
            return statusMessage.isDone() || statusMessage.isError();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void setContainer(ServletContainerPlugin container) {
        this.container = container;
    }

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext pluginContext)
            throws InsufficientConfigurationException {

        // The parent's configure is replaced and not called, so the orchestrator used by the
        // inherited socket plumbing has to be captured here.
        this.orchestrator = pluginContext.getOrchestrator();

        // get the ID to use unless one was not given
        if (configurationOptions.containsKey("id")) {
            id = (Integer) configurationOptions.get("id");

        }

        if (configurationOptions.containsKey(LOG_REQUESTS)) {
            logRequests = (Boolean) configurationOptions.get(LOG_REQUESTS);
        }

        if (configurationOptions.containsKey(REQUEST_LOG_LOCATION)) {
            requestLogLocation = (String) configurationOptions.get(REQUEST_LOG_LOCATION);
        }

        if (configurationOptions.containsKey(BASE_URL)) {
            baseUrl = (String) configurationOptions.get(BASE_URL);
            servletUrl = baseUrl + '*';
        }

        if (configurationOptions.containsKey(SERVLET_URL)) {
            servletUrl = (String) configurationOptions.get(SERVLET_URL);
        }

        // Get required plugins
        String storagePluginName =
                (String) configurationOptions.get("search storage plugin name");

        // Get all required plugin instances or fail.
        if (pluginContext.getUtilityPluginManager() == null) {
            throw new NullPointerException("Utility Plugin Manager is null!");
        }

        // The cast throws ClassCastException if the named plugin is of a different type.
        this.storagePlugin = (StoreScenariosAndSearchesPlugin) pluginContext
                .getUtilityPluginManager().getPluginByName(storagePluginName);

        this.pluginContext = pluginContext;

        // give the sockets a reference to this plugin
        RestoreSocket.initialize(this);
    }

    // Replaces the parent's initialize without calling it, so SimpleWebSocket is not handed a
    // parent here; RestoreSocket already received this instance at the end of configure.
    @Override
    public void initialize() throws RogerInstantiationException {
        // The mapper has to exist before send is called, since isDoneMessage parses every outgoing
        // payload with it.
        this.mapper = OsppreApiUtils.buildObjectMapper();

        // Set up the directory requests are written to.
        File dir = new File(requestLogLocation);
        // The path is relative to the working directory and uses requestLogLocation as configure
        // left it, or the default "requests". If the directory cannot be created, whether mkdirs
        // returns false or throws, logRequests is switched off instead of failing initialization.
        if (!dir.exists()) {
            try {
                if (!dir.mkdirs()) {
                    LOGGER.warn("Unable to make request log directory. Requests will not be saved to disk.");
                    logRequests = false;
                }
            } catch (Exception e) {
                LOGGER.warn(
                        "Unable to make request log directory. Requests will not be saved to disk.",
                        e);
                logRequests = false;
            }
        }
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIG_ATTRS;
    }

    @Override
    public String getServletURLPath() {
        return servletUrl;
    }

    @Override
    public String getFilesBaseDirectory() {
        // no files served by this servlet
        return null;
    }

    @Override
    public String getBaseURLPath() {
        return baseUrl;
    }

    @Override
    public String getFilesURLPath() {
        // no files served by this servlet
        return null;
    }

    @Override
    public String getServletInfo() {
        return "RESTORE WebSockets Servlet";
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        // Registers RestoreSocket in place of the parent's SimpleWebSocket, so connections on this
        // servlet's path are handled by RestoreSocket.
        factory.register(RestoreSocket.class);
    }

    @Override
    public String getName() {
        // For example, id 3 gives "RestoreWebServerPlugin-3"; without an id the bare class name is
        // returned. The id is only set when configure finds an Integer under "id".
        if (id != null) {
            return this.getClass().getSimpleName() + "-" + id.toString();
        } else {
            return this.getClass().getSimpleName();
        }
    }

    /**
     * @return the motionModelCoordinatorPlugin
     */
    public LandSARMotionModelManagerPlugin getMotionModelCoordinatorPlugin() {
        // Reads the plugin from the OsppreConfiguration singleton on every call.
        return OsppreConfiguration.getInstance().getMotionModelCoordinatorPlugin();
    }

}
