/*
 * Serves one WebSocket session per instance for the restore web server plugin. On connect it
 * records the session and the remote endpoint in the parent plugin and registers the endpoint with
 * the parent's container. For some request paths it then either forwards a bodiless message to the
 * orchestrator or replies at once with JSON from the motion model coordinator. Later text frames
 * are routed by the upgrade request's path: query paths are parsed and answered directly on the
 * socket, while the rest become a Message carrying the raw text, with timing, source and
 * provenance, handed to the parent's orchestrator. Static state from initialize must exist before
 * any event, and close or error unregisters the endpoint.
 */
package com.bbn.roger.osppre.plugin.web;

import com.bbn.landsar.utils.StatusUpdateMessage;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.message.StringPayload;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.metsci.osppre.MissionPackageRequest;
import com.metsci.osppre.MotionModelAttrsRequest;
import com.metsci.osppre.SearchDeletionRequest;
import com.metsci.osppre.api.LostPersonInputs;
import com.metsci.osppre.api.OsppreApiUtils;
import com.metsci.osppre.search.SearchInputs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance fields belong to one connection, while the static parent and mapper are shared by every
 * socket the server creates.
 */
public class RestoreSocket extends WebSocketAdapter
{

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreSocket.class);
    
    /**
     * Set on connect and read by every later handler, so replies always go back to the client that
     * opened this socket.
     */
    private Session session;
    /**
     * Key built from the remote host and port, used both in parent.endpoints and for register and
     * unregister calls; it stays null if the remote URI could not be built on connect.
     */
    private AddressableEntity<?> endpoint;
    /**
     * Shared by all socket instances and assigned only by initialize.
     */
    private static RestoreWebServerPlugin parent;
    /**
     * Configured by OsppreApiUtils and used to parse incoming requests, to serialize error
     * responses and to write request logs; some branches shadow it with a plain local ObjectMapper
     * for their replies.
     */
    private static ObjectMapper mapper;
    
    
    /**
     * Must run before any connection is accepted, because every handler dereferences parent;
     * calling it again swaps the state for all sockets at once.
     */
    public static void initialize(RestoreWebServerPlugin _parent) {
        parent = _parent;
        mapper = OsppreApiUtils.buildObjectMapper();
    }
    
    
    @Override
    public void onWebSocketConnect(Session session)
    {
        // Calling super keeps the adapter's own session tracking in step with this class's copy.
        super.onWebSocketConnect(session);
        LOGGER.info("Socket connected: {}", session);
        
        // Track the session
        this.session = session;
        
        // If the remote address cannot become a URI the handler returns here, so the socket stays
        // open but is never registered and its path is not handled.
        try {
            URI remoteURI = getRemoteUriFromSession(session);
            this.endpoint = new AddressableEntity<>(remoteURI);
        }
        catch (Exception e) {
            LOGGER.error("Could not extract remote endpoint info from session", e);
            return;
        }
        
        // Register the connection end points
        parent.endpoints.putIfAbsent(this.endpoint, session);
        parent.container.register(parent, endpoint);
        
        // Only the path is taken, without any query string, so the exact equality checks below
        // match on path alone.
        String requestUri = session.getUpgradeRequest().getRequestURI().getPath();
        LOGGER.info("Received request: " + requestUri);
        
        // Connect-time requests have no body, so this message carries metadata only and no
        // payload.
        if (requestUri.equals("/FINDER/viewLostPersonInstances")) {
            Message message = new Message();
            
            long startTime = System.currentTimeMillis();
            // The same startTime serves as create.timestamp and as the provenance start, so the
            // audit interval spans building the message.
            message.setMetadataValue("create.timestamp", startTime);
            getSource(session, message);

            message.setMetadataValue(HttpRequestMetadata.HTTP_REQUEST_URI.toString(), requestUri);
            message.recordProvenanceEvent(new PluginExecutionAuditRecord(parent.getName(), 
                    startTime, System.currentTimeMillis()));

            // Notify the orchestrator of the new message.
            parent.orchestrator.messageReceived(message);
        }
        else if (requestUri.equals("/FINDER/getConfig")) {
            // Built exactly as in the branch above; the recorded request URI is the only thing
            // that tells the two apart.
            Message message = new Message();
            
            long startTime = System.currentTimeMillis();
            message.setMetadataValue("create.timestamp", startTime);
            getSource(session, message);

            
            message.setMetadataValue(HttpRequestMetadata.HTTP_REQUEST_URI.toString(), requestUri);
            message.recordProvenanceEvent(new PluginExecutionAuditRecord(parent.getName(), 
                    startTime, System.currentTimeMillis()));

            // Notify the orchestrator of the new message.
            parent.orchestrator.messageReceived(message);
        }
        else if (requestUri.equals("/FINDER/getPluggableMotionModelNames")) {
            // Answered directly without the orchestrator, using a fresh default ObjectMapper for
            // pretty output; a serialization failure is only logged and the client gets nothing,
            // while other failures, such as from the coordinator lookup or the send, produce an
            // error response.
            try {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    String jsonResult = mapper.writerWithDefaultPrettyPrinter().
                            writeValueAsString(parent.getMotionModelCoordinatorPlugin().getPluggableMotionModelNames());
                    session.getRemote().sendString(jsonResult);
                } catch (JsonProcessingException e) {
                    LOGGER.error("Error parsing pluggable motion model names", e);
                }
            } catch (Exception e) {
                String s = "Unable to get motion model plugin names";
                LOGGER.error(s, e);
                sendErrorResponse(s, e);
            }
        }
        else if (requestUri.equals("/FINDER/getPluggableMotionModels")) {
            // Here the inner catch takes any Exception, so serialization failures also reach the
            // client as an error response.
            try {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    String jsonResult = mapper.writerWithDefaultPrettyPrinter().
                            writeValueAsString(parent.getMotionModelCoordinatorPlugin().getMotionModelPluginMetadata());
                    session.getRemote().sendString(jsonResult);
                } catch (Exception e) {
                    String s = "Unable to get motion models";
                    LOGGER.error(s, e);
                    sendErrorResponse(s, e);
                }
            } catch (Exception e) {
                String s = "Unable to get motion models";
                LOGGER.error(s, e);
                sendErrorResponse(s, e);
            }
        }
    }

    
    @Override
    public void onWebSocketText(String msg) {
        super.onWebSocketText(msg);
        // Taken before parsing, so both the creation timestamp and the provenance interval include
        // parse and logging time.
        long startTime = System.currentTimeMillis();
        LOGGER.debug("Socket text: {}", msg);
        
        // Keep-alive frames, matched ignoring case, produce neither a message nor a reply.
        if (msg.equalsIgnoreCase("keep-alive")) {
            LOGGER.info("Received websocket keep-alive.");
        }
        else {
            Message message = new Message();
            message.setMetadataValue("create.timestamp", startTime);
            message.setMetadataValue(HttpRequestMetadata.HTTP_REQUEST_URI.toString(),
                    session.getUpgradeRequest().getRequestURI().getPath());
            // Headers are set to an empty array instead of being left unset.
            message.setMetadataValue("http_headers", new String[] {});

            // Every frame on this socket is routed by the path of the original upgrade request,
            // not by anything in the frame.
            String requestUri = session.getUpgradeRequest().getRequestURI().getPath();
            getSource(session, message);
            
            // The two creation branches match with contains, so extra path segments after the
            // prefix are accepted; all later branches need an exact path.
            if (requestUri.contains("/FINDER/newLostPersonInstance/")) {
                try {
                    // Parsing validates the text and extracts metadata only; what is forwarded
                    // later is the raw msg, not the parsed object.
                    LostPersonInputs inputs = mapper.readValue(msg, LostPersonInputs.class);
                    if (inputs.getRequestId() != null) {
                        message.setMetadataValue("requestId", inputs.getRequestId());
                    }
                    if (inputs.getCreatorName() != null) {
                        message.setMetadataValue("creatorName", inputs.getCreatorName());
                    }
                    // Disk logging runs after the metadata is set, and it catches its own
                    // failures, so it cannot stop the request.
                    if (RestoreSocket.parent.logRequests) {
                        logNewLPIRequest(inputs);
                    }
                } catch (Exception e) {
                    String s = "Unable to parse new lost person instance request";
                    LOGGER.error(s, e);
                    sendErrorResponse(s, e);
                    session.close();
                    return;
                }
                // Only the two creation branches mark the message as a POST.
                message.setMetadataValue(HttpRequestMetadata.HTTP_METHOD.toString(), "POST");
            }
            else if (requestUri.contains("/FINDER/newSearch")) {
                try {
                    SearchInputs inputs = mapper.readValue(msg, SearchInputs.class);
                    if (inputs.getRequestId() != null) {
                        message.setMetadataValue("requestId", inputs.getRequestId());
                    }
                    if (inputs.getCreatorName() != null) {
                        message.setMetadataValue("creatorName", inputs.getCreatorName());
                    }
                    if (RestoreSocket.parent.logRequests) {
                        logNewSearchRequest(inputs);
                    }
                } catch (IOException e) {
                    String s = "Unable to parse new search request";
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(s, e);
                    } else {
                        LOGGER.error(s);
                    }
                    sendErrorResponse(s, e);
                    session.close();
                    return;
                } catch (Exception e) {
                    String s = "Unable to parse new search request";
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(s, e);
                    } else {
                        LOGGER.error(s);
                    }
                    sendErrorResponse(s, e);
                    session.close();
                    return;
                }
                message.setMetadataValue(HttpRequestMetadata.HTTP_METHOD.toString(), "POST");
            }
            else if (requestUri.equals("/FINDER/deleteLostPersonInstance")) {
                // The frame body itself is taken as the lost person instance id and stored as is,
                // without parsing.
                message.setMetadataValue("lpiuuid", msg);
                if (RestoreSocket.parent.logRequests) {
                    logDeleteLPIRequest(msg);
                }
            }
            else if (requestUri.equals("/FINDER/deleteSearch")) {
                // On a parse failure this branch sends an error response but neither returns nor
                // closes, so the message is still forwarded with its raw payload and without uuid
                // metadata.
                try {
                    SearchDeletionRequest request = mapper.readValue(msg, SearchDeletionRequest.class);
                    // A missing id makes toString throw, which lands in the catch below and
                    // becomes an error response.
                    message.setMetadataValue("lpiuuid", request.getLpiId().toString());
                    message.setMetadataValue("searchuuid", request.getSearchId().toString());

                    if (RestoreSocket.parent.logRequests) {
                        logDeleteSearchRequest(request);
                    }
                } catch (Exception e) {
                    String s = "Unable to parse search deletion request";
                    LOGGER.error(s, e);
                    sendErrorResponse(s, e);
                }
            }
            else if (requestUri.equals("/FINDER/getMissionPackageName")) {
                // Answered on the socket only; the return after the try means this request is
                // never forwarded.
                try {
                    MissionPackageRequest request = mapper.readValue(msg, MissionPackageRequest.class);
                    message.setMetadataValue("lpiuuid", request.getLpiId().toString());
                    message.setMetadataValue("callsign", request.getRequesterCallsign().toString());
                    
                    // The values are read back from metadata, and each null check below returns
                    // silently with no reply to the client.
                    String uuidFromMetadata = (String)message.getMetadata("lpiuuid");
                    String callsignFromMetadata = (String)message.getMetadata("callsign");
                    
                    if (parent.storagePlugin == null) {
                        LOGGER.error("Storage plugin was null");
                        return;
                    }
                    if (uuidFromMetadata == null) {
                        LOGGER.warn("uuid from parameter was null");
                        return;
                    }
                    if (callsignFromMetadata == null) {
                        LOGGER.warn("callsign from parameter was null");
                        return;
                    }
                    
                    // A missing mission package is only logged as a warning, and the client gets
                    // no reply.
                    String missionPackageName = parent.storagePlugin.getLatestMPforLPI(uuidFromMetadata);
                    if (missionPackageName == null) {
                        LOGGER.warn("Could not find mission package name for UUID");
                    } else {
                        LOGGER.debug("Found mission package {}", missionPackageName);
                        
                        // The reply pairs the callsign with the package name, for example
                        // {"callsign":"A1","missionPackageName":"P"}.
                        JSONObject obj = new JSONObject();
                        obj.put("callsign", callsignFromMetadata);
                        obj.put("missionPackageName", missionPackageName);
                        
                        session.getRemote().sendString(obj.toString());
                    }
                } catch (Exception e) {
                    String s = "Unable to parse mission package name request";
                    LOGGER.error(s, e);
                    sendErrorResponse(s, e);
                }
                return;
            }
            else if (requestUri.equals("/FINDER/getMotionModelAttrs")) {
                try {
                    // The shared mapper parses the request, and a local default mapper, which
                    // shadows it, serializes the reply.
                    MotionModelAttrsRequest request = mapper.readValue(msg, MotionModelAttrsRequest.class);
                    // A request without a motion model name returns with no reply.
                    if (request.getMotionModelName() == null) {
                        LOGGER.warn("Motion model name was null");
                        return;
                    }
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        String jsonResult = mapper.writerWithDefaultPrettyPrinter().
                                writeValueAsString(
                                        parent.getMotionModelCoordinatorPlugin().getMotionModelAttrs(request.getMotionModelName()));
                        LOGGER.info("Motion model attrs: {}", jsonResult);
                        session.getRemote().sendString(jsonResult);
                    } catch (JsonProcessingException e) {
                        LOGGER.error("Error parsing pluggable motion model names", e);
                    }
                } catch (Exception e) {
                    String s = "Unable to get motion model plugin names";
                    LOGGER.error(s, e);
                    sendErrorResponse(s, e);
                }
                // Returning keeps this query off the orchestrator path below.
                return;
            } 
            else if (requestUri.equals("/FINDER/getMotionGeospatialInputAttrs")) {
                // Same shape as the attribute query, but it asks the coordinator for the
                // geospatial input descriptions of the named model.
                try {
                    MotionModelAttrsRequest request = mapper.readValue(msg,  MotionModelAttrsRequest.class);
                    if (request.getMotionModelName() == null) {
                        LOGGER.warn("Motion model name was null");
                        return;
                    }
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        String jsonResult = mapper.writerWithDefaultPrettyPrinter().
                                writeValueAsString(
                                        parent.getMotionModelCoordinatorPlugin().getMotionModelGeospatialDescriptions(request.getMotionModelName()));
                        session.getRemote().sendString(jsonResult);
                    } catch (JsonProcessingException e) {
                        LOGGER.error("Error parsing pluggable motion model names", e);
                    }
                } catch (Exception e) {
                    String s = "Unable to get motion model plugin names";
                    LOGGER.error(s, e);
                    sendErrorResponse(s, e);
                }
                return;
            }
            else {
                // Unknown paths are only warned about; they still fall through and are forwarded
                // like any other request.
                LOGGER.warn("Unknown request {}", requestUri);
            }
            

            // Reached by the creation branches, both deletion branches and unknown paths; the
            // payload is always the raw frame text.
            message.setPayload(new StringPayload(msg));
            
            // The end time is taken here, so the audit record covers parsing and any disk logging
            // done above.
            message.recordProvenanceEvent(new PluginExecutionAuditRecord(parent.getName(), 
                    startTime, System.currentTimeMillis()));

            // Notify the orchestrator of the new message.
            parent.orchestrator.messageReceived(message);
        }
        
        
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        super.onWebSocketClose(statusCode, reason);
        LOGGER.info("Socket closed: [{}] {}", statusCode, reason);
        
        // Unregisters with whatever endpoint was stored on connect, which is null if building it
        // failed.
        parent.container.unregister(parent, this.endpoint);
    }


    @Override
    public void onWebSocketError(Throwable cause)  {
        super.onWebSocketError(cause);
        // With the throwable as the last argument after the placeholder values, SLF4J logs its
        // stack trace as well.
        LOGGER.error("A WebSocket exception has occurred for endpoint: {}", this.endpoint, cause);
        
        parent.container.unregister(parent, this.endpoint);
    }
    
    /**
     * Each URI is resolved in its own try so a failure is logged with a message naming which end
     * failed; the local URI is passed to RogerConnection first and the remote URI second.
     */
    private void getSource(Session session, Message message) {
        URI localUri = null;
        try
        {
            localUri = getLocalUriFromSession(session);
        }
        catch (URISyntaxException e)
        {
            LOGGER.error("Exception getting Uri from session", e);
        }
        
        URI remoteUri = null;
        try
        {
            remoteUri = getRemoteUriFromSession(session);
        }
        catch (URISyntaxException e)
        {
            LOGGER.error("Exception getting remote Uri from session", e);
        }
        
        LOGGER.debug("Received message from " + remoteUri.toASCIIString() + " to " + localUri.toASCIIString());
        
        RogerConnection src = new RogerConnection(localUri, remoteUri);
        message.setSource(src);
    }
    
    private URI getLocalUriFromSession(Session session) throws URISyntaxException {
        String localAddr = session.getLocalAddress().getAddress().getHostAddress();
        int localPort = session.getLocalAddress().getPort();
        
        return new URI("ws://" + localAddr + ":" + localPort);
    }
    
    /**
     * Built the same way as the local URI; the result also serves as this socket's endpoint
     * identity.
     */
    private URI getRemoteUriFromSession(Session session) throws URISyntaxException {
        String remoteAddr = session.getRemoteAddress().getAddress().getHostAddress();
        int remotePort = session.getRemoteAddress().getPort();
        
        return new URI("ws://" + remoteAddr + ":" + remotePort);
    }
    
    /**
     * Wraps the summary and exception in a StatusUpdateMessage serialized with the shared mapper;
     * the flush pushes it out before callers close the session, and write failures are logged, not
     * rethrown.
     */
    private void sendErrorResponse(String summary, Throwable error) {
        StatusUpdateMessage message = new StatusUpdateMessage();
        message.setState((short) 4);
        message.addError(summary, error);
        
        try {
            session.getRemote().sendString(mapper.writeValueAsString(message));
            session.getRemote().flush();
        } catch (IOException e) {
            LOGGER.error("Could not write to channel", e);
        }
    }
    
    private void logNewLPIRequest(LostPersonInputs inputs) {
        try {
            LOGGER.debug("Writing LPI request " + inputs.getRequestId() + " to disk");
            // The timestamp has minute resolution, so two requests with the same name in the same
            // minute map to one file and the later overwrites it.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd.HH-mm").format(System.currentTimeMillis());
            // Client-supplied name is reduced to safe file name characters
            String fname = RestoreSocket.parent.requestLogLocation + File.separator + "LPI_" + 
                    String.valueOf(inputs.getName()).replaceAll("[^A-Za-z0-9._-]", "_") + "_" + timestamp + ".json";
            File file = new File(fname);
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, inputs);
        } catch (Exception e) {
            LOGGER.error("Unable to write request to disk", e);
        }
    }
    
    private void logNewSearchRequest(SearchInputs inputs) {
        try {
            LOGGER.debug("Writing search request " + inputs.getRequestId() + " to disk");
            String timestamp = new SimpleDateFormat("yyyy-MM-dd.HH-mm").format(System.currentTimeMillis());
            // Uses the first eight characters of the lpiId text, which for a UUID is its first hex
            // group; a null lpiId throws and is caught below.
            String fname = RestoreSocket.parent.requestLogLocation + File.separator + "Search_" + 
                    timestamp + "_" + inputs.getLpiId().toString().substring(0, 8) + ".json";
            File file = new File(fname);
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, inputs);
        } catch (Exception e) {
            LOGGER.error("Unable to write request to disk", e);
        }
    }
    
    /**
     * Writes the raw message as a .txt file rather than JSON, since the body here is plain id
     * text.
     */
    private void logDeleteLPIRequest(String msg) {
        LOGGER.debug("Writing LPI deletion request to disk");
        String timestamp = new SimpleDateFormat("yyyy-MM-dd.HH-mm").format(System.currentTimeMillis());
        // Client-supplied text is reduced to safe file name characters
        String fname = RestoreSocket.parent.requestLogLocation + File.separator + "Delete-LPI_" + 
                timestamp + "_" + msg.substring(0, 8).replaceAll("[^A-Za-z0-9._-]", "_") + ".txt";
        // Try-with-resources closes the writer even when writing fails.
        try (PrintWriter writer = new PrintWriter(new FileWriter(fname))) {
            writer.write(msg);
        }
        catch (Exception e) {
            LOGGER.error("Unable to write request to disk", e);
        }
    }
    
    private void logDeleteSearchRequest(SearchDeletionRequest request) {
        try {
            LOGGER.debug("Writing search deletion request to disk");
            String timestamp = new SimpleDateFormat("yyyy-MM-dd.HH-mm").format(System.currentTimeMillis());
            // The name combines the first eight characters of both the lpi id and the search id,
            // plus a minute-resolution timestamp.
            String fname = RestoreSocket.parent.requestLogLocation + File.separator + "Delete-Search_" + 
                    timestamp + "_" + request.getLpiId().toString().substring(0, 8) + "_" + 
                    request.getSearchId().toString().substring(0, 8) + ".json";
            File file = new File(fname);
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, request);
        } catch (Exception e) {
            LOGGER.error("Unable to write request to disk", e);
        }
    }
    
    /**
     * Standalone check that a sample search request deserializes into SearchInputs with a plain
     * ObjectMapper; any parse failure propagates out of main.
     */
    public static void main(String[] args) throws JsonParseException, JsonMappingException, IOException {
        String json1 = "{\"coordinates\":[],\"lpiId\":\"803c8a1b-3ffc-44cd-bdc2-89c396de00aa\","
                + "\"isCompleted\":false,\"time\":1574299920,"
                + "\"sweepWidthInputs\":{\"@class\":\"com.metsci.osppre.search.SweepWidthInputs\","
                + "\"platform\":\"FOOT\",\"sensor\":\"VISUAL\",\"crewSize\":\"\",\"crewStatus\":1,\"season\":\"SPRING\"},"
                + "\"searchParameters\":{\"sweepWidthKm\":\"0.027\",\"timeOnStationHrs\":\"2\",\"speedKmPerHr\":\"3\",\"numLegs\":null}}";
        String json2 = "{\"coordinates\":[],\"lpiId\":\"803c8a1b-3ffc-44cd-bdc2-89c396de00aa\","
                + "\"isCompleted\":false,\"time\":1574299920,"
                + "\"sweepWidthInputs\":{\"@class\":\"com.metsci.osppre.search.SweepWidthInputs\","
                + "\"platform\":\"FOOT\",\"sensor\":\"VISUAL\",\"crewSize\":\"\",\"crewStatus\":1,\"season\":\"SPRING\"},"
                + "\"searchParameters\":{\"sweepWidthKm\":\"0.027\",\"timeOnStationHrs\":\"2\",\"speedKmPerHr\":\"3\",\"numLegs\":null}}";
        ObjectMapper mapper = new ObjectMapper();
        mapper.readValue(json2, SearchInputs.class);
    }
    
}
