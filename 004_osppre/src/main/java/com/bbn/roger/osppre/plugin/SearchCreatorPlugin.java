/*
 * Handles /FINDER/newSearch requests that carry a JSON string body describing a search. It parses
 * the inputs and takes the write lock for the named lost person instance from the storage plugin.
 * It then loads that instance, caps the search time at the scenario end time, and builds either a
 * completed search or a recommended one. Finally it stores the search and the updated instance and
 * reports progress or errors to the client through FinderUtils. configure and initialize must run
 * first to supply the storage plugin, orchestrator and mapper. Each failure sends an error
 * response and returns false.
 */
package com.bbn.roger.osppre.plugin;

import com.bbn.landsar.utils.StatusUpdateMessage;
import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.osppre.core_interface.FinderConstants;
import com.bbn.roger.osppre.core_interface.FinderUtils;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.metsci.glimpse.util.geo.LatLonGeo;
import com.metsci.osppre.api.LostPersonInstance;
import com.metsci.osppre.api.OsppreApiUtils;
import com.metsci.osppre.api.groundMovement.MultiScenarioState;
import com.metsci.osppre.search.SearchInfo;
import com.metsci.osppre.search.SearchInputs;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FILTER plugin to create a search within a search scenario, based on the passed in SearchInputs
 * json object.
 */
@Plugin(author = "Jordan Avery",
        description = "Plugin to take in search inputs and return recommended search area",
        dependencies = {})
public class SearchCreatorPlugin implements FilterPlugin {

    // Configuration key whose String value names the utility plugin used for storage.
    public static final String SEARCH_STORAGE_PLUGIN_NAME = "search storage plugin name";
    private static final Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();
    private static final Set<AttributeDescription> REQ_ATTRS = new HashSet<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchCreatorPlugin.class);
    // getGoals returns a clone, so callers cannot change this shared array.
    private static final PluginGoal[] GOALS = new PluginGoal[]{PluginGoal.TRANSFORM_DATA_TYPE};

    private StoreScenariosAndSearchesPlugin storagePlugin;
    private Orchestrator orchestrator;
    private ObjectMapper mapper;

    static {
        // The storage plugin name is the one declared configuration attribute. REQ_ATTRS holds the
        // HTTP request attribute.
        CONFIG_ATTRS.add(new AttributeDescription(SEARCH_STORAGE_PLUGIN_NAME,
                "name of a plugin to store SearchScenarios and Searches", true, String.class, false));
        REQ_ATTRS.add(FinderConstants.HTTP_REQ_ATTR);
    }

    @Override
    public boolean filter(Message message) {
        // deserialize request
        String inputJson = ((StringPayload) message.getPayload()).getContent();
        // The status message starts with only the requester's peer id. The LPI id is added once
        // the inputs are parsed. The payload cast just above relies on isApplicableTo having
        // accepted only StringPayload messages.
        StatusUpdateMessage statusMessage = new StatusUpdateMessage(null, null,
                null, message.getSource().getPeerId());
        SearchInputs inputs;

        try {
            // Any IOException from Jackson, including malformed JSON, ends the request with an
            // error response before any lock is taken.
            inputs = mapper.readValue(inputJson, SearchInputs.class);
        } catch (IOException e) {
            LOGGER.error("Could not convert json to SearchInputs", e);
            statusMessage.addError("Error: Could not convert json to SearchInputs", e);
            FinderUtils.generateErrorResponseForClient(orchestrator, statusMessage, message);
            return false;
        }
        UUID uuid = inputs.getLpiId();
        // A missing LPI id is rejected before the lock is requested, since the id is the lock key.
        if (uuid == null) {
            LOGGER.error("Search inputs do not include a lost person instance id");
            statusMessage.addError("Error, missing LPI id",
                    "Search inputs do not include a lost person instance id.");
            FinderUtils.generateErrorResponseForClient(orchestrator, statusMessage, message);
            return false;
        }
        statusMessage.setLpiId(uuid);
        // lpiuuid, lpiName and later searchuuid are written onto the incoming request message.
        message.setMetadataValue("lpiuuid", uuid.toString());

        // name the LPI for the user
        String lpiName = (inputs.getName() == null ? "LPI Name" : inputs.getName());
        message.setMetadataValue("lpiName", lpiName);

        // get write permission on this LPI
        ReentrantReadWriteLock.WriteLock lock;
        try {
            // The storage plugin reports contention by throwing ConcurrentModificationException
            // and reports an unknown LPI by returning null. In both cases no lock is held, so
            // returning before the try below releases nothing.
            lock = storagePlugin.getWriteLockForLostPersonInstance(uuid);
        } catch (ConcurrentModificationException e) {
            statusMessage.addError("Someone else is editing this lost person instance",
                    "Someone else is editing this lost person instance, try again.");
            FinderUtils.generateErrorResponseForClient(orchestrator, statusMessage, message);
            return false;
        }
        if (lock == null) {
            statusMessage.addError("Error, unknown LPI", "LPI '" +
                    uuid.toString() + "' does not exist or has been deleted.");
            FinderUtils.generateErrorResponseForClient(orchestrator, statusMessage, message);
            LOGGER.warn("Unknown LPI", "LPI '" +
                    uuid.toString() + "' does not exist or has been deleted.");
            return false;
        }
        // From here on, the finally block unlocks on every return, whether the request succeeded
        // or failed.
        try {
            // load LPI
            LOGGER.debug("Loading information for {}", uuid);
            LostPersonInstance lpi;
            try {
                // An I/O failure and a null result are reported separately. A lock can be handed
                // out for an id whose instance then fails to load.
                lpi = storagePlugin.getLostPersonInstance(uuid);
            } catch (IOException e) {
                LOGGER.error("Error loading LPI {}", uuid, e);
                statusMessage.addError("Error: Unable to load lost person instance", e);
                FinderUtils.generateErrorResponseForClient(orchestrator, statusMessage, message);
                return false;
            }
            if (lpi == null) {
                statusMessage.addError("Error: Unrecognized Lost Person Instance!", "Error: "
                        + "Unrecognized UUID: " + uuid);
                FinderUtils.generateErrorResponseForClient(orchestrator, statusMessage, message);
                LOGGER.error("Unrecognized uuid: {}", uuid);
                return false;
            }
            LOGGER.debug("{} has {} searches already.", uuid, lpi.getMultiScenarioState().getSearches().size());

            // check search parameters
            // check if search time is after scenario completion time;
            // if so, change search start time to scenario completion time
            long time = inputs.getTime();
            MultiScenarioState mss = lpi.getMultiScenarioState();
            long endTime = mss.calcEndTime();
            // The search time is capped at the scenario end time. For example, time=5000 with
            // endTime=4000 gives a warning and time=4000. The capped value is also written back
            // into inputs, so search creation sees it.
            if (time > endTime) {
                statusMessage.addWarning("Search time=" + time + " after scenario end time. " +
                        "Using scenario end time=" + endTime + " as search time");
                LOGGER.warn("Search time={} after scenario end time. "
                                + "Using scenario end time={} as search time",
                        time, endTime);
                time = endTime;
                inputs.setTime(time);
            }
            
            // generate search
            SearchInfo searchInfo;
            // A completed search needs a non-empty coordinate list. This branch sends no
            // in-progress update and catches nothing from addCompletedSearch.
            if (inputs.getIsCompleted()) {
                // a completed search needs a non-empty coordinates list
                List<LatLonGeo> coordinates = inputs.getCoordinates();
                if (coordinates == null || coordinates.isEmpty()) {
                    statusMessage.addError("Error creating completed search", "Null or empty coordinates: " + coordinates);
                    FinderUtils.generateErrorResponseForClient(orchestrator, statusMessage, message);
                    LOGGER.error("Null or empty coordinates for completed search inputs: {}", inputs);
                    return false;
                }
                // coordinates were valid, create completed search
                searchInfo = lpi.addCompletedSearch(inputs);
            } else {
                // if the search isn't complete, create a new search
                double sweepWidth = inputs.getSearchParameters().getSweepWidthKm();
                // Sweep width must be strictly positive. 0.0 or any negative value ends the
                // request with an error.
                if (sweepWidth <= 0.0) {
                    statusMessage.addError("Error creating search", "Invalid sweepWidth" + sweepWidth + " (km)");
                    FinderUtils.generateErrorResponseForClient(orchestrator, statusMessage, message);
                    LOGGER.error("Invalid sweep width: {}", sweepWidth);
                    return false;
                }

                // send first status update
                statusMessage = FinderUtils.sendInProgressUpdate(orchestrator,
                        "Generating search", statusMessage);

                // call recommendSearch to make search
                try {
                    // The in-progress update just above replaces statusMessage with the object it
                    // returns, so later warnings and errors are added to that object.
                    LOGGER.info("Recommending search");
                    // IOException, IllegalArgumentException and NullPointerException are all
                    // turned into a null result, which the shared check below reports.
                    searchInfo = lpi.recommendSearch(inputs);
                } catch (IOException | IllegalArgumentException | NullPointerException e) {
                    searchInfo = null;
                    LOGGER.error("Unable to create search", e);
                }
            }

            // handle case where search creation fails
            if (searchInfo == null) {
                // A null result from either branch ends up here.
                LOGGER.warn("Unable to create search with given inputs: {}", inputs);
                statusMessage.addError("Error, unable to create search with given inputs.",
                        "Inputs: " + inputs.toString());
                FinderUtils.generateErrorResponseForClient(orchestrator, statusMessage, message);
                return false;
            }
            // The new search id is recorded on the request message before storing.
            message.setMetadataValue("searchuuid", searchInfo.getSearchId().toString());
            // store search and LPI
            try {
                // The search is stored first, then the updated instance. An IOException from
                // either step gives the same error response.
                storagePlugin.storeSearch(uuid, searchInfo);
                storagePlugin.updateLostPersonInstance(lpi);
            } catch (IOException e) {
                LOGGER.error("Error updating lost person instance {}", uuid, e);
                statusMessage.addError("Error updating lost person instance " + uuid.toString(), e);
                FinderUtils.generateErrorResponseForClient(orchestrator, statusMessage, message);
                return false;
            }
            // The success text, with this search's and the cumulative probability of detection, is
            // only logged. The client gets the short message.
            String shortMessage = "Created Search for LPI " + lpi.getMetadata().getName();
            String successMessage = shortMessage + ". " +
                    "Probability of detection: " + searchInfo.getPdThisSearch() + " " +
                    "Cumulative probability of detection: " + lpi.getCumulativeProbabilityOfDetection();
            LOGGER.debug(successMessage);

            // report the created search to the client
            FinderUtils.sendInProgressUpdate(orchestrator, shortMessage, statusMessage);

            // true is returned only after the search and the instance were both stored.
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
        try {
            // A null context, a null manager, or a plugin that is not a
            // StoreScenariosAndSearchesPlugin all become InsufficientConfigurationException.
            String storagePluginName = (String) configurationOptions.get(SEARCH_STORAGE_PLUGIN_NAME);
            if (context.getUtilityPluginManager() == null) {
                throw new NullPointerException("Utility Plugin Manager is null!");
            }
            storagePlugin =
                    (StoreScenariosAndSearchesPlugin) context.getUtilityPluginManager()
                            .getPluginByName(storagePluginName);
        } catch (ClassCastException | NullPointerException e) {
            throw new InsufficientConfigurationException("Error getting search storage plugin "
                    + "from utility plugin manager", e);
        }
        // The orchestrator is read after the storage lookup and is not checked for null here.
        orchestrator = context.getOrchestrator();
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIG_ATTRS;
    }

    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        boolean containsRequestPrefix = false;

        // The request must have URI metadata starting with /FINDER/newSearch. This is a prefix
        // match, so "/FINDER/newSearchX" also qualifies.
        if (message.containsMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString())) {
            String requestString = new String((String)message.getMetadata(
                    HttpRequestMetadata.HTTP_REQUEST_URI.toString()));
            LOGGER.debug("Request string: {}", requestString);
            containsRequestPrefix = requestString.startsWith("/FINDER/newSearch");
        }

        // isAssignableFrom also accepts subclasses of StringPayload. Both conditions must hold for
        // the message to be applicable.
        boolean stringPayload = StringPayload.class.isAssignableFrom(message.getPayload().getClass());
        LOGGER.debug("Message contains request prefix: {}, message is string payload: {}",
                containsRequestPrefix, stringPayload);
        return containsRequestPrefix && stringPayload;
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        // Builds a new map on every call that maps StringPayload to itself.
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        map.put(StringPayload.class, StringPayload.class);
        return map;
    }

    @Override
    public PluginGoal[] getGoals() {
        return GOALS.clone();
    }

    @Override
    public void initialize() throws RogerInstantiationException {
        // filter parses with this mapper, so initialize must run before any message is filtered.
        mapper = OsppreApiUtils.buildObjectMapper();
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return REQ_ATTRS;
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        // A fresh empty set on each call: this plugin declares no generated attributes.
        return new HashSet<>();
    }

}
