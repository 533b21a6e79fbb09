/*
 * Routes the four lost person instance requests by their request URI: isApplicableTo accepts them,
 * and filter passes creation to the subclass's createLostPersonInstance. It answers the list
 * request from the storage plugin through reply. For the two delete requests it parses the ids,
 * gets the storage plugin's write lock for the LPI, deletes, and sends a done or error status.
 * configure must run before filter, because it sets the storage plugin and orchestrator that every
 * branch of filter uses. The metadata getters describe one motion model, named after the concrete
 * subclass, to callers that look models up by that name.
 */
package com.bbn.roger.osppre.plugin.motion_model_arch;

import com.bbn.landsar.motionmodel.AreaDataType;
import com.bbn.landsar.utils.StatusUpdateMessage;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.osppre.core_interface.FinderUtils;
import com.bbn.roger.osppre.plugin.StoreScenariosAndSearchesPlugin;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.metsci.osppre.api.LostPersonInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FILTER plugin for the lost person instance (LPI) requests of the FINDER web client: it creates
 * LPIs with its motion model (/FINDER/newLostPersonInstance/), lists them
 * (/FINDER/viewLostPersonInstances) and deletes LPIs and searches (/FINDER/deleteLostPersonInstance,
 * /FINDER/deleteSearch), keeping them in the storage plugin named by "search storage plugin name".
 * It describes its motion model to the web client (names, metadata, attributes, geospatial
 * inputs). A created LPI continues with "lpiuuid" and "lpiName" set; the other requests end here
 * with their answer sent to the client.
 */
public abstract class LandSARMotionModelManagerPlugin implements FilterPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(LandSARMotionModelManagerPlugin.class);

    /**
     * Key that configure reads from the configuration options; the constructor declares it as an
     * attribute.
     */
    public static final String SEARCH_STORAGE_PLUGIN_NAME = "search storage plugin name";

    /**
     * Matched by prefix in isApplicableTo and filter, so a trailing slash or further path segments
     * still match; the other three paths must match exactly.
     */
    private static final String NEW_LPI = "/FINDER/newLostPersonInstance";
    private static final String VIEW_LPIS = "/FINDER/viewLostPersonInstances";
    private static final String DELETE_LPI = "/FINDER/deleteLostPersonInstance";
    private static final String DELETE_SEARCH = "/FINDER/deleteSearch";

    /**
     * getConfigurationAttributes returns this same set, so attributes that subclass constructors
     * add here are reported too.
     */
    protected final Set<AttributeDescription> configAttrs = new HashSet<>();

    /**
     * Set by configure and null until then; every branch of filter except creation calls it
     * directly.
     */
    protected StoreScenariosAndSearchesPlugin storagePlugin;
    protected Orchestrator orchestrator;
    protected ObjectMapper mapper;
    /**
     * Geospatial inputs of the motion model.
     */
    protected final List<AreaDataType> requiredAreaData = new ArrayList<>();

    protected LandSARMotionModelManagerPlugin() {
        // Runs before any subclass constructor body, so every subclass declares the storage plugin
        // name.
        configAttrs.add(new AttributeDescription(SEARCH_STORAGE_PLUGIN_NAME,
                "name of a plugin to store SearchScenarios and Searches", true, String.class, false));
    }

    /**
     * Creates an LPI from the request's inputs, stores it and answers the client.
     *
     * @return whether the message continues
     */
    protected abstract boolean createLostPersonInstance(Message message);

    /**
     * @return the motion model's parameters, by name
     */
    protected abstract Map<String, Object> getMotionModelAttributes();

    protected String getMotionModelName() {
        // For a subclass named Foo this is "Foo"; getMotionModelAttrs and
        // getMotionModelGeospatialDescriptions compare callers' names to this exact,
        // case-sensitive string.
        return getClass().getSimpleName();
    }

    public List<String> getPluggableMotionModelNames() {
        return Collections.singletonList(getMotionModelName());
    }

    public List<Map<String, Object>> getMotionModelPluginMetadata() {
        // A LinkedHashMap keeps the keys in the order name, className, geospatialInputs when
        // iterated or serialized; geospatialInputs is the requiredAreaData list object itself.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("name", getMotionModelName());
        metadata.put("className", getClass().getName());
        metadata.put("geospatialInputs", requiredAreaData);
        return Collections.singletonList(metadata);
    }

    /**
     * @return the attributes of the named motion model, or null if it is not this one
     */
    public Map<String, Object> getMotionModelAttrs(String motionModelName) {
        // Calling equals on this plugin's own name means a null argument yields null rather than
        // an exception.
        return getMotionModelName().equals(motionModelName) ? getMotionModelAttributes() : null;
    }

    /**
     * @return the geospatial inputs of the named motion model, or null if it is not this one
     */
    public List<AreaDataType> getMotionModelGeospatialDescriptions(String motionModelName) {
        return getMotionModelName().equals(motionModelName) ? requiredAreaData : null;
    }

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
        String storagePluginName = (String) configurationOptions.get(SEARCH_STORAGE_PLUGIN_NAME);
        try {
            // A plugin of another type fails the cast, and a null anywhere along the call chain
            // throws NullPointerException; both become InsufficientConfigurationException with the
            // cause kept.
            storagePlugin = (StoreScenariosAndSearchesPlugin) context.getUtilityPluginManager()
                    .getPluginByName(storagePluginName);
        } catch (ClassCastException | NullPointerException e) {
            throw new InsufficientConfigurationException("Error getting search storage plugin "
                    + "from utility plugin manager", e);
        }
        // A null lookup result is reported with the name that was asked for.
        if (storagePlugin == null) {
            throw new InsufficientConfigurationException("No search storage plugin named " + storagePluginName);
        }
        // Reached only after a storage plugin has been found.
        orchestrator = context.getOrchestrator();
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return configAttrs;
    }

    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        // The URI metadata may be missing or not a String; such messages are skipped instead of
        // failing.
        Object uri = message.getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString());
        if (!(uri instanceof String)) {
            return false;
        }
        String path = (String) uri;
        // For example "/FINDER/newLostPersonInstance/" matches by prefix, while
        // "/FINDER/viewLostPersonInstances/" with a slash matches nothing.
        return path.startsWith(NEW_LPI) || path.equals(VIEW_LPIS) || path.equals(DELETE_LPI)
                || path.equals(DELETE_SEARCH);
    }

    @Override
    public boolean filter(Message message) {
        // The unchecked cast relies on isApplicableTo having accepted this message first.
        String path = (String) message.getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString());
        if (path.startsWith(NEW_LPI)) {
            // The only branch whose result can let the message continue to later plugins.
            return createLostPersonInstance(message);
        }
        if (path.equals(VIEW_LPIS)) {
            reply(message, storagePlugin.getMetadataForAllLPIsAsJson());
            return false;
        }
        // The requester's peer id addresses the status replies; the LPI and search ids are set on
        // it only after parsing succeeds.
        StatusUpdateMessage status = new StatusUpdateMessage(null, null, null, message.getSource().getPeerId());
        UUID lpiId;
        UUID searchId = null;
        try {
            // String.valueOf turns missing metadata into "null", which fails UUID parsing and
            // takes the malformed-id reply rather than a NullPointerException; trim tolerates
            // whitespace around the id.
            lpiId = UUID.fromString(String.valueOf(message.getMetadata("lpiuuid")).trim());
            if (path.equals(DELETE_SEARCH)) {
                // Read only for a search deletion; for an LPI deletion searchId stays null, and
                // that null later selects which deletion runs.
                searchId = UUID.fromString(String.valueOf(message.getMetadata("searchuuid")));
            }
        } catch (IllegalArgumentException e) {
            status.addError("Error: malformed id", e);
            FinderUtils.generateErrorResponseForClient(orchestrator, status, message);
            return false;
        }
        status.setLpiId(lpiId);
        status.setSearchId(searchId);
        Lock lock;
        try {
            // The lock comes back already held, since the finally block below only unlocks it; a
            // ConcurrentModificationException means another writer holds it.
            lock = storagePlugin.getWriteLockForLostPersonInstance(lpiId);
        } catch (ConcurrentModificationException e) {
            status.addError("Someone else is editing this lost person instance", e);
            FinderUtils.generateErrorResponseForClient(orchestrator, status, message);
            return false;
        }
        // A null lock stands for an LPI the storage plugin does not have.
        if (lock == null) {
            status.addError("Error, unknown LPI", "LPI '" + lpiId + "' does not exist or has been deleted.");
            FinderUtils.generateErrorResponseForClient(orchestrator, status, message);
            return false;
        }
        try {
            if (searchId == null) {
                storagePlugin.removeLostPersonInstance(lpiId);
                FinderUtils.sendDoneUpdate(orchestrator, "Deleted lost person instance " + lpiId, status, message);
            } else {
                // The search is removed from the LPI object and from storage, and the changed LPI
                // is written back, all while the write lock is held.
                LostPersonInstance lpi = storagePlugin.getLostPersonInstance(lpiId);
                lpi.removeSearch(searchId);
                storagePlugin.removeSearch(lpiId, searchId);
                storagePlugin.updateLostPersonInstance(lpi);
                FinderUtils.sendDoneUpdate(orchestrator, "Deleted search " + searchId, status, message);
            }
        } catch (IOException e) {
            LOGGER.error("Unable to delete from {}", lpiId, e);
            status.addError("Error deleting from lost person instance " + lpiId, e);
            FinderUtils.generateErrorResponseForClient(orchestrator, status, message);
        } finally {
            // Runs after success, after an IOException, and after any runtime exception, so the
            // LPI's lock is never left held.
            lock.unlock();
        }
        // Delete requests always end here; the client has already been answered.
        return false;
    }

    /**
     * Sends the text to the source of the request.
     */
    protected void reply(Message request, String text) {
        // The reply has an empty-marker source and one destination, the requester's peer id, and
        // leaves through the external interface.
        Message reply = new Message(new StringPayload(text));
        reply.setSource(RogerConnection.getEmptyMarker());
        reply.addDestination(request.getSource().getPeerId());
        orchestrator.messageGenerated(reply, GeneratedMessageAction.EXTERNAL_INTERFACE);
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        // A new empty set on each call: the plugin needs no message attributes.
        return new HashSet<>();
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return new HashSet<>();
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        // Accepts string payloads and produces string payloads.
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        map.put(StringPayload.class, StringPayload.class);
        return map;
    }

    @Override
    public PluginGoal[] getGoals() {
        return new PluginGoal[] {PluginGoal.TRANSFORM_DATA_TYPE};
    }
}
