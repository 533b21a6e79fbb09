/*
 * Turns a mission package upload and a later URL message into a CoT announcement of that package.
 * handleMessage branches on payload type: a non-string payload is treated as the upload, and its
 * size and file name are stored under the hash taken from its request URI. A string payload is
 * treated as the URL; its hash selects the stored metadata, and the payload is replaced with a
 * fileshare CoT event addressed to every TAK contact collected so far. Contacts arrive through a
 * listener registered in initialize, which relies on the event manager saved by configure, so
 * configure must run first.
 */
package com.bbn.roger.plugin.atak;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventManager;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This will save metadata from mission packages messages that ROGER is about to upload, then
 * convert String messages from TAK Server containing the URL at which the posted mission
 * package can be obtained to a CoT event announcing the mission package.
 */
@Plugin(
        author = "Jordan Sample",
        description = "Saves metadata from mission packages messages that ROGER is about to upload, then " +
                " converts String messages from TAK Server containing the URL at which the posted mission " +
                "package can be obtained to a CoT event announcing the mission package."
)
public class CotAnnouncementPlugin implements BasePlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(CotAnnouncementPlugin.class);
    public static final String CALLSIGN_ATTR_NAME = "callsign";

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final PluginGoal[] GOALS = new PluginGoal[]{
            PluginGoal.TRANSFORM_DATA_TYPE
    };
    static {
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
                CALLSIGN_ATTR_NAME,
                "Call sign, representing 'sending' ATAK device, to use in manifest configuration",
                false,
                String.class,
                false));
    }

    // The below are set in initialize/configure
    private Map<String, MissionPackageMetadata> missionPackageMetadata;
    /**
     * Default sending callsign, kept when configuration has no callsign key; it fills both
     * senderUid and senderCallsign of the announcement.
     */
    private String callsign = "ROGER";
    private String cotMimeType;
    private EventManager eventManager;
    /**
     * Contacts are only ever added, so every callsign received stays a destination for later
     * announcements.
     */
    private Set<String> takContacts;

    @Override
    public void configure(Map<String, Object> map, PluginContext pluginContext) throws InsufficientConfigurationException {
        // A missing key keeps the default; a present value that is not a String throws
        // ClassCastException here.
        if (map.containsKey(CALLSIGN_ATTR_NAME)) {
            callsign = (String)map.get(CALLSIGN_ATTR_NAME);
        }
        eventManager = pluginContext.getDefaultEventManager();
    }

    @Override
    public void initialize() throws RogerInstantiationException {
        // Both collections are concurrent types, so the contact listener and handleMessage can use
        // them without extra locking.
        missionPackageMetadata = new ConcurrentHashMap<>();
        takContacts = new ConcurrentSkipListSet<>();
        try {
            // The CoT MIME type is looked up once; a lookup failure aborts initialization as
            // RogerInstantiationException.
            cotMimeType = MetadataUtils.getInstance().getMimeType(".cot");
        } catch (IOException e) {
            throw new RogerInstantiationException(e);
        }
        eventManager.registerListener(new EventListener() {
            @Override
            public void eventReceived(String[] topic, Object event) {
                // The event is cast unchecked; a non-Set event on this topic throws
                // ClassCastException in the listener.
                Set<String> contacts = (Set) event;
                takContacts.addAll(contacts);
            }
        }, AtakUtils.TAK_CONTACT_UPDATE);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.getPayload() instanceof StringPayload) {
            String url = ((StringPayload)message.getPayload()).getContent();
            LOGGER.debug("URL: {}, sending to {} tak contacts", url, takContacts.size());
            String hash = AtakUtils.getMissionPackageHashFromRequest(url);
            MissionPackageMetadata metadata = missionPackageMetadata.get(hash);
            // Without recorded upload metadata for this hash, only an error is logged and the
            // message keeps its URL payload.
            if (metadata != null) {
                message.setPayload(new StringPayload(
                        AtakUtils.createDownloadCotMessage(metadata.filename, metadata.size, hash, callsign, url, TimeZone.getTimeZone("UTC"), takContacts)));
                message.setMetadataValue("MIME_Type", cotMimeType);
            } else {
                LOGGER.error("No metadata for mp with hash: {}", hash);
            }
            LOGGER.debug("Message: {}", message.toStringVerbose());
        } else {
            // payloadSize must be an Integer in metadata; it widens to long. An upload whose URI
            // carries ?hash=ab12 is stored under "ab12", and a later upload with the same hash
            // replaces it.
            int size = (Integer)message.getMetadata("payloadSize");
            String filename = (String)message.getMetadata("fileName");
            String hash = AtakUtils.getMissionPackageHashFromRequest((String)message.getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString()));
            missionPackageMetadata.put(hash, new MissionPackageMetadata(size, filename));
        }
    }

    /**
     * True only for a string payload containing "?hash="; other strings also make the parser log
     * an error.
     */
    private boolean checkForMissionPackageURL(Message message) {
        if (message.getPayload() instanceof StringPayload) {
            String url = ((StringPayload)message.getPayload()).getContent();
            String hash = AtakUtils.getMissionPackageHashFromRequest(url);
            return hash != null;
        }
        return false;
    }

    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        boolean isMissionPackagePost = false;
        if (message.containsMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString())) {
           String requestURI = (String)message.getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString());
           isMissionPackagePost = requestURI.contains(AtakUtils.TAK_MP_UPLOAD_URL);
        }
        // A message qualifies either as an upload to the mission upload path or as a string
        // carrying a hash URL.
        boolean app = isMissionPackagePost || checkForMissionPackageURL(message);
        LOGGER.debug("applicable: {}, is mission package post: {}", app, isMissionPackagePost);
        return app;
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return new HashSet<AttributeDescription>();
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return new HashSet<AttributeDescription>();
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        // Maps the base Payload type to itself, matching handleMessage, which accepts both string
        // and non-string payloads.
        map.put(Payload.class, Payload.class);
        return map;
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }

    @Override
    public PluginGoal[] getGoals() {
        // Returns a copy so callers cannot alter the shared GOALS array.
        return GOALS.clone();
    }

    /**
     * Size and file name of one uploaded package, held until its URL message arrives.
     */
    private static class MissionPackageMetadata {
        final long size;
        final String filename;

        MissionPackageMetadata(long size, String filename) {
            this.size = size;
            this.filename = filename;
        }
    }
}
