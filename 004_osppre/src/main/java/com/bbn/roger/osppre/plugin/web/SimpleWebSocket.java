package com.bbn.roger.osppre.plugin.web;

import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.message.StringPayload;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleWebSocket extends WebSocketAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleWebSocket.class);

    private Session session;
    private AddressableEntity<?> endpoint;

    /**
     * This is shared by every socket instance and must be set before connections arrive. A later
     * initialize call replaces it for all sockets.
     */
    private static WebsocketServerPlugin parent;

    public static void initialize(WebsocketServerPlugin externalSearchServerPlugin) {
        parent = externalSearchServerPlugin;
    }

    @Override
    public void onWebSocketConnect(Session session) {
        super.onWebSocketConnect(session);
        LOGGER.info("Socket connected: {}", session);

        this.session = session;

        // store this session so we can reply later
        URI remoteURI;
        try {
            remoteURI = getRemoteUriFromSession(session);
            endpoint = new AddressableEntity<>(remoteURI);
        } catch (Exception e) {
            LOGGER.error("Could not extract remote endpoint info from session", e);
            // On failure the socket is neither registered nor forwarded, and endpoint stays null
            // for the close and error handlers.
            return;
        }

        // Register ourself as the reply inbox
        parent.endpoints.putIfAbsent(endpoint, session);

        // Register the endpoint with the container
        parent.container.register(parent, endpoint);

        // Log request:
        String requestUri = session.getUpgradeRequest().getRequestURI().getPath();
        // Only the exact path "/FINDER/viewLostPersonInstances" produces a message on connect.
        // That message has no payload; it announces the connection with its path and source.
        LOGGER.info("Received request: {}", requestUri);

        // Only for view requests: pass a message on to the orchestrator
        if (requestUri.equals("/FINDER/viewLostPersonInstances")) {
            // Construct the outgoing message
            Message message = new Message();

            // add metadata
            long startTime = System.currentTimeMillis();
            message.setMetadataValue("create.timestamp", Long.valueOf(startTime));
            try {
                addSource(session, message);
            } catch (Exception e) {
                LOGGER.error("Unable to add source field to message", e);
            }

            message.setMetadataValue(HttpRequestMetadata.HTTP_REQUEST_URI.toString(), requestUri);

            message.recordProvenanceEvent(new PluginExecutionAuditRecord(parent.getName(),
                    startTime, System.currentTimeMillis()));
            // The message is forwarded even when addSource failed, in which case no source is set
            // on it.
            parent.orchestrator.messageReceived(message);
        }
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
        long startTime = System.currentTimeMillis();
        LOGGER.info("Recieved binary input on socket");

        // copy payload to prevent retained references
        byte[] data = Arrays.copyOfRange(payload, offset, offset + len);

        // construct real message
        Message message = new Message();

        // add metadata
        message.setMetadataValue("create.timestamp", Long.valueOf(startTime));
        // data holds only the frame's slice; for example, offset 4 with len 10 copies bytes 4 to
        // 13.
        message.setPayload(new ByteArrayPayload(data));

        try {
            addSource(session, message);
        } catch (URISyntaxException e) {
            LOGGER.warn("Unable to add source field to message", e);
        }

        message.recordProvenanceEvent(new PluginExecutionAuditRecord(parent.getName(), startTime,
                System.currentTimeMillis()));
        parent.orchestrator.messageReceived(message);
    }

    @Override
    public void onWebSocketText(String msg) {
        long startTime = System.currentTimeMillis();
        LOGGER.debug("Socket text: {}", msg);

        // The match is case-insensitive, and keep-alives never reach the orchestrator.
        if (msg.equalsIgnoreCase("keep-alive")) {
            // Ignore keep-alive messages
            LOGGER.debug("Received websocket keep-alive.");
            return;
        }

        // construct real message
        Message message = new Message();

        // add metadata
        message.setMetadataValue("create.timestamp", Long.valueOf(startTime));
        message.setPayload(new StringPayload(msg));
        message.setMetadataValue(HttpRequestMetadata.HTTP_REQUEST_URI.toString(),
                session.getUpgradeRequest().getRequestURI().getPath());
        // Text messages always carry an empty header array here.
        message.setMetadataValue("http_headers", new String[0]);

        try {
            addSource(session, message);
        } catch (URISyntaxException e) {
            LOGGER.warn("Unable to add source field to message", e);
        }

        message.recordProvenanceEvent(new PluginExecutionAuditRecord(parent.getName(), startTime,
                System.currentTimeMillis()));
        parent.orchestrator.messageReceived(message);
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        super.onWebSocketClose(statusCode, reason);
        LOGGER.info("Socket closed: [{}] {}", Integer.valueOf(statusCode), reason);

        // endpoint is null here when the connect handler could not build it.
        parent.container.unregister(parent, endpoint);
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        super.onWebSocketError(cause);
        LOGGER.error("A WebSocket exception has occurred for endpoint: {}", endpoint, cause);

        parent.container.unregister(parent, endpoint);
    }

    /**
     * Set the Source value for a message.
     * 
     * @param session the web socket connection's session
     * @param m the message to be processed
     * @throws URISyntaxException if an error occurs while building URIs for the hosts
     */
    private void addSource(Session session, Message m) throws URISyntaxException {
        URI localUri = getLocalUriFromSession(session);
        URI remoteUri = getRemoteUriFromSession(session);

        LOGGER.debug("Received message from {} to {} ", remoteUri.toASCIIString(),
                localUri.toASCIIString());

        RogerConnection src = new RogerConnection(localUri, remoteUri);

        m.setSource(src);
    }

    /**
     * Get the local node's address from a Session.
     * 
     * @param session the web socket connection's session
     * 
     * @return the local endpoint's URI
     * 
     * @throws URISyntaxException if an error occurs while building the URI
     */
    private URI getLocalUriFromSession(Session session) throws URISyntaxException {
        String localAddr = session.getLocalAddress().getAddress().getHostAddress();
        int localPort = session.getLocalAddress().getPort();
        return new URI("ws://" + localAddr + ":" + localPort);
    }

    /**
     * Get the remote node's address from a Session.
     * 
     * @param session the web socket connection's session
     * @return the remote endpoint's URI
     * @throws URISyntaxException if an error occurs while building the URI
     */
    private URI getRemoteUriFromSession(Session session) throws URISyntaxException {
        String remoteAddr = session.getRemoteAddress().getAddress().getHostAddress();
        int remotePort = session.getRemoteAddress().getPort();
        return new URI("ws://" + remoteAddr + ":" + remotePort);
    }
}
