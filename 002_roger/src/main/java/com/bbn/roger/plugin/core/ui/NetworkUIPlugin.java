/*
 * Tracks the live connections of the framework from connectivity events and serves them as JSON
 * for a browser page. configure stores the default event manager and the three URL settings, and
 * initialize must run after it, because it registers the listeners on that manager. The listeners
 * add, update or remove entries in a shared concurrent map keyed by endpoint. Each GET request
 * walks that map and writes one JSON object per entry. Static page files come from a classpath
 * directory.
 */
package com.bbn.roger.plugin.core.ui;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.ConnectivityEvent;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.ui.HttpUIPlugin;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A UI plugin that can be used to report details of connections that ROGER is
 * managing in a user-friendly way
 *
 */
@Plugin(author = "Pat Example", description = "Reports information about the connections ROGER is managing in a user-friendly format")
public class NetworkUIPlugin extends HttpUIPlugin {

    /**
     * possible states of a connection
     */
    private enum ConnectionState {
        /**
         * The shown listeners only ever store CONNECTED and BROKEN_DT; the enum name itself is
         * what the client receives as the state string.
         */
        CONNECTED,
        CLOSED_GRACEFULLY,
        BROKEN_DT,
        BROKEN_NO_DT,
        GIVEN_UP
    }

    /**
     * utility class to manipulate connection data that will conform to the
     * javascript framework that is displaying this data
     */
    private static class ConnectionData {

        /**
         * Fixed for the life of the entry and sent as the suffix of htmlId, so the page can find
         * the same row again between polls as long as the entry is not replaced.
         */
        private final Long domID;
        /**
         * Not final, because the connectivity-lost listener changes the state of the stored object
         * in place instead of building a new record.
         */
        private ConnectionState connectionState;

        /**
         * Create a new record of Connection State data
         * @param domID the id to use for referencing the connection in the dom
         */
        private ConnectionData(Long domID, ConnectionState connectionState) {
            this.domID = domID;
            this.connectionState = connectionState;
        }

        /**
         * Set the connection state
         * @param connectionState the state to set
         */
        void setConnectionState(ConnectionState connectionState) {
            this.connectionState = connectionState;
        }

        /**
         * Get the connection state
         * @return the connection's state
         */
        ConnectionState getConnectionState() {
            return connectionState;
        }
    }

    /**
     * Attributes of the plugin that have a name to be resolved in
     * configuration files
     */
    public enum Attributes {

        /**
         * The key for the base url to serve
         */
        BASE_URL_ATTR("base_url"),

        /**
         * The key for the servlet url to serve
         */
        SERVLET_URL_ATTR("servlet_url"),

        /**
         * The key for the files url to serve
         */
        FILES_URL_ATTR("files_url");

        /**
         * The configuration key that toString returns, so the constants can be used directly as
         * lookup keys in the configuration map.
         */
        private String name;

        Attributes(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * all attributes in this plugin
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    static {
        // The same three keys that configure reads: base_url, servlet_url and files_url.
        CONFIGURATION_ATTRIBUTES
            .add(new AttributeDescription(Attributes.BASE_URL_ATTR.toString(),
                                          "The url from which servlet and file references will be relative",
                                          true, String.class, false));
        CONFIGURATION_ATTRIBUTES
            .add(new AttributeDescription(Attributes.SERVLET_URL_ATTR.toString(),
                                          "The url at which the servlet should register",
                                          true, String.class, false));
        CONFIGURATION_ATTRIBUTES
            .add(new AttributeDescription(Attributes.FILES_URL_ATTR.toString(),
                                          "The url at which files are served",
                                          true, String.class, false));
    }

    /**
     * A logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkUIPlugin.class);

    /**
     * Only used to build the text returned by getServletInfo.
     */
    private static final String VERSION = "0.0.1";
    private static final String AUTHOR = "ROGER-dev";

    // configuration
    private String baseUrl;
    private String servletUrl;
    private String filesUrl;

    /**
     * Resolved once when the class is loaded. If the www directory is not on the classpath,
     * getResource returns null and class initialization fails with a NullPointerException.
     */
    private static final String FILES_URL = NetworkUIPlugin.class
        .getClassLoader().getResource("ui-plugins/NetworkUIPlugin/www").toExternalForm();

    /**
     * Set by configure and used by initialize to register listeners, so initialize before
     * configure fails on a null reference.
     */
    private EventManager eventManager;

    /**
     * Static, so ids are unique across all instances of this plugin. incrementAndGet starting from
     * 0 makes the first connection get 1, which becomes the html id "connectionId1".
     */
    private static final AtomicLong CONNECTION_ID_GENERATOR = new AtomicLong(0);
    /**
     * Event listeners write to this map while doGet may be iterating it. A ConcurrentHashMap lets
     * both happen without a ConcurrentModificationException; the iteration may or may not show
     * changes made during it.
     */
    private Map<AddressableEntity, ConnectionData> connections = new ConcurrentHashMap<>();

    @Override
    public String getServletURLPath() {
        return this.servletUrl;
    }

    @Override
    public String getBaseURLPath() {
        return this.baseUrl;
    }

    @Override
    public String getFilesURLPath() {
        return this.filesUrl;
    }

    @Override
    public String getFilesBaseDirectory() {
        return FILES_URL;
    }

    @Override
    public void configure(final Map<String, Object> map, final PluginContext pluginContext)
        throws InsufficientConfigurationException {
        // The context is checked before anything is read from it, so a failed configure leaves
        // every field unset.
        if (pluginContext == null) {
            throw new InsufficientConfigurationException("Plugin context cannot be null");
        }

        if (pluginContext.getDefaultEventManager() == null) {
            throw new InsufficientConfigurationException("Event manager cannot be null");
        }

        this.eventManager = pluginContext.getDefaultEventManager();

        // Missing keys leave the field null, and a value that is not a String makes the cast throw
        // ClassCastException.
        this.baseUrl = (String) map.get(Attributes.BASE_URL_ATTR.toString());

        this.filesUrl = (String) map.get(Attributes.FILES_URL_ATTR.toString());

        this.servletUrl = (String) map.get(Attributes.SERVLET_URL_ATTR.toString());
    }

    @Override
    public void initialize() throws RogerInstantiationException {

        // set up the event handlers
        EventListener connEstablishedListener = (topic, event) -> {
            // A repeated confirmation for an endpoint that is already present replaces its entry
            // with a fresh id. For example, id 3 becomes id 7, so the row's html id changes.
            LOGGER.debug("Reporting a connection established event {}", event);
            // The event payload for this topic is assumed to be the endpoint itself; any other
            // type fails the cast inside the listener.
            AddressableEntity addressableEntity = (AddressableEntity) event;
            ConnectionData connectionData = new ConnectionData(CONNECTION_ID_GENERATOR.incrementAndGet(),
                                                               ConnectionState.CONNECTED);
            connections.put(addressableEntity, connectionData);
        };

        EventListener connBrokenListener = (topic, event) -> {
            LOGGER.debug("Reporting a connection broken event {}", event);
            // The lost-connectivity payload is the endpoint or a ConnectivityEvent naming it.
            final AddressableEntity addressableEntity = event instanceof ConnectivityEvent
                ? ((ConnectivityEvent) event).getDisconnectedEndpoint() : (AddressableEntity) event;
            ConnectionData connectionData = connections.get(addressableEntity);
            // Loss reported for an endpoint never confirmed, or one already removed, is logged and
            // ignored rather than creating a new entry.
            if (connectionData == null) {
                LOGGER.warn("no connection information stored for entity {}", addressableEntity);
                return;
            }

            connectionData.setConnectionState(ConnectionState.BROKEN_DT);
            // The record was already changed in place, so this put stores the same object again
            // under the same key.
            connections.put(addressableEntity, connectionData);
        };

        // Closed connections are dropped from the map, not marked CLOSED_GRACEFULLY, so they
        // disappear from the next table the page receives.
        EventListener connClosedListener = (topic, event) -> {
            LOGGER.debug("Reporting a connection closed event {}", event);
            final AddressableEntity addressableEntity = (AddressableEntity) event;
            connections.remove(addressableEntity);
        };

        // Permanent loss is handled the same way as a graceful close: the entry is removed.
        EventListener connClosedPermListener = (topic, event) -> {
            LOGGER.debug("Reporting a connection closed permanently event {}", event);
            final AddressableEntity addressableEntity = (AddressableEntity) event;
            connections.remove(addressableEntity);
        };

        // Each listener is bound to exactly one event key; the map is only updated for these four
        // topics.
        eventManager.registerListener(connEstablishedListener, EventName.CONNECTIVITY_CONFIRMED.getEventKey());
        eventManager.registerListener(connBrokenListener, EventName.CONNECTIVITY_LOST.getEventKey());
        eventManager.registerListener(connClosedListener, EventName.CONNECTION_CLOSED_GRACEFULLY.getEventKey());
        eventManager.registerListener(connClosedPermListener, EventName.CONNECTIVITY_LOST_PERMANENTLY.getEventKey());
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // nothing to do
    }

    @Override
    public ServletConfig getServletConfig() {
        // No ServletConfig is kept, because init(ServletConfig) above discards the one it is
        // given.
        return null;
    }

    @Override
    public void service(ServletRequest req, ServletResponse res)
        throws ServletException, IOException {
        LOGGER.debug("Request sent to servlet url");

        HttpServletRequest request = (HttpServletRequest) req;
        // Only GET is served; POST, PUT and every other method end in a ServletException instead
        // of a response.
        if (request.getMethod().equals("GET")) {
            doGet(request, (HttpServletResponse) res);
        } else {
            throw new ServletException("Method '" + request.getMethod() + "' is not supported");
        }
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
        throws ServletException, IOException {
        // The path and the query string are only logged. Every GET returns the whole table,
        // whatever resource was asked for.
        LOGGER.debug("Handling GET request for resource");
        LOGGER.debug("Query: {}", req.getQueryString());
        JsonFactory factory = new JsonFactory();
        // The generator writes UTF-8 straight into the response stream, so the output is built
        // while the map is iterated, not buffered first.
        JsonGenerator generator = factory.createGenerator(resp.getOutputStream(), JsonEncoding.UTF8);
        generator.writeStartObject();

        // The output has the form {"connectionTable":[...]}, with one object per map entry, and an
        // empty map gives an empty array.
        generator.writeArrayFieldStart("connectionTable");
        for (Map.Entry<AddressableEntity, ConnectionData> entry : connections.entrySet()) {
            AddressableEntity endpoint = entry.getKey();
            ConnectionData connectionData = entry.getValue();
            writeConnectionData(endpoint, connectionData, generator);
        }
        generator.writeEndArray();

        generator.writeEndObject();
        // The generator is flushed so all JSON reaches the response, but neither it nor the stream
        // is closed here.
        generator.flush();
    }

    /**
     * Write data to <code>generator</code> for the specified connection
     *
     * @param endpoint the connection to write data for
     * @param connectionData the data stored for the connection
     * @param generator the generator to use to write the data
     * @throws IOException if an error occurs
     */
    private void writeConnectionData(final AddressableEntity endpoint,
                                     final ConnectionData connectionData,
                                     final JsonGenerator generator) throws IOException {
        // Each entry becomes, for example, {"htmlId":"connectionId1","endpoint":"<entity
        // text>","endpointType":"<type>","state":"BROKEN_DT"}.
        LOGGER.debug("Writing: {}", connectionData);
        generator.writeStartObject();
        generator.writeFieldName("htmlId");
        generator.writeString("connectionId" + connectionData.domID);

        generator.writeFieldName("endpoint");
        // The endpoint text comes from the entity's toString, so its format depends on the entity
        // class.
        generator.writeString(endpoint.getEntity().toString());

        generator.writeFieldName("endpointType");
        generator.writeString(endpoint.getType());

        generator.writeFieldName("state");
        // name() is used rather than toString, so the client always receives the exact constant
        // name, such as CONNECTED.
        generator.writeString(connectionData.getConnectionState().name());

        generator.writeEndObject();
    }

    @Override
    public String getServletInfo() {
        // Gives, for example, "name: com.bbn.roger.plugin.core.ui.NetworkUIPlugin, version: 0.0.1,
        // author: ROGER-dev".
        return "name: " + NetworkUIPlugin.class.getName() + ", version: " +
            VERSION + ", author: " + AUTHOR;
    }

    @Override
    public void destroy() {
        // nothing to do
    }
}
