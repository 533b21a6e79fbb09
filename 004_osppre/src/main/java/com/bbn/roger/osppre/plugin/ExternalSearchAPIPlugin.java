/*
 * Handles JSON API requests arriving on messages whose HTTP request URI starts with the external
 * search API path. It reads the msgType field, dispatches on it, and sends replies to the
 * requesting peer through the orchestrator. Registered search assets are kept keyed to their peer
 * addresses, along with search inputs and pending client status messages per search id. A
 * SearchRequest fills these, and the later SearchUpdate for the same id uses them to store the
 * search on the lost person instance via the storage plugin, then notifies the original client.
 * configure supplies the storage plugin and orchestrator and initialize supplies the JSON mapper;
 * service needs both. PositionUpdate, PointOfInterest and successful SearchUpdate messages are
 * rewritten or tagged and let through, while other requests only produce replies.
 */
package com.bbn.roger.osppre.plugin;

import com.bbn.landsar.geospatial.AreaData;
import com.bbn.landsar.geospatial.BoundingBox;
import com.bbn.landsar.motionmodel.DistOrMap;
import com.bbn.landsar.motionmodel.ProbabilityDistribution;
import com.bbn.landsar.searchtheory.ContainmentMap;
import com.bbn.landsar.searchtheory.ContainmentMappingInternalRep;
import com.bbn.landsar.utils.StatusUpdateMessage;
import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.HttpRequestMetadata;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.osppre.ChatMessageCreator;
import com.bbn.roger.osppre.api.Ack;
import com.bbn.roger.osppre.api.DeleteSearches;
import com.bbn.roger.osppre.api.ElevationGrid;
import com.bbn.roger.osppre.api.Error;
import com.bbn.roger.osppre.api.PointOfInterest;
import com.bbn.roger.osppre.api.PositionUpdate;
import com.bbn.roger.osppre.api.ProbabilityDistributionRequest;
import com.bbn.roger.osppre.api.ProbabilityUpdate;
import com.bbn.roger.osppre.api.SearchAsset;
import com.bbn.roger.osppre.api.SearchRequest;
import com.bbn.roger.osppre.api.SearchUpdate;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.metsci.glimpse.util.geo.LatLonGeo;
import com.metsci.osppre.api.LostPersonInstance;
import com.metsci.osppre.api.OsppreApiUtils;
import com.metsci.osppre.api.groundMovement.MultiScenarioState;
import com.metsci.osppre.groundMovement.AreaDataManager;
import com.metsci.osppre.search.BasicPathSearch;
import com.metsci.osppre.search.RecommendedSearchArea;
import com.metsci.osppre.search.SearchGenerationParameters;
import com.metsci.osppre.search.SearchInfo;
import com.metsci.osppre.search.SearchInputs;
import com.metsci.osppre.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author = "BBN",
description = "A plugin to expose websockets API to external systems",
dependencies = { "osppre-core-2.0.2.jar", "glimpse-util-3.1.0.jar", "jgrapht-core-1.3.1.jar", "gdal-1.7.2.jar", "allAdapters-0.0.1.jar",
"commons-io-2.6.jar", "worldwind.jar", "joda-time-2.3.jar" })
public class ExternalSearchAPIPlugin implements FilterPlugin {
	// Used when the "search storage plugin name" option is absent; whatever plugin is found under
	// this name is cast to StoreScenariosAndSearchesPlugin.
	private static final String DEFAULT_SCENARIO_AND_SEARCHES_STORAGE_PLUGIN = "StoreScenariosAndSearchesPlugin";	
	// Milliseconds in an hour; converts search durations given in hours into millisecond offsets
	// from a start time.
	static final long ONE_HOUR = 60 * 60 * 1000;
	// Step between successive probability distribution snapshots, so one snapshot per hour of the
	// requested span.
	static final long INTERVAL = ONE_HOUR; 

	// Set in configure; every lost person instance read, write, lock and search store in this
	// class goes through it.
	private StoreScenariosAndSearchesPlugin storagePlugin;
	protected Orchestrator orchestrator;

	public static final String MSG_TYPE = "msgType";
	private final static Logger LOGGER = LoggerFactory.getLogger(ExternalSearchAPIPlugin.class);
	private final static Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();
	// Last plugin object to run initialize, returned by getInstance; a second initialize replaces
	// it and logs a warning.
	private static ExternalSearchAPIPlugin instance = null;
	// Registered assets mapped to the peer that registered them; search requests for an asset are
	// sent to that peer, and lookups by asset id scan the key set.
	protected Map<SearchAsset, AddressableEntity<?>> searchAssets = new ConcurrentHashMap<>();
	// Search inputs built when a SearchRequest is accepted, keyed by search id, and read back when
	// the SearchUpdate for that id arrives.
	protected Map<UUID, SearchInputs> requestedSearches = new ConcurrentHashMap<>();
	protected ObjectMapper mapper;
	private MetadataUtils metadataUtil;
	// Optional fixed path from configuration; when non-empty it replaces the recommended search
	// area for every SearchRequest.
	List<LatLonGeo> searchPath = null;
	// Status message and requesting peer per search id; put by a SearchRequest and removed by
	// sendStatusUpdateMessage when the matching SearchUpdate is processed.
	private Map<UUID, Pair<StatusUpdateMessage, AddressableEntity<?>>> clientSearchRequests = new ConcurrentHashMap<>();
		
	public static final int TEN_THOUSAND_FEET_IN_METERS = 3048;
	// Altitude, in metres, given to configured search path points and to points of a path built
	// from a recommended search.
	public static final double DEFAULT_ALTITUDE = TEN_THOUSAND_FEET_IN_METERS;

	public static final String SEARCH_PATH = "search path";
	
	static {
		// Both options are described as optional strings; configure falls back to a default name
		// or to recommended search areas when they are missing.
		CONFIG_ATTRS.add(new AttributeDescription("search storage plugin name", 
				"name of a plugin to store SearchScenarios and Searches", false, 
				String.class, false));
		CONFIG_ATTRS.add(new AttributeDescription(SEARCH_PATH, 
				"search path to send for testing, in Decimal Degrees. For two points, this should be four values: Lat, Lon, lat, lon", false, 
				String.class, false));
	}

	@Override
	public void configure(Map<String, Object> configurationOptions, PluginContext context)
			throws InsufficientConfigurationException {

		// The storage plugin name falls back to the default, and the lookup result is logged as-is
		// before being used by later requests.
		String storagePluginName = (String) configurationOptions.get("search storage plugin name");
		if(storagePluginName == null) {
			storagePluginName = DEFAULT_SCENARIO_AND_SEARCHES_STORAGE_PLUGIN;
		}

		storagePlugin = (StoreScenariosAndSearchesPlugin) context.getUtilityPluginManager().getPluginByName(storagePluginName);
		LOGGER.info("Loaded storage plugin with name {} from utility manager. Result: {}",
				storagePluginName, storagePlugin);
		orchestrator = context.getOrchestrator();
		
		if(configurationOptions.containsKey(SEARCH_PATH)) {
		    String latLonString = (String) configurationOptions.get(SEARCH_PATH);
		    if(latLonString != null) {
		        // Values are comma-separated and taken in lat, lon pairs, e.g.
		        // "40.0,-75.0,40.1,-75.1" gives the points (40.0, -75.0) and (40.1, -75.1);
		        // Double.parseDouble ignores spaces around each value.
		        String[] latLons = latLonString.split(",");
		        // Fewer than four values or an odd count only logs an error and leaves searchPath
		        // null, so recommended search areas are used instead.
		        if(latLons.length < 4 || latLons.length % 2 != 0) {
		            LOGGER.error("At least two points are required for the search path, and there must be an even number of values.");
		        } else {
		            searchPath = new ArrayList<>();
		            // The index advances by two inside the try block; any value that is not a
		            // number aborts configuration with InsufficientConfigurationException.
		            for(int i = 0; i < latLons.length;) {
		                try {
		                    double lat = Double.parseDouble(latLons[i]);
		                    double lon = Double.parseDouble(latLons[i+1]);
		                    searchPath.add(LatLonGeo.fromDeg(lat, lon, DEFAULT_ALTITUDE));
		                    i += 2; 
		                } catch (NumberFormatException e) {
		                    throw new InsufficientConfigurationException("Error parsing lat/lon Initial Geo Location", e);
		                }
		            }
		            LOGGER.debug("Set Search Path: {}", searchPath);
		        }
		    }
		}
	}

	@Override
	public void initialize() throws RogerInstantiationException {
		// The mapper is built here rather than in configure, so JSON handling in service relies on
		// initialize having run.
		mapper = OsppreApiUtils.buildObjectMapper();
		try {
			metadataUtil = MetadataUtils.getInstance();
		} catch (IOException e) {
			throw new RogerInstantiationException(e);
		}

		if(instance != null) {
			LOGGER.warn("Overwriting ExternalSearchAPIPlugin static instance. Was: {}, Changing to: {}", instance, this);
		}
		instance = this;
	}

	// Replies to the peer that sent the incoming message; a NullPointerException raised while
	// resolving or sending to that peer is logged and the reply is dropped.
	protected void sendResponseMessage(Message incomingMessage, Payload<?> responsePayload) {
		try {
			sendResponseMessage(responsePayload, incomingMessage.getSource().getPeerId());
		} catch (NullPointerException e) {
			LOGGER.error("ROGER Connection didn't have a peer id to send response to. ROGER Connection: {}", incomingMessage.getSource());
		}

	}
	
	// Builds a fresh message with the empty-marker source and a single destination and hands it to
	// the orchestrator as an external-interface message.
	protected void sendResponseMessage(Payload<?> responsePayload, AddressableEntity<?> dest) {
		Message reply = new Message();
		reply.setSource(RogerConnection.getEmptyMarker());
		reply.addDestination(dest);
		reply.setPayload(responsePayload);
		orchestrator.messageGenerated(reply, GeneratedMessageAction.EXTERNAL_INTERFACE);
		
	}


	// String payloads are parsed from their text and all other payloads from their bytes; a null
	// tree becomes an IOException instead of being returned.
	protected JsonNode parseJson(Message msg) throws IOException, JsonParseException {
		JsonNode jsonTree = null;
		if(msg.getPayload() instanceof StringPayload) {
			String data = (String) msg.getPayload().getContent();
			jsonTree = mapper.readTree(data);
		} else {
			jsonTree = mapper.readTree(msg.getPayload().getBytes());
		}
		if(jsonTree == null) {
			throw new IOException("No input to parse");
		}
		return jsonTree;
	} 

	// Dispatches one API message by msgType and returns what filter returns: true only for
	// PositionUpdate, PointOfInterest and a SearchUpdate that was stored, so that message
	// continues, and false where only a reply is sent. Mapping failures in convertValue and bad
	// UUID strings raise IllegalArgumentException, which the outer catch turns into an error
	// reply.
	public boolean service(Message msg) throws IOException {
		try {
			JsonNode jsonTree;
			try {
				jsonTree = parseJson(msg);
			} catch (JsonParseException e) {
				String errorMsg = "Error parsing json: " + e.getMessage() ;
				sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Error(errorMsg))));
				LOGGER.error("Error parsing json:", e);
				return false;
			}

			// findValue searches nested objects as well, so a msgType field inside a child object
			// also matches when the top level has none.
			JsonNode type = jsonTree.findValue(MSG_TYPE);
			if(type == null) {
				LOGGER.error("No field '{}', in message {}", MSG_TYPE, msg.printMetadata());
				String errorMsg = "Missing requried field: '" + MSG_TYPE + "'";
				sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Error(errorMsg))));
				return false;
			}

			final String msgType = type.asText();
			LOGGER.info("Message type: {}", msgType);

			// Every request is marked as JSON before dispatch; the CoT cases overwrite this with
			// the CoT MIME type.
			msg.setMetadataValue("MIME_Type", metadataUtil.getMimeType(".json"));

			switch(msgType) {
				case "SearchAsset": {
					SearchAsset asset = mapper.convertValue(jsonTree, SearchAsset.class);
					// The asset object itself is the key, so registering an equal asset again
					// replaces its peer address, depending on SearchAsset's equality.
					searchAssets.put(asset, msg.getSource().getPeerId());

					LOGGER.info("registered search asset: {}", asset);
					sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Ack("got SearchAsset with id " + asset.getAssetId()))));
					return false;
				} 
				
				case "SearchRequest": {
					SearchRequest req = mapper.convertValue(jsonTree, SearchRequest.class);
					LOGGER.info("SearchRequest: {}", req);
					UUID assetID = req.getAssetId();
					SearchAsset requestedAsset = null;
					UUID requestId = null;
					// Created before the asset lookup because it is sent back to the client in
					// both outcomes, carrying either the error or the summary.
					StatusUpdateMessage statusMsg = new StatusUpdateMessage(
					        req.getLpiId(), req.getSearchId(), requestId, msg.getSource().getPeerId());
					for(SearchAsset sat : searchAssets.keySet()) {
						if(sat.getAssetId().equals(assetID)) {
							requestedAsset = sat; 
							break;
						}
					}
					
					if(requestedAsset == null) {
						statusMsg.addError("No asset with UUID: " + assetID, "No asset with UUID: " + assetID + "\nHave assets: " + getSearchAssetsAsJSON());
					} else {	
						//Use searchPath if defined, otherwise call to create search area 
						SearchInputs searchInputs = createSearchInputsFromSearchRequest(req);
						// The search area is filled in before the request is forwarded, so the
						// asset receives either the configured path or the two-point path built
						// from a recommendation.
						req.setSearchArea(determineSearchArea(req, searchInputs));
						statusMsg.setSummary("Requested Search Asset");
						
						// remember the requesting client so the later search update can be reported back
						clientSearchRequests.put(req.getSearchId(), new Pair<StatusUpdateMessage, AddressableEntity<?>>(statusMsg, msg.getSource().getPeerId()));
						// Kept so the SearchUpdate for this search id can reuse these generation
						// parameters when the executed search is stored.
						requestedSearches.put(req.getSearchId(), searchInputs);
						// Sends the request to the asset's registered peer and marks the asset
						// unavailable.
						sendSearchRequestMessage(req, requestedAsset);
					}
					// The client always receives the status message, whether it records an unknown
					// asset or a tasked one.
					sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(statusMsg)));
					return false; 
				} 
				
				case "PositionUpdate": {
					// for now let's make all the position updates SAT ones
					PositionUpdate posU = mapper.convertValue(jsonTree, PositionUpdate.class);
					LOGGER.info("Got position update message: {}", posU);
					
					// The CoT message is tagged with the first registered asset's id, or a random
					// id when none is registered.
					LatLonGeo position = posU.getPosition();
					String cotMsg = ChatMessageCreator.createSimpleCoTForType(
					        posU.getCallsign(), position.getLatDeg(), position.getLonDeg(), 
					        position.getAltitude(), ChatMessageCreator.TYPE_FRIENDLY_AIR_CSAR, getSearchAssetUUID());
					// The incoming message is rewritten in place and true is returned so the CoT
					// version continues onward rather than a new message being sent.
					msg.setPayload(new StringPayload(cotMsg));
					
					// Set message content type to cot.
					msg.setMetadataValue("MIME_Type", metadataUtil.getMimeType(".cot"));
					LOGGER.debug("CoT Message content: {}",cotMsg);
					LOGGER.debug("CoT Message metadata: {}", msg.getMetadataReadOnly());
					return true; 
				} 
				
				case "PointOfInterest": {
					PointOfInterest poi = mapper.convertValue(jsonTree, PointOfInterest.class);
					LOGGER.info("Got point of interest message: {}", poi);
					
					LatLonGeo location = poi.getPosition();
					String humanReadableType = poi.getPointType(); // e.g. IED
                    String cotType = ChatMessageCreator.getCotType(humanReadableType);
					// A missing detail becomes an empty string, and each point of interest gets a
					// freshly generated random uid.
					String details = poi.getDetail() != null ? poi.getDetail() : "";
					String poiCotMsg = ChatMessageCreator.createCoTPoIMessgae(
							poi.getCallsign(), location.getLatDeg(), location.getLonDeg(), cotType,
							UUID.randomUUID().toString(), details);
					msg.setPayload(new StringPayload(poiCotMsg));
					
					// Set message content type to cot.
					msg.setMetadataValue("MIME_Type", metadataUtil.getMimeType(".cot"));
					LOGGER.debug("CoT Message content: {}",poiCotMsg);
					LOGGER.debug("CoT Message metadata: {}", msg.getMetadataReadOnly());
					// The sender is acknowledged with the generated CoT text, and the rewritten
					// message is also let through by returning true.
					sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Ack("got PointOfInterest. CoT=" + String.format("%s", poiCotMsg)))));
					
					return true; 
				} 
				
				case "SearchUpdate": {
					SearchUpdate searchU = mapper.convertValue(jsonTree, SearchUpdate.class);
					LOGGER.info("Got search update message: {}", searchU);
					
					UUID lpiId = searchU.getLpiId();
					UUID searchId = searchU.getSearchId();					
					long searchTime = searchU.getStartTime();

					// A search id is required because it keys both the stored search inputs and
					// the pending client notification.
					if(searchId == null) {
						String errorMsg = "SearchUpdate missing searchId";
						LOGGER.error(errorMsg);
						sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Error(errorMsg))));
						return false;
					}

					// A null lock is treated as an unknown lost person instance. The lock is only
					// unlocked here, in finally, so the storage plugin returns it already held;
					// every exit from the try block, including the early return below, releases
					// it.
					java.util.concurrent.locks.Lock writeLock = storagePlugin.getWriteLockForLostPersonInstance(lpiId);
					if(writeLock != null) {
						BasicPathSearch search;
						SearchInputs searchInputs;
						double cpod;
						try {					
							LostPersonInstance lpi = storagePlugin.getLostPersonInstance(lpiId);
							
							List<LatLonGeo> updatedSearchPath = searchU.getSearchArea();
							// An empty path is rejected before validation, which divides by the
							// number of points.
							if(updatedSearchPath.isEmpty()) {
								String errorMsg = "Empty search area " + searchU.toString(); 
								LOGGER.error(errorMsg);
								sendResponseMessage(msg,new StringPayload(
								        mapper.writeValueAsString(new Error(errorMsg))));
								return false;
							}

							// Validation only logs the start time check and the share of points
							// inside the bounding box; it never rejects the search.
							searchValidation(lpi, searchTime, updatedSearchPath);
							
							// The end time is start plus duration in hours times ONE_HOUR; e.g.
							// start 0 and duration 1.5 give 5,400,000 ms. Half of the sweep width
							// is passed as the last argument, so a 200 m sweep becomes 100.
							search  = new BasicPathSearch(
							        updatedSearchPath, searchTime, 
							        (long)(searchTime + searchU.getDuration() * ONE_HOUR), 
							        searchU.getSensorPos(), (searchU.getSweepWidth()/2.0));
							search.setSearchId((searchU.getSearchId()));

							// Update the search Generation parameters in the LPI
							searchInputs = requestedSearches.get(searchU.getSearchId());
							if(searchInputs == null) {
							    LOGGER.warn("Didn't find searchInputs for searchId: {}", searchU.getSearchId());
							    searchInputs = new SearchInputs(lpiId, searchTime, new SearchGenerationParameters(), search.isCompleted());
							}
							SearchGenerationParameters searchGenerationParameters = searchInputs.getSearchParameters();
							if(searchGenerationParameters == null) {
								searchGenerationParameters = new SearchGenerationParameters();
								searchInputs.setSearchParameters(searchGenerationParameters);
							}

							// The stored parameters are overwritten with what was actually flown;
							// the sweep width goes from metres to kilometres, e.g. 200 becomes
							// 0.2.
							searchInputs.setTime(searchTime);
							searchGenerationParameters.setTimeOnStationHrs(searchU.getDuration());
							searchGenerationParameters.setSweepWidthKm(searchU.getSweepWidth()/1000.0);
							search.setSearchGenerationParameters(searchGenerationParameters);

							// The search is added to the instance, stored, and the instance saved,
							// all under the lock; the cumulative probability is read afterwards so
							// it includes this search.
							SearchInfo searchInfo = lpi.addSearch(searchInputs, search);							
							storagePlugin.storeSearch(lpiId, searchInfo);		
							storagePlugin.updateLostPersonInstance(lpi);
							
							cpod = lpi.getCumulativeProbabilityOfDetection();
							LOGGER.info("Cumulative probability of detection: {}", cpod);
							sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new ProbabilityUpdate(searchU.getLpiId(), cpod))));
						} finally {
							writeLock.unlock();
						}
						
						// Runs after the lock is released; it notifies the client that made the
						// original SearchRequest, if one is recorded for this search id.
						sendStatusUpdateMessage(search, cpod);
						long end = (long) ((searchInputs.getTime() + (searchInputs.getSearchParameters().getTimeOnStationHrs()*ONE_HOUR)));
					
					} else {
						String errorMsg = "No Such LPI: " + lpiId;
						LOGGER.error(errorMsg);
						sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Error(errorMsg))));
						return false;
					}

					// The forwarded message carries the instance id in its lpiuuid metadata.
					msg.setMetadataValue("lpiuuid", lpiId.toString());
					return true;
				}
				case "DeleteSearches": {
					return deleteSearch(msg, jsonTree);
				}
				
				case "getLostPersonInstances": {
					// The storage plugin's metadata JSON is parsed, tagged with msgType
					// LostPersonInstances and returned; the cast requires the JSON root to be an
					// object.
					String jsonFromStorage = storagePlugin.getMetadataForAllLPIsAsJson();
					LOGGER.info("JSON Metadata: {}", jsonFromStorage);

					JsonNode tree = mapper.readTree(jsonFromStorage);
					LOGGER.info("JSON Metadata as a tree. Nodetype={}: {}", tree.getNodeType(), tree);
					ObjectNode treeObject = (ObjectNode) tree;
					treeObject.put(MSG_TYPE, "LostPersonInstances"); 
					sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(treeObject)));
					return false;
				} 
				
				case "getElevationGrid": {
				    // The parameter name is matched exactly, including its case; a value that is
				    // not a valid UUID ends in the IllegalArgumentException handler.
				    JsonNode node = jsonTree.get("areaDataid");
				    if(node == null) {
				        sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Error("Missing 'areaDataid' parameter"))));
				        return false;
				    }
					UUID areaDataId = UUID.fromString(node.textValue());
					AreaData areaData = AreaDataManager.loadAreaData(areaDataId);
					if(areaData == null) {
						sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Error("Unknown area data id: " + areaDataId))));
						return false;
					}
					// Elevation data is sent as a JSON byte payload rather than a string payload.
					sendResponseMessage(msg,new ByteArrayPayload(mapper.writeValueAsBytes(new ElevationGrid(areaData.getElevationData().getElevationData()))));
					return false;
				} 
				
				case "getProbabilityDistribution": {
					ProbabilityDistributionRequest request = mapper.convertValue(jsonTree, ProbabilityDistributionRequest.class);
					UUID id = request.getLpiId();
					LOGGER.debug("LPI ID: {}", id);
					LostPersonInstance lpi = storagePlugin.getLostPersonInstance(id);
					LOGGER.debug("Found lost person instance");
					if(lpi != null) {
						// Sends one reply per hour step from start to end time, and nothing is
						// broadcast.
						sendProbabilityDistributions(msg, lpi, request.getStartTime(), request.getEndTime());
						LOGGER.debug("sent distributions");
						return false; // just send it to clients, don't broadcast
					}else {
						String errorMsg = "No Such LPI: " + id;
						LOGGER.error(errorMsg);
						sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Error(errorMsg))));
					}
				} break;
				
				default: {
					String errorMsg = "Unrecognized API request: " + msgType;
					LOGGER.error(errorMsg);
					sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Error(errorMsg))));
					return false;
				}
			}

			return false;
		} catch (IllegalArgumentException e) {
	     	// Reports mapping and argument errors from any case to the sender as a JSON parsing
	     	// error.
	     	LOGGER.error("Illegal Argument Exception: ", e);
	     	sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Error("Error parsing Json: " + e.getMessage()))));
	     	return false;
	    }
	}

	// Returns a copy of the configured path when one is set. Otherwise it asks the lost person
	// instance for a recommended search under its write lock, converts that to a two-point path,
	// and removes the recommendation again so it is not kept as one of the instance's searches. An
	// unknown instance, with a null lock, yields an empty list.
	private List<LatLonGeo> determineSearchArea(SearchRequest req, SearchInputs searchInputs) throws IOException {
		List<LatLonGeo> searchArea = new ArrayList<>();
		
		if(searchPath != null && !searchPath.isEmpty() ) {
			LOGGER.debug("Using searchPath from configuration");
			searchArea.addAll(searchPath);
		} else {
			UUID lpiId = req.getLpiId();

			java.util.concurrent.locks.Lock writeLock = storagePlugin.getWriteLockForLostPersonInstance(lpiId);
			if(writeLock != null) {
				try {					
					LostPersonInstance lpi = storagePlugin.getLostPersonInstance(lpiId);
					SearchInfo info = lpi.recommendSearch(searchInputs);
					LOGGER.info("Recommended search has probability of detection: {}", info.getPdThisSearch());
					searchArea.addAll(getSearchPathFromSuggestedSearch(info, DEFAULT_ALTITUDE));
					lpi.removeSearch(info.getSearchId());
				} finally {
					writeLock.unlock();
				}
			}
		}
		return searchArea;
	}
	
	// Builds a two-point straight path through the centre of the recommended area. The points'
	// latitude and longitude extents are measured, and the path runs across whichever axis has an
	// extent closer to the sweep width. E.g. with a sweep of 1000 m, a north-south extent of 1200
	// m and an east-west extent of 5000 m, |200| < |4000| gives a west-to-east path at the centre
	// latitude.
	private List<LatLonGeo> getSearchPathFromSuggestedSearch(SearchInfo info, double altitude) {
		RecommendedSearchArea recArea = info.getSearchArea();
		LatLonGeo center = recArea.getLocation();
		List<LatLonGeo> points = recArea.getRepresentativePoints();
		LOGGER.info("Recommended search: {}", points);
		
		double minLat = Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;
		// -Double.MAX_VALUE is the lowest starting value, since Double.MIN_VALUE is the smallest
		// positive double; with no points the extremes keep these starting values.
		double maxLat = -Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		
		for(LatLonGeo point: points) {
			double lat = point.getLatDeg();
			if(lat < minLat) {
				minLat = lat;
			} 
			if(lat > maxLat) {
				maxLat = lat;
			}
			double lon = point.getLonDeg();
			if(lon < minLon) {
				minLon = lon;
			} 
			if(lon > maxLon) {
				maxLon = lon;
			}
		}
		
		LOGGER.info("Bounds for recommended search: {}, {}, {}, {}", minLat, maxLat, minLon, maxLon);
		double sweepWidthM = info.getSearchParameters().getSweepWidthKm() * 1000;
		LatLonGeo northCenter = new LatLonGeo(maxLat, center.getLonDeg(), altitude);
		LatLonGeo southCenter = new LatLonGeo(minLat, center.getLonDeg(), altitude);
		LatLonGeo westCenter = new LatLonGeo(center.getLatDeg(), minLon, altitude);
		LatLonGeo eastCenter = new LatLonGeo(center.getLatDeg(), maxLon, altitude);

		// The north-south extent is measured along the centre longitude and the east-west extent
		// along the centre latitude.
		double nsDist = new LatLonGeo(minLat, center.getLonDeg()).getDistanceTo(northCenter);
		double ewDist = new LatLonGeo(center.getLatDeg(), minLon).getDistanceTo(new LatLonGeo(center.getLatDeg(), maxLon));
		LOGGER.info("sweepWidthM: {} nsDist: {}, ewDist: {}", sweepWidthM, nsDist, ewDist);
		
		// TODO: is this good enough as just a two point search path? May want three 
		// points if closest distance is less than sweep width
		List<LatLonGeo> searchPoints = new ArrayList<>();
		if(Math.abs(nsDist - sweepWidthM) < Math.abs(ewDist - sweepWidthM)) {
			// east / west search path
			searchPoints.add(westCenter);
			searchPoints.add(eastCenter);
		} else {
			// north / south search path
			searchPoints.add(northCenter);
			searchPoints.add(southCenter);
		}
		
		return searchPoints;
	}

	// Returns the id of the first registered asset, or a random id when none is registered; with
	// several assets, which one comes first depends on ConcurrentHashMap's iteration order.
	private UUID getSearchAssetUUID() {
		if(searchAssets.isEmpty()) {
			LOGGER.warn("No search assets registered");
			return UUID.randomUUID();
		}

		if(searchAssets.size() > 1) {
			LOGGER.warn("multiple search assets registered");
		}
		
		SearchAsset asset = searchAssets.keySet().iterator().next();
		return asset.getAssetId();
		
	}

	// Removing the entry means each SearchRequest client is notified at most once; the saved
	// status message is reused, given the cumulative probability as its summary and set to state
	// 2.
	private void sendStatusUpdateMessage(BasicPathSearch search, double cpod) {
		Pair<StatusUpdateMessage, AddressableEntity<?>> clientInfo= clientSearchRequests.remove(search.getSearchId());
		if(clientInfo == null) {
			LOGGER.warn("No client info stored for searchId: {}", search.getSearchId());
		} else {
			try {
				LOGGER.debug("Sending update to client at: {}", clientInfo.getSecond());
				StatusUpdateMessage statusUpdateMsg = clientInfo.getFirst();
				statusUpdateMsg.setSummary("Search asset tasked. Cumulative Probability of success: " + cpod);
				statusUpdateMsg.setState((short)2);
				sendResponseMessage(new StringPayload(mapper.writeValueAsString(statusUpdateMsg)), 
				        clientInfo.getSecond());
			} catch (JsonProcessingException e) {
				LOGGER.error("Error writing status update message", e);
			}
		}
	}

	// Logs the start time check and the share of path points inside the instance's bounding box;
	// e.g. 3 of 4 points inside logs 3/4=75.0%. Nothing is thrown or returned.
	private void searchValidation(LostPersonInstance lpi, long searchStartTime, List<LatLonGeo> searchPath) {
		if(lpi.getStartTime() > searchStartTime) {
			LOGGER.warn("Search starts before LPI start time ({})", lpi.getStartTime());
		}
		
		int pointsInBox = 0;
		BoundingBox bbox = lpi.getMetadata().getBoundingBox();
		for(LatLonGeo point : searchPath) {
		    if(bbox.contains(point)) {
		        pointsInBox++;
		    }
		}
		
		LOGGER.info("{}/{}={}% search points are in the LPI bounding box: [north east: {}, south west: {}]. Search Path: {}", 
					pointsInBox, searchPath.size(), (100.0 * pointsInBox/searchPath.size()), bbox.calcNECorner(), bbox.calcSWCorner(), searchPath);
	}

	// Removes the listed searches from both the lost person instance and storage under the
	// instance's write lock, then saves the instance and replies with the new cumulative
	// probability. A missing or empty id list means every search stored for that instance. An
	// unknown instance gets an error reply, and the method always returns false.
	private boolean deleteSearch(Message msg, JsonNode jsonTree) throws IOException, JsonProcessingException {
		DeleteSearches searchDel = mapper.convertValue(jsonTree, DeleteSearches.class);
		LOGGER.info("Got delete search message: {}", searchDel);
		
		List<UUID> searchesToDelete = searchDel.getSearchIds();
		if(searchesToDelete == null) {
			searchesToDelete = new ArrayList<>();
		}
		
		UUID lpiId = searchDel.getLpiId();

		java.util.concurrent.locks.Lock writeLock = storagePlugin.getWriteLockForLostPersonInstance(lpiId);
		if(writeLock != null) {
			try {
				LostPersonInstance lpi = storagePlugin.getLostPersonInstance(lpiId);
				LOGGER.info("LPI CumulativeProbabilityOfDetection: {}", lpi.getCumulativeProbabilityOfDetection());
				
				List<SearchInfo> searchInfos = storagePlugin.getSearches(lpiId);
				
				if(searchesToDelete.isEmpty()) {
					// Filled from storage, not from the instance, so only searches the storage
					// plugin holds are removed in this case.
					for(SearchInfo searchInfo : searchInfos) {
						searchesToDelete.add(searchInfo.getSearchId());
					}
				}
				
				for(UUID searchId : searchesToDelete) {
					lpi.removeSearch(searchId);
					storagePlugin.removeSearch(lpiId, searchId);
				}
				
				storagePlugin.updateLostPersonInstance(lpi);
				LOGGER.info("LPI CumulativeProbabilityOfDetection: {}", lpi.getCumulativeProbabilityOfDetection());
	
				sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new ProbabilityUpdate(lpiId, lpi.getCumulativeProbabilityOfDetection()))));
			} finally {
				writeLock.unlock();
			}
			
		} else {
			String errorMsg = "No Such LPI: " + lpiId;
			LOGGER.error(errorMsg);
			sendResponseMessage(msg,new StringPayload(mapper.writeValueAsString(new Error(errorMsg))));
		}
		
		return false;
	}

	// Sends one distribution per hour from startTime to endTime inclusive, on a grid of cells at
	// least 30 m on a side over the instance's bounding box. E.g. start 0 and end 7,200,000 ms
	// give three replies at 0, 1 and 2 hours; an end before the start sends none.
	private void sendProbabilityDistributions(Message msg, LostPersonInstance lpi, long startTime, long endTime) throws JsonProcessingException {
		MultiScenarioState mss = lpi.getMultiScenarioState();
		BoundingBox bbox = lpi.getMetadata().getBoundingBox();

		double minCellSideKm = 0.03;// 30 m cells
		// The grid size is computed once and shared by every time step, so all snapshots use the
		// same cells.
		int[] numLatnumLon = ContainmentMap.determineNumLonAndNumLat(bbox, Integer.MAX_VALUE, minCellSideKm);
		LOGGER.debug("Numlat, numlon: {}", numLatnumLon);
		LOGGER.info("Creating {} probability distributions", ((endTime - startTime)/INTERVAL + 1));
		for(long time = startTime; time <= endTime; time+= INTERVAL) {
			sendResponseMessage(msg, new ByteArrayPayload(mapper.writeValueAsBytes(createProbabilityDistribution(lpi.getId(), bbox, numLatnumLon, mss, time))));
		}
	}

	// Uses the containment map from the motion model when there is one; otherwise it bins the
	// weighted points into a grid with the two counts in the order returned by
	// determineNumLonAndNumLat. The cell probabilities are wrapped with the instance id, time and
	// bounding box.
	protected ProbabilityDistribution createProbabilityDistribution(UUID lpiId, BoundingBox bbox, int[] numLatnumLon, MultiScenarioState mss, long time) {
	    LOGGER.debug("Creating probability distribution for time={}", time);
		DistOrMap distOrMap = mss.genDistributionAtTimeWithSearches(time);
		ContainmentMap cMap;
		if(distOrMap.map != null) {
			cMap = distOrMap.map;
		} else {
			List<LatLonGeo> pts = distOrMap.distribution.getPoints();
			List<Double> weights = distOrMap.distribution.getWeights();
			cMap = new ContainmentMappingInternalRep(bbox, numLatnumLon[0], numLatnumLon[1], pts, weights);
		}
		return new ProbabilityDistribution(lpiId, time, cMap.getCellProbs(), bbox);
	}

	// Returns the first stored instance id. With none, it falls back to the id of the first entry
	// in the metadata's lostPersonInstances array, and otherwise to a random UUID, which is also
	// the result when parsing fails.
	protected UUID getLPIId() {
		UUID lpiId = UUID.randomUUID();
		Set<UUID> allIds = storagePlugin.getAllLPIIDs();
		if(allIds.isEmpty()) {
			LOGGER.error("no lpis!");
			String allMetadata = storagePlugin.getMetadataForAllLPIsAsJson();
			if(allMetadata == null)  {
				LOGGER.warn("No LPI metadata");
				return lpiId;
			}
			
			try {
				LOGGER.info(allMetadata);
				JsonNode jsonNode = mapper.readTree(allMetadata);
				if(jsonNode != null) {
					LOGGER.info("Node is of type: {}", jsonNode.getNodeType());
					ObjectNode node = (ObjectNode) jsonNode;
					Iterator<String> iter = node.fieldNames();
					while(iter.hasNext()) {
						LOGGER.debug("Node has field: {}", iter.next());
					}
					ArrayNode lostPersonInstances = (ArrayNode) node.get("lostPersonInstances");
					JsonNode lpiInfo = lostPersonInstances.get(0);
					if(lpiInfo != null) {
						LOGGER.debug(lpiInfo.asText());
						lpiId = UUID.fromString(lpiInfo.get("id").asText());
					}
				}
			} catch (IOException | NullPointerException e) {
				e.printStackTrace();
			}
			
			return lpiId;
		}
		
		LOGGER.info("Have {} lpis", allIds.size());
		return allIds.iterator().next();
	}
	
	// Sweep width is divided by 1000 for the kilometre-based parameters, and a fixed number of
	// legs is requested; the inputs start out not completed.
	protected SearchInputs createSearchInputsFromSearchRequest(SearchRequest req) {

		SearchGenerationParameters searchGenerationParameters = new SearchGenerationParameters(
				req.getSweepWidth()/1000, 
				req.getDuration(), 
				req.getSpeedKmPerHr(), 
				true, 1	);
		searchGenerationParameters.setUseFixedNumLegs(true);
		
		return new SearchInputs(req.getLpiId(), req.getStartTime(), searchGenerationParameters, false);
	}

	// Sends the request to the peer that registered the asset and then marks the asset
	// unavailable.
	protected void sendSearchRequestMessage(SearchRequest req, SearchAsset asset) throws IOException {
		AddressableEntity<?> dest = searchAssets.get(asset);
		sendResponseMessage(new StringPayload(mapper.writeValueAsString(req)), dest);
		asset.setAvailable(false);
		LOGGER.info("Sending search request to {} via {}", asset, dest);
	}

	@Override
	public Set<AttributeDescription> getConfigurationAttributes() {
		return CONFIG_ATTRS;
	}

	// Matches request URIs case-insensitively by prefix, e.g. "/FINDER/externalSearchAPI/ws" and
	// "/externalsearchapi" both apply; a message without a URI does not.
	@Override
	public boolean isApplicableTo(Message message) throws MalformedMetadataException {		
		String requestURI = (String) message.getMetadata(HttpRequestMetadata.HTTP_REQUEST_URI.toString());
		if(requestURI != null && 
		        (requestURI.toLowerCase().startsWith("/externalSearchAPI".toLowerCase())
		               || requestURI.toLowerCase().startsWith("/FINDER".toLowerCase()
		                       + "/externalSearchAPI".toLowerCase()))) {
			return true;
		}
		LOGGER.debug("Not applicable to message with request uri: {}\nMessage metadata: {}", 
		        requestURI, message.getMetadataReadOnly());
		return false;
	}

	@Override
	public Set<AttributeDescription> getRequiredMessageAttributes() {
		return Collections.emptySet();
	}

	@Override
	public Set<AttributeDescription> getGeneratedMessageAttributes() {
		return Collections.emptySet();
	} 

	@SuppressWarnings("rawtypes")
	@Override
	public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
		Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
		map.put(StringPayload.class, StringPayload.class);
		map.put(StringPayload.class, ByteArrayPayload.class);
		map.put(ByteArrayPayload.class, StringPayload.class);
		map.put(ByteArrayPayload.class, ByteArrayPayload.class);
		return map;
	}

	@Override
	public PluginGoal[] getGoals() {
		return new PluginGoal[] {
				PluginGoal.TRANSFORM_DATA_TYPE
		};
	}

	// IOExceptions from service are logged and the message is not passed on.
	@Override
	public boolean filter(Message message) {
		try {
			return service(message);
		} catch (IOException e) {
			LOGGER.error("IO Exception: ", e);
			return false;
		}
	}

	public static ExternalSearchAPIPlugin getInstance() {
		return instance;
	}

	// A new list of the registered assets, so adding to or removing from it leaves the
	// registrations unchanged.
	public List<SearchAsset> getSearchAssets() {		
		return new ArrayList<SearchAsset>(searchAssets.keySet());
	}
	
	// Used in the unknown-asset error so the client sees which assets are registered.
	public String getSearchAssetsAsJSON() throws JsonProcessingException {
		return mapper.writeValueAsString(getSearchAssets());
	}
}
