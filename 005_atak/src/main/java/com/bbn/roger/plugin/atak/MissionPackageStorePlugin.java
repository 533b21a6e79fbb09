/*
 * Stores ATAK mission packages (zip-typed messages) in a configured datastore plugin and serves
 * them back over HTTP. When `filter` sees a zip message, it clears the message's destinations and
 * stores it under the SHA-256 of its payload. It then sends a CoT download announcement to those
 * destinations, pointing at baseURL plus the hash. When `filter` sees a request whose URI starts
 * with "/missionPackage/", it recovers the hash from the URI and looks the package up. It sends
 * the package back to the requester with HTTP headers, or sends a 404 or 500 response. `configure`
 * (datastore, URL, orchestrator) and `initialize` (MIME types) must both have run before `filter`
 * or `isApplicableTo` is called.
 */
package com.bbn.roger.plugin.atak;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.HttpMetadata;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.HttpResponseMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.Payload;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.datastore.DataStoreException;
import com.bbn.roger.plugin.datastore.DataStorePlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**Plugin to store mission packages and send them to ATAKs when requested.
 * This also sends out CoT announcements to ATAKs
 * to inform them that they can request mission packages.
 *
 */
@Plugin(
        author = "Jordan Example",
        description = "Plugin to store mission packages"
                + " and send them to ATAKs when requested."
                + " This plugin also sends out CoT announcements to ATAKs"
                + " alerting them to the existance of mission packages. "
)
public class MissionPackageStorePlugin implements FilterPlugin {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(MissionPackageStorePlugin.class);
    /**
     * Keys looked up in the map given to `configure`. Only Callsign and "drop MP after storing"
     * are guarded by containsKey; the other three are read unconditionally.
     */
    public static final String CALLSIGN_ATTR_NAME = "Callsign";
    public static final String DATASTOREPLUGIN_ATTR_NAME = "datastore plugin";
    public static final String ROGER_IP_ATTR_NAME = "ip";
    public static final String ROGER_PORT_ATTR_NAME = "port";
    /**
     * When the key is absent, dropMP keeps its default of true, so stored packages are consumed
     * rather than passed on.
     */
    public static final String DROP_MP_ATTR_NAME = "drop MP after storing";

    /**
     * Filled once by the static block below, and returned as the same instance by
     * `getConfigurationAttributes`.
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES
        = new HashSet<>();
    /**
     * EMPTY_SET and GENERATED_ATTRS get no entries in this class, so the plugin declares no
     * required or generated message attributes.
     */
    private static final Set<AttributeDescription> EMPTY_SET = new HashSet<>();
    private static final Set<AttributeDescription> GENERATED_ATTRS
        = new HashSet<>();
    private static final PluginGoal[] GOALS = {
        PluginGoal.STORAGE
    };
    /**
     * Serves two purposes: the prefix `isRequest` checks on incoming request URIs, and the suffix
     * appended to baseURL in `configure`.
     */
    private static final String MISSION_PACKAGE_PATH = "/missionPackage/";
    /**
     * Metadata keys come from the enum constants' `toString()`, so they match whatever names the
     * HTTP metadata enums define.
     */
    private static final String HTTP_STATUS_CODE_KEY
        = HttpResponseMetadata.HTTP_STATUS_CODE.toString();
    private static final String HTTP_VERSION_KEY
        = HttpMetadata.VERSION.toString();
    private static final String HTTP_CONTENT_LENGTH_KEY
        = HttpResponseMetadata.HTTP_CONTENT_LENGTH.toString();
    private static final int HTTP_STATUS_OK = 200;
    private static final int HTTP_STATUS_NOT_FOUND = 404;
    private static final int HTTP_STATUS_INTERNAL_ERROR = 500;

    static {
        // The boolean after each description is false for Callsign and for "drop MP after
        // storing", which `configure` treats as optional. It is true for the datastore, ip and
        // port entries, which `configure` reads without checking.
        CONFIGURATION_ATTRIBUTES.add(
                new AttributeDescription(
                        CALLSIGN_ATTR_NAME,
                        "Call sign, representing"
                        + " 'sending' ATAK device, to use in manifest"
                        + " configuration",
                        false,
                        String.class,
                        false
                )
        );
        CONFIGURATION_ATTRIBUTES.add(
                new AttributeDescription(
                        DATASTOREPLUGIN_ATTR_NAME,
                        "Name of a datastore plugin to use"
                        + " to store mission package messages",
                        true,
                        String.class,
                        false
                )
        );
        CONFIGURATION_ATTRIBUTES.add(
                new AttributeDescription(
                        ROGER_IP_ATTR_NAME,
                        "IP address of an http plugin that ATAKs"
                        + " can request Mission Packages from",
                        true,
                        String.class,
                        false
                )
        );
        CONFIGURATION_ATTRIBUTES.add(
                new AttributeDescription(
                        ROGER_PORT_ATTR_NAME,
                        "Port of an http plugin that ATAKs"
                        + " can request Mission Packages from",
                        true,
                        Integer.class,
                        false
                )
        );
        CONFIGURATION_ATTRIBUTES.add(
                new AttributeDescription(
                        DROP_MP_ATTR_NAME,
                        "If true, mission packages will be"
                        + " 'filtered out' (dropped) after being stored by"
                        + " this plugin",
                        false,
                        Boolean.class,
                        false
                )
        );
    }

    private MetadataUtils metadataUtils;
    private String zipMimeType;
    private String cotMimeType;
    private String jsonMimeType;
    /**
     * Used as the sender callsign in every announcement unless `configure` finds a Callsign entry.
     */
    private String callSign = "roger";
    private Orchestrator orchestrator;
    private DataStorePlugin dsPlugin;
    private String baseURL;
    private boolean dropMP = true;

    /** {@inheritDoc} */
    @Override
    public void configure(
            final Map<String, Object> configurationOptions,
            final PluginContext context
            ) throws InsufficientConfigurationException {

        if (configurationOptions.containsKey(CALLSIGN_ATTR_NAME)) {
            LOGGER.info("Setting callsign to: \'"
                    + CALLSIGN_ATTR_NAME + "\'");
            callSign = (String) configurationOptions.get(
                CALLSIGN_ATTR_NAME);
        }

        // The datastore is resolved by name through the utility plugin manager and cast to
        // DataStorePlugin. All later puts and gets go through it.
        String dsPluginName = (String) configurationOptions
                .get(DATASTOREPLUGIN_ATTR_NAME);
        dsPlugin = (DataStorePlugin) context
            .getUtilityPluginManager()
            .getPluginByName(dsPluginName);

        String rogerIP = (String) configurationOptions
                .get(ROGER_IP_ATTR_NAME);
        // The Integer is unboxed into an int, so an absent port value throws NullPointerException
        // here.
        int rogerPort = (Integer) configurationOptions.get(ROGER_PORT_ATTR_NAME);
        baseURL = "http://" + rogerIP + ":"
                + rogerPort + MISSION_PACKAGE_PATH;

        // Kept so that announcements and HTTP responses can later be handed to the orchestrator.
        orchestrator = context.getOrchestrator();

        if (configurationOptions.containsKey(DROP_MP_ATTR_NAME)) {
            dropMP = (Boolean) configurationOptions.get(
                    DROP_MP_ATTR_NAME);
        }

    }

    /** {@inheritDoc} */
    @Override
    public void initialize() throws RogerInstantiationException {

        try {
            // The MIME types are resolved from file extensions here. `filter` and `isApplicableTo`
            // compare message MIME_Type against zipMimeType, so both depend on this having run. An
            // IOException from the lookup is rethrown as RogerInstantiationException.
            metadataUtils = MetadataUtils.getInstance();

            zipMimeType = metadataUtils.getMimeType(".zip");

            cotMimeType = metadataUtils.getMimeType(".cot");

            jsonMimeType = metadataUtils.getMimeType(".json");
        } catch (IOException e) {
            throw new RogerInstantiationException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }


    /**
     * The key is the SHA-256 of the payload bytes, so byte-identical packages share one key. A
     * failed put returns null unless the hash is already stored, and the caller then sends no
     * announcement.
     */
    private String storeMissionPackage(Message message)
            throws NoSuchAlgorithmException {
        byte[] payload = message.getPayload().getBytes();
        String mpHash = AtakUtils.sha256(payload);

        try {
            // The whole message, metadata included, is stored, not just the payload bytes.
            dsPlugin.put(mpHash, message);
            LOGGER.debug("Stored mission package with hash: {}", mpHash);
        } catch (DataStoreException e) {
            // A put can fail because an entry already exists. Checking with a get lets a duplicate
            // package still return its hash and be announced again.
            if (!isStored(mpHash)) {
                LOGGER.error("Could not store mission package with hash {}",
                        mpHash, e);
                return null;
            }
            LOGGER.warn("Message with hash {} already in datastore.",
                    mpHash);
        }

        return mpHash;

    }

    /**
     * Any DataStoreException on lookup counts as not stored, which makes `storeMissionPackage`
     * report failure.
     */
    private boolean isStored(String mpHash) {
        try {
            return dsPlugin.get(mpHash) != null;
        } catch (DataStoreException e) {
            return false;
        }
    }
    /**
     * Takes a zip message, stores it, and announces it. The file name falls back to
     * "missionPackage" when fileName metadata is absent. The destinations are saved before storing
     * so the announcement goes where the package was addressed. If storing yields no hash, nothing
     * is sent.
     */
    private void storeMissionPackageSendCoTAnnouncement(
            Message message) throws NoSuchAlgorithmException {
        byte[] payload = message.getPayload().getBytes();
        Object fileName = message.getMetadata("fileName");
        String zipFileName = fileName != null
                ? fileName.toString()
                        : "missionPackage";

        //preserve destinations
        Set<AddressableEntity<?>> dests = new HashSet<>(
            message.getDestinations()
        );
        // The stored copy therefore carries no destinations. The same message object also
        // continues downstream without them when `filter` returns true.
        message.clearDestinations();

        String mpHash = storeMissionPackage(message);
        if (mpHash == null) {
            return;
        }

        // The URL that recipients of the announcement use comes from baseURL and the hash. The
        // requests it prompts are matched later by `isRequest`.
        String mpURL = AtakUtils.createMissionPackageURL(baseURL,
                mpHash);

        // The CoT message is built from the file name, the original payload bytes, the callsign,
        // the URL and the "EST" time zone. It is sent to the saved destinations, tagged with this
        // class's name.
        AtakUtils.sendCotAnnouncementToOrchestrator(
                orchestrator,
                cotMimeType,
                AtakUtils.createDownloadCotMessage(
                    zipFileName,
                    payload,
                    callSign,
                    mpURL,
                    TimeZone.getTimeZone("EST")
                ),
                dests,
                this.getClass().getName()
        );
    }

    /**
     * Sets content-type, status 200, version and content length on the message, then lists those
     * four keys under http_headers. Content length is read from the payload at call time, so the
     * payload must already be final. For a 1024-byte zip it records 1024.
     */
    private static void addHttpHeadersToMessage(
            Message message, String mimeType) {
        message.setMetadataValue("content-type", mimeType);
        message.setMetadataValue(
                HTTP_STATUS_CODE_KEY, HTTP_STATUS_OK);
        message.setMetadataValue(
                HTTP_VERSION_KEY, "HTTP/1.1");
        message.setMetadataValue(
                HTTP_CONTENT_LENGTH_KEY, message.getPayload().getBytes().length
        );
        String[] httpHeaders = new String[] {
                HTTP_STATUS_CODE_KEY,
                HTTP_VERSION_KEY,
                HTTP_CONTENT_LENGTH_KEY,
                "content-type"
        };

        message.setMetadataValue(
                "http_headers", httpHeaders);
    }

    /**
     * Carries status, version and a content length of 0 (its only header), so the requester
     * knows the answer is complete. Used for 404 and 500 answers.
     */
    private Message createHTTPResponseMessage(
            final AddressableEntity<?> destination,
            final int statusCode) {
        Message msg = new Message();
        msg.addDestination(destination);
        msg.setMetadataValue(HTTP_STATUS_CODE_KEY, statusCode);
        msg.setMetadataValue(HTTP_VERSION_KEY, "HTTP/1.1");
        msg.setMetadataValue(HTTP_CONTENT_LENGTH_KEY, 0);
        msg.setMetadataValue("http_headers",
                new String[] {HTTP_CONTENT_LENGTH_KEY});
        return msg;
    }

    /**
     * Builds a body from the result strings; for example, results "a" and "b" give
     * "resultCount":2, "results":[a, b]. The bytes use the platform default charset, and the body
     * is sent with the JSON MIME type and status 200.
     */
    private Message createJSONResponseMessage(String... results) {
        //PLACEHOLDER JSON
        String json = "\"resultCount\":" + results.length + ", \"results\":"
            + Arrays.toString(results);
        LOGGER.debug("JSON Response: {}", json);
        byte[] jsonBytes = json.getBytes();

        Message msg = new Message(
            new ByteArrayPayload(jsonBytes)
        );

        addHttpHeadersToMessage(msg, jsonMimeType);

        return msg;
    }

    /** {@inheritDoc} */
    @Override
    public boolean filter(final Message message) {
        // Handles two kinds of message. Package requests always return false, so the request stops
        // here. Every other message returns !dropMP, whether or not it was a zip or was stored
        // successfully.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Processing Message: {}", message);
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Have message with uuid: {}",
                    message.getMessageID());
        }

        if (isRequest(message)) {
            String request = (String) message
                    .getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString());
            LOGGER.debug("Received request: {}", request);

            // The loop needs http_headers metadata to be present as a String array on every
            // request message.
            String[] requestHeaders = (String[]) message
                    .getMetadata("http_headers");
            LOGGER.debug("Request has httpHeaders: {}",
                    Arrays.toString(requestHeaders));
            for (String header : requestHeaders) {
                LOGGER.debug("Header: {}, value: {}",
                        header,
                        message.getMetadata(header));
            }

            // Responses are addressed to the peer that sent the request, taken from the message
            // source.
            AddressableEntity<?> dest = message.getSource().getPeerId();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Will send response to {}", dest);
            }
            // A null hash means the URI could not be parsed into a hash, and a 404 is sent with no
            // datastore lookup.
            String mpHash = AtakUtils.getMissionPackageHashFromRequest(request);
            if (mpHash == null) {
                //Then couldn't find it, return 404
                orchestrator.messageGenerated(
                        createHTTPResponseMessage(
                                dest, HTTP_STATUS_NOT_FOUND),
                        GeneratedMessageAction.EXTERNAL_INTERFACE);
                return false;
            }

            try {
                // A null result (no such hash) gives 404, while a DataStoreException gives 500, so
                // callers can tell missing packages from storage failures.
                Message mpMessage = dsPlugin.get(mpHash);
                LOGGER.debug("Message from database: {}", mpMessage);
                if (mpMessage == null) {
                    LOGGER.warn("Could not find mission package with hash"
                        + " {} in datastore", mpHash);
                    orchestrator
                        .messageGenerated(
                            createHTTPResponseMessage(
                                dest, HTTP_STATUS_NOT_FOUND),
                            GeneratedMessageAction.EXTERNAL_INTERFACE
                        );
                    return false;
                }
                //send mission package
                mpMessage.addDestination(dest);

                // The stored message already holds the zip payload, so only the headers and the
                // requester's destination are added before sending.
                addHttpHeadersToMessage(mpMessage, zipMimeType);

                orchestrator.messageGenerated(mpMessage,
                    GeneratedMessageAction.EXTERNAL_INTERFACE);
            } catch (DataStoreException e) {
                LOGGER.error("Could not find mission package with hash"
                        + " {} in datastore", mpHash);
                orchestrator.messageGenerated(
                        createHTTPResponseMessage(
                                dest, HTTP_STATUS_INTERNAL_ERROR),
                        GeneratedMessageAction.EXTERNAL_INTERFACE);
            }

            return false;
        } else if (message.containsMetadata("MIME_Type")) {

            String mimeType = (String) message.getMetadata("MIME_Type");

            // Case-insensitive here but case-sensitive in `isApplicableTo`. A message that only
            // reaches this point by another route could still match here.
            if (zipMimeType.equalsIgnoreCase(mimeType)) {
                try {
                    storeMissionPackageSendCoTAnnouncement(message);
                } catch (NoSuchAlgorithmException e) {
                    // When hashing fails, the package is neither stored nor announced. The message
                    // still falls through to the !dropMP result.
                    LOGGER.error("Couldn't compute hash of Mission Package", e);
                }
            }

        }

        // With the default dropMP of true, stored packages and any other non-request messages are
        // consumed.
        return !dropMP;
    }

    /**
     * True only when the HTTP request URI is a String starting with "/missionPackage/". For example,
     * "/missionPackage/ab12" matches and "/Marti/sync" does not.
     */
    private boolean isRequest(Message message) {
        if (message.containsMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString())) {

            String request = (String) message.getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString());
            LOGGER.debug("request: {}", request);
            return request.startsWith(MISSION_PACKAGE_PATH);
        }

        return false;
    }
    /** {@inheritDoc} */
    @Override
    public boolean isApplicableTo(Message message)
            throws MalformedMetadataException {

        // A message qualifies if it is a package request or its MIME_Type equals the zip type
        // exactly, case-sensitively.
        boolean isRequest = isRequest(message);
        boolean isMP = message.containsMetadata("MIME_Type")
                && zipMimeType.equals(message.getMetadata("MIME_Type"));

        return isRequest || isMP;
    }

    /** {@inheritDoc} */
    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return EMPTY_SET;
    }

    /** {@inheritDoc} */
    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return GENERATED_ATTRS;
    }

    /** {@inheritDoc} */
    @Override
    public PluginGoal[] getGoals() {
        // A copy is returned so callers cannot alter the shared GOALS array.
        return GOALS.clone();
    }
    /** {@inheritDoc} */
    @Override
    public Map<Class<? extends Payload>,
        Class<? extends Payload>> getPayloadMap() {
        // Payload maps to Payload, so any payload type is accepted unchanged.
        Map<Class<? extends Payload>,
            Class<? extends Payload>> map = new HashMap<>();
            map.put(Payload.class, Payload.class);
        return map;
    }

}
