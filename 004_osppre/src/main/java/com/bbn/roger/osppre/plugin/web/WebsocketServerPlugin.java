/*
 * A Jetty WebSocketServlet packaged as a plugin that relays messages between WebSocket clients and
 * the orchestrator. configure captures the orchestrator and reads the optional id and URL paths.
 * initialize stores this instance in SimpleWebSocket's static parent field, which each socket then
 * uses to put its session into endpoints, register with the container and forward incoming frames
 * to the orchestrator. send looks up each destination in endpoints and writes the payload
 * asynchronously, as text or binary. start and stop toggle a started flag, and stop also closes
 * every open session.
 */
package com.bbn.roger.osppre.plugin.web;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.StartablePlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.plugin.io.ServletContainerPlugin;
import com.bbn.roger.plugin.io.ServletPlugin;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author = "Lee Sample",
        description = "web server implementing external search API integration",
        dependencies = {"websocket-servlet-9.4.20.v20190813.jar",
                "websocket-api-9.4.20.v20190813.jar"})
public class WebsocketServerPlugin extends WebSocketServlet implements ServletPlugin, StartablePlugin {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(WebsocketServerPlugin.class);

    private static final Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();

    private static final String BASE_URL = "base_url";
    private static final String SERVLET_URL = "servlet_url";

    static {
        CONFIG_ATTRS.add(new AttributeDescription(BASE_URL, "The base url path for this servlet",
                false, String.class, false));
        CONFIG_ATTRS.add(new AttributeDescription(SERVLET_URL, "The servlet's url", false,
                String.class, false));
    }


    // the parent orchestrator
    Orchestrator orchestrator;

    // the parent ServletContainerPlugin which holds this servlet
    ServletContainerPlugin container;

    // associate AddressableEntities with their associated Sessions
    final Map<AddressableEntity<?>, Session> endpoints =
            new ConcurrentHashMap<AddressableEntity<?>, Session>();

    // the base url part of the url path
    private String baseUrl = "/externalSearchAPI/";

    // the servlet part of the url path, any subpaths are interpreted by
    // individual callbacks
    private String servletUrl = baseUrl + '*';

    // optional id to uniquely identify this servlet
    private Integer id = null;

    // Only changed by start and stop and reported by isStarted; neither send nor the sockets check
    // it.
    private boolean started = false;

    @Override
    public void send(Message message) throws SendFailedException {
        boolean sendString = false;
        // isAssignableFrom also matches subclasses of StringPayload; every other payload type,
        // such as ByteArrayPayload, goes out as binary frames.
        if (StringPayload.class.isAssignableFrom(message.getPayload().getClass())) {
            sendString = true;
        }

        // Destinations absent from endpoints are skipped, so a message addressed to an unknown
        // client is dropped without a SendFailedException.
        for (AddressableEntity<?> destination : message.getDestinations()) {
            if (endpoints.containsKey(destination)) {
                Session session = endpoints.get(destination);

                // Both writes are asynchronous: send returns before they finish, and a failed
                // write is only logged by its callback, never reported to the caller.
                if (sendString) {
                    // The cast relies on a StringPayload's content being a String.
                    String payload = (String) message.getPayload().getContent();

                    // write payload
                    session.getRemote().sendString(payload, new WriteCallback() {
                        @Override
                        public void writeFailed(Throwable throwable) {
                            LOGGER.error("Unable to write string message", throwable);
                        }

                        @Override
                        public void writeSuccess() {
                            LOGGER.debug("Successfully wrote string message to channel");
                        }
                    });
                } else {

                    // ByteBuffer.wrap shares the array rather than copying it, so the payload
                    // bytes must stay unchanged until the write completes.
                    byte[] payloadBytes = message.getPayload().getBytes();

                    // write payload
                    session.getRemote().sendBytes(ByteBuffer.wrap(payloadBytes), new WriteCallback() {
                        @Override
                        public void writeFailed(Throwable throwable) {
                            LOGGER.error("Unable to write binary message", throwable);
                        }

                        @Override
                        public void writeSuccess() {
                            LOGGER.debug("Successfully wrote binary message to channel");
                        }
                    });
                }
            }
        }
    }

    @Override
    public void setContainer(ServletContainerPlugin container) {
        this.container = container;
    }

    @Override
    public void configure(Map<String, Object> map, PluginContext pluginContext)
            throws InsufficientConfigurationException {
        this.orchestrator = pluginContext.getOrchestrator();

        // get the ID to use unless one was not given
        if (map.containsKey("id")) {
            id = (Integer) map.get("id");

        }

        // both should be not null if used
        if (map.containsKey(BASE_URL)) {
            baseUrl = (String) map.get(BASE_URL);

            // then use the default for the servlet url
            if (!map.containsKey(SERVLET_URL)) {
                servletUrl = baseUrl + "*";
            }
        }

        if (map.containsKey(SERVLET_URL)) {
            servletUrl = (String) map.get(SERVLET_URL);
        }
    }

    // SimpleWebSocket's parent is static, so every socket shares it and the last plugin instance
    // to initialize receives all SimpleWebSocket traffic. This must run before the first
    // connection, because onWebSocketConnect uses parent at once.
    @Override
    public void initialize() throws RogerInstantiationException {
        // give the sockets a reference to this plugin
        SimpleWebSocket.initialize(this);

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
        return "WebSockets Servlet";
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        // The factory creates a SimpleWebSocket for each connection, and all of them share the
        // static parent set in initialize.
        factory.register(SimpleWebSocket.class);
    }

    public String getName() {
        // getClass returns the runtime class, so a subclass gets its own name; for example, id 7
        // here gives "WebsocketServerPlugin-7".
        if (id != null) {
            return this.getClass().getSimpleName() + "-" + id.toString();
        } else {
            return this.getClass().getSimpleName();
        }
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        // Only open sessions are closed, with status 1001, which RFC 6455 defines as "going away";
        // the entries remain in endpoints afterwards.
        for (Session session : endpoints.values()) {
            if (session.isOpen()) {
                session.close(1001, "Server stopping");
            }
        }

        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
