/*
 * Turns a stored lost-person instance into KMZ and KML mission-package files for a client, keyed
 * by the "lpiuuid" metadata on an incoming message. configure must run before initialize, since
 * initialize reads the elevation and landcover flags it sets to prune the per-scenario item set,
 * and filter uses the storage plugin and orchestrator obtained in configure. filter loads the
 * instance, works out the distribution times and renders them with one ScenarioKMLDrawer. With
 * splitting off it replaces the message payload with a single KMZ and lets the message continue.
 * Otherwise it builds child messages for each time, the currents data, each extra item and several
 * JSON index files, and hands them all to the orchestrator.
 */
package com.bbn.roger.osppre.plugin;

import com.bbn.landsar.geospatial.AbstractTimeBasedVectorData;
import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.StringPayload;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.osppre.core_interface.OsppreConfiguration;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.metsci.osppre.api.LostPersonInstance;
import com.metsci.osppre.api.OsppreApiUtils;
import com.metsci.osppre.graphics.KMLUtilities;
import com.metsci.osppre.graphics.OceanCurrentDataSet;
import com.metsci.osppre.graphics.ScenarioKMLDrawer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author = "Sam Sample")
public class KmlPlugin implements FilterPlugin
{
    /**
     * Extension used both for looking up the KMZ MIME type and for building every KMZ file name
     * sent out.
     */
    public static final String DOT_KMZ = ".kmz";

    private static final String DOT_KML = ".kml";

    private static final Logger LOGGER = LoggerFactory.getLogger(KmlPlugin.class);

    /**
     * Shared static array; getGoals hands out copies so callers cannot alter it.
     */
    private static final PluginGoal[] GOALS = { PluginGoal.TRANSFORM_DATA_TYPE };

    /**
     * Filled once by the static block and returned directly by getConfigurationAttributes, so
     * every instance and caller shares this one set.
     */
    private static final Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();

    /**
     * Default cap on how many distribution times determineKMLTimes may produce before it widens
     * the interval.
     */
    public static final int MAX_NUM_PROB_DIST_DEFAULT = 4000;
    public static final String MAX_NUM_PROB_DIST_ATTR = "max kmzs";
    
    private static final Integer defaultNumPaths = 100;

    public static final String DURATION = "duration";
    public static final String INTERVAL = "interval";
    public static final String SPLIT_KMZS_ATTR = "split kmzs";
    public static final String NUM_PATHS_TO_SEND_TO_CLIENT = "numPaths";

    public static final String INCLUDE_ELEVATION = "include elevation";
    public static final String INCLUDE_LANDCOVER = "include landcover";

    /**
     * One hour in milliseconds (3,600,000), used only to show durations and intervals in hours in
     * debug logs.
     */
    public static final long ONE_HOUR = 60 * 60 * 1000;

    /**
     * Item name that the per-item loop in filter skips, because addCurrentDataKMZs already builds
     * the currents files.
     */
    private static final String KMZ_CURRENT_ITEM = "Currents";
    private static final String CURRENTS_JSON_FILE = "currents.json";

    private Orchestrator orchestrator;
    private MetadataUtils metadataUtils;

    /**
     * Item names from ScenarioKMLDrawer, minus elevation and landcover unless enabled; built in
     * initialize and iterated by filter.
     */
    private Set<String> kmzItems;
    private boolean includeElevation = false;
    private boolean includeLandcover = false;

    /**
     * Number of sample paths passed to each ScenarioKMLDrawer; overridable by the "numPaths"
     * option.
     */
    private int numPaths = defaultNumPaths;

    //  This is 1 KMZ per distribution!!
    private boolean splitKMZs = true;
    /**
     * Upper bound on distribution times; a larger requested count makes determineKMLTimes stretch
     * the interval instead of dropping times.
     */
    private int maxKMZs = MAX_NUM_PROB_DIST_DEFAULT;

    private StoreScenariosAndSearchesPlugin storagePlugin;

    private String kmzMimeType;

    /**
     * Built by OsppreApiUtils in initialize and used for every JSON payload filter produces.
     */
    private ObjectMapper objectMapper;

    static
    {
        // Required option naming the utility plugin that configure looks up and casts to
        // StoreScenariosAndSearchesPlugin.
        CONFIG_ATTRS.add(new AttributeDescription("search storage plugin name",
                                                  "name of a plugin to store SearchScenarios and Searches",
                                                  true,
                                                  String.class,
                                                  false));

        CONFIG_ATTRS.add(new AttributeDescription(SPLIT_KMZS_ATTR,
                                                  "should the KMZ be split into multiple files for processing by ATAK application. Default is true.",
                                                  false,
                                                  Boolean.class,
                                                  false));
        CONFIG_ATTRS.add(new AttributeDescription(NUM_PATHS_TO_SEND_TO_CLIENT,
                                                  "Number of sample paths to include in KMZ. Default is " + defaultNumPaths,
                                                  false,
                                                  Integer.class,
                                                  false));
        CONFIG_ATTRS.add(new AttributeDescription(MAX_NUM_PROB_DIST_ATTR,
                                                  "Maximum number of KMZ probability distributions to send. Default is 4000",
                                                  false,
                                                  Integer.class,
                                                  false));
        CONFIG_ATTRS.add(new AttributeDescription(INCLUDE_ELEVATION, "make a KMZ with the elevation data (default is false)", false, Boolean.class, false));
        CONFIG_ATTRS.add(new AttributeDescription(INCLUDE_LANDCOVER, "make a KMZ with the landcover data (default is false)", false, Boolean.class, false));
    }

    /**
     * Option values are cast directly, so a split, elevation or landcover value that is not a
     * Boolean, or a path or maximum count that is not an Integer, throws ClassCastException out of
     * this method rather than being reported as a configuration error.
     */
    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException
    {
        // A null utility plugin manager is turned into an explicit NullPointerException so it is
        // reported through the same InsufficientConfigurationException as a plugin of the wrong
        // type, which fails the cast.
        try
        {
            String storagePluginName = (String) configurationOptions.get("search storage plugin name");
            if (context.getUtilityPluginManager() == null)
                throw new NullPointerException("Utility Plugin Manager is null!");
            storagePlugin = (StoreScenariosAndSearchesPlugin) context.getUtilityPluginManager().getPluginByName(storagePluginName);
        }
        catch (ClassCastException | NullPointerException e)
        {
            throw new InsufficientConfigurationException("Error getting search storage plugin from utility plugin manager", e);
        }
        if (configurationOptions.containsKey(SPLIT_KMZS_ATTR))
        {
            splitKMZs = (Boolean) configurationOptions.get(SPLIT_KMZS_ATTR);
        }
        if (configurationOptions.containsKey(NUM_PATHS_TO_SEND_TO_CLIENT))
        {
            numPaths = (Integer) configurationOptions.get(NUM_PATHS_TO_SEND_TO_CLIENT);
        }
        if (configurationOptions.containsKey(MAX_NUM_PROB_DIST_ATTR))
        {
            maxKMZs = (Integer) configurationOptions.get(MAX_NUM_PROB_DIST_ATTR);
        }
        if (configurationOptions.containsKey(INCLUDE_ELEVATION))
        {
            includeElevation = (Boolean) configurationOptions.get(INCLUDE_ELEVATION);
        }
        if (configurationOptions.containsKey(INCLUDE_LANDCOVER))
        {
            includeLandcover = (Boolean) configurationOptions.get(INCLUDE_LANDCOVER);
        }

        // Kept for filter, which sends every generated child message through it.
        orchestrator = context.getOrchestrator();
    }

    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException
    {
        // Only the presence of the key is tested; its value is parsed as a UUID later in filter,
        // where a malformed value throws IllegalArgumentException.
        return message.containsMetadata("lpiuuid");
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes()
    {
        return new HashSet<>();
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes()
    {
        return new HashSet<>();
    }

    @Override
    public PluginGoal[] getGoals()
    {
        // Cloned so callers cannot change the shared static goals array.
        return GOALS.clone();
    }

    @Override
    public void initialize() throws RogerInstantiationException
    {
        try
        {
            metadataUtils = MetadataUtils.getInstance();
            // A failure to load MIME data is wrapped as RogerInstantiationException, so initialize
            // fails as a whole instead of leaving kmzMimeType unset.
            kmzMimeType = metadataUtils.getMimeType(DOT_KMZ);
        }
        catch (IOException e)
        {
            throw new RogerInstantiationException(e);
        }

        // Copied into a new mutable set so the removals below never touch the array owned by
        // ScenarioKMLDrawer.
        kmzItems = new HashSet<>(Arrays.asList(ScenarioKMLDrawer.PER_SCENARIO_KMZ_ITEMS.clone()));
        if (!includeElevation)
        {
            kmzItems.remove( "Elevation" );
        }
        if (!includeLandcover)
        {
            kmzItems.remove( "Landcover" );
        }
        LOGGER.debug("KMZ Items (one per mission package): {}", kmzItems);
        objectMapper = OsppreApiUtils.buildObjectMapper();
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes()
    {
        return CONFIG_ATTRS;
    }

    /**
     * Returns the times from startTime up to and including calcEndTime, stepping by interval,
     * which is widened when the count would pass maxKMZs. The caller must pass a positive
     * interval; filter rejects zero or negative values before calling.
     */
    private List<Long> determineKMLTimes(long startTime, long calcEndTime, long duration, long interval)
    {
        List<Long> times = new ArrayList<>();

        // Integer division, so a partial last interval is not counted here. Because the loop below
        // includes the end time, an evenly dividing duration yields one more time than this count,
        // e.g. 48 h at 1 h gives 49 times.
        long numKMZs = duration / interval;
        if (numKMZs > maxKMZs)
        {
            final long oldNumKmzs = numKMZs;
            // Scales the interval by a whole factor so roughly maxKMZs times remain. Example: 48 h
            // at 1 h with maxKMZs 10 gives ceil(48 / 9.0) = 6, so a 6 h interval and times at 0,
            // 6, … 48 h, which is nine values.
            int intervalFactor = (int) Math.ceil((duration / interval) / (double) (maxKMZs - 1));
            interval = intervalFactor * interval;
            numKMZs = maxKMZs;
            LOGGER.info("Requested {} KMZs, which is over the maximum allowed ({}). Using larger interval, {}, to create the max number of KMZs.",
                        oldNumKmzs,
                        maxKMZs,
                        interval);
        }

        // Inclusive upper bound, so the end time itself is emitted whenever it falls exactly on a
        // step.
        for (long time = startTime; time <= calcEndTime; time += interval)
        {
            times.add(time);
        }
        return times;
    }

    /** 
     * Converts the contents of an LPI to a packet of KML sent as a mission package
     * from the server to the ATAK Client. 
     * <br><br>
     * Unless split KMZs are disabled, one KMZ per distribution time, one file per KMZ item,
     * the currents KMZs and the JSON mapping files are each sent to the orchestrator
     * as a separate child message.
     * <br>
     * KMZ files are a zip that contains KML and resources the file requires (icons, etc).
     */
    @Override
    public boolean filter(Message message)
    {
        // Read before the callsign check, but only parsed into a UUID after it.
        final String uuidStr = (String) message.getMetadata("lpiuuid");
        boolean useSARTerminology = OsppreConfiguration.getInstance().getUseSARTerms();

        // Messages carrying a callsign are left alone and not forwarded, because false is returned
        // before any work is done.
        if (message.containsMetadata("callsign"))
        {
            return false;
        }

        final UUID uuid = UUID.fromString( uuidStr );

        LostPersonInstance lostPersonI;
        try
        {
            lostPersonI = storagePlugin.getLostPersonInstance( uuid );
        }
        catch (IOException e1)
        {
            LOGGER.error("Error loading LPI: {}", uuidStr, e1);
            // Without the instance nothing can be rendered, so the message is dropped after
            // logging.
            return false;
        }

        long startTime = lostPersonI.getStartTime();
        long interval = lostPersonI.getIntervalMillisec();
        long calcEndTime = lostPersonI.getMultiScenarioState().calcEndTime();
        // The span the timeline must cover, measured from the instance start to the end time
        // computed by its multi-scenario state.
        long duration = calcEndTime - startTime;

        LOGGER.debug("Message UUID: {}, lpi id: {}", message.getMessageID(), uuid);
        LOGGER.debug("Duration: {} hours ({}ms), Interval: {} hours ({}ms)", (duration / ONE_HOUR), duration, (interval / ONE_HOUR), interval);
        LOGGER.debug("start+duration: {}ms", (duration + startTime));
        LOGGER.debug("End time:       {}ms", calcEndTime);

        // Guard needed before determineKMLTimes, which divides by the interval and would never
        // advance its loop on a zero or negative step.
        if (interval <= 0)
        {
            LOGGER.error("Invalid Interval for KMZs: {}", interval);
            return false;
        }
        List<Long> timesForKML = determineKMLTimes(startTime, calcEndTime, duration, interval);

        LOGGER.debug("Creating timeline with {} KMZs", timesForKML.size());

        // A single drawer renders every time slice and item below, so each file comes from the
        // same sampled paths.
        ScenarioKMLDrawer kmlDrawer = new ScenarioKMLDrawer(lostPersonI, numPaths, false);

        // Cleared on the parent before any child message is created from it.
        message.clearTransactionMetadata();
        String dirName = "SearchScenario";

        // Create a single KMZ, rather than multiple KMLs each with it's own
        // distribution
        if (!splitKMZs)
        {
            LOGGER.debug("Creating KMZ...");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            kmlDrawer.writeKMLFile(dirName, baos, duration, interval);
            message.setPayload(new ByteArrayPayload(baos.toByteArray()));
            message.setMetadataValue("fileName", lostPersonI.getId().toString() + DOT_KMZ);
            message.setMetadataValue("MIME_Type", kmzMimeType);
            return true;
        }

        List<Message> generatedMessages = new ArrayList<>();

        //  Keep the JSON string pairings around for sending later.
        String[] lpiAndTimeMapping = new String[2];
        try
        {
            lpiAndTimeMapping[0] = objectMapper.writeValueAsString(lostPersonI.getMetadata());
        }
        catch (JsonProcessingException e1)
        {
            LOGGER.error("Error serializing lostPerson metadata ", e1);
        }

        LOGGER.trace("generating kml distributions");

        StringBuilder timeKMZCSVBuilder = new StringBuilder();

        // Running position given to every child as "childMessageIndex". Distribution files come
        // first, then the currents files, the item files and the JSON files, each advancing it by
        // one.
        int missionPackageFileIndex = 0;
        for (long time: timesForKML)
        {
            // Only used to derive the KMZ path. It places the file under the SearchScenario
            // directory, e.g. index 3 becomes the SearchScenario distribution3 name with "-" plus
            // the uuid and ".kmz" appended.
            final String imageFilename = dirName + "/" + "distribution" + missionPackageFileIndex + ".png";

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            kmlDrawer.writeKMLFileForTime(dirName, baos, time, interval);

            Message childMessage = message.createChildMessage();
            childMessage.setPayload(new ByteArrayPayload(baos.toByteArray()));
            childMessage.setMetadataValue("childMessageIndex", missionPackageFileIndex);

            String kmzFilename = metadataUtils.removeFileExtension(imageFilename) + "-" + uuidStr + KmlPlugin.DOT_KMZ;

            childMessage.setMetadataValue("fileName", kmzFilename);
            childMessage.setMetadataValue("MIME_Type", kmzMimeType);
            generatedMessages.add(childMessage);

            //   distribution<time index>-<lpi uuid>.kmz
            final String filename4Map = "distribution" + missionPackageFileIndex + "-" + uuidStr + KmlPlugin.DOT_KMZ;
            // Each CSV line is "formatted time in the instance's timezone,file name", one per
            // distribution time, in the same order as the children.
            timeKMZCSVBuilder.append(KMLUtilities.formTimeString(time, lostPersonI.getTimezone())).append(',').append(filename4Map).append("\n");

            missionPackageFileIndex++;
        }

        //   Add KMZs for the currents data
        missionPackageFileIndex = addCurrentDataKMZs(message, lostPersonI, kmlDrawer, generatedMessages, missionPackageFileIndex);

        try
        {
            for (String kmzItem: kmzItems)
            {
                // kmz with all Currents already get added above.
                if (kmzItem.equals(KMZ_CURRENT_ITEM))
                    continue;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                List<String> content = kmlDrawer.writeKMLorKMZFile(kmzItem, baos);
                // A null result means the drawer wrote bytes into baos, which become one KMZ
                // child. A non-null list means one KML string per entry, each sent as its own
                // child.
                if (content == null)
                {
                    final byte[] bytes = baos.toByteArray();
                    // An empty item produces no child and does not consume an index, so indices
                    // stay contiguous.
                    if (bytes.length == 0)
                    {
                        // No data to send
                        continue;
                    }

                    Message childMessage = message.createChildMessage();
                    childMessage.setPayload(new ByteArrayPayload(bytes));
                    childMessage.setMetadataValue("childMessageIndex", missionPackageFileIndex);
                    String kmzFilename;
                    // With SAR terminology enabled, the intel reports item is named with an "LKP-"
                    // prefix instead of its item name.
                    if (useSARTerminology && "IntelReports".equals(kmzItem))
                    {
                        kmzFilename = "LKP-" + uuidStr + DOT_KMZ;
                    }
                    else
                    {
                        kmzFilename = kmzItem + "-" + uuidStr + DOT_KMZ;
                    }
                    childMessage.setMetadataValue("fileName", kmzFilename);
                    childMessage.setMetadataValue("MIME_Type", kmzMimeType);
                    generatedMessages.add(childMessage);
                    missionPackageFileIndex++;
                }
                else
                { // Each string in the list is a different kml.
                    // Counts only the non-empty KML entries sent so far; for the Searches item it
                    // selects the matching search from the instance's list to name the file.
                    int kmlIndex = 0;
                    for (String kmlContent: content)
                    {
                        if (kmlContent.getBytes().length == 0)
                        {
                            continue; // Don't add empty KML
                        }
                        Message childMessage = message.createChildMessage();
                        childMessage.setPayload(new StringPayload(kmlContent));
                        childMessage.setMetadataValue("childMessageIndex", missionPackageFileIndex);
                        if (kmzItem.equals("Searches"))
                        {
                            String kmlFilename = "Search-" + lostPersonI.getMultiScenarioState().getSearches().get(kmlIndex).getSearchId() + DOT_KML;
                            // Searches KML files go into a "searches" subdirectory using the
                            // platform's file separator, one file per search id.
                            childMessage.setMetadataValue("fileName", "searches" + File.separator + kmlFilename);
                        }
                        else if ("IntelReports".equals(kmzItem))
                        {
                            String kmlFilename;
                            if (useSARTerminology)
                            {
                                kmlFilename = "LKP-" + uuidStr + DOT_KML;
                            }
                            else
                            {
                                kmlFilename = kmzItem + "-" + uuidStr + DOT_KML;
                            }
                            childMessage.setMetadataValue("fileName", kmlFilename);
                        }
                        else
                        {
                            String kmlFilename = kmzItem + "-" + uuidStr + DOT_KML;
                            childMessage.setMetadataValue("fileName", kmlFilename);
                        }
                        // KML children still carry the KMZ MIME type, the same as every other
                        // rendered file.
                        childMessage.setMetadataValue("MIME_Type", kmzMimeType);
                        generatedMessages.add(childMessage);
                        kmlIndex++;
                        missionPackageFileIndex++;
                    }
                }

            }
        }
        catch (IOException e)
        {
            LOGGER.error("Error making KMZ", e);
        }

        // Filled only after the distribution loop, so it holds a line for every time slice.
        lpiAndTimeMapping[1] = timeKMZCSVBuilder.toString();

        //   Send the pairings of KMZ packets to lostPerson Instances
        try
        {
            // The two-element array is written as a JSON array of two strings.
            String metadataJson = objectMapper.writeValueAsString(lpiAndTimeMapping);
            LOGGER.debug("Metadata JSON: {}", metadataJson);
            Message csvMessage = message.createChildMessage();
            csvMessage.setPayload(new StringPayload(metadataJson));
            csvMessage.setMetadataValue("fileName", "timeKmzMapping.json");
            csvMessage.setMetadataValue("childMessageIndex", missionPackageFileIndex);
            csvMessage.setMetadataValue("MIME_Type", metadataUtils.getMimeType(".json"));
            missionPackageFileIndex++;
            generatedMessages.add(csvMessage);
        }
        catch (JsonProcessingException e)
        {
            LOGGER.error("Error creating JSON Metadata: ", e);
        }

        //  Place any child messages with additional files contained here
        LOGGER.trace("Adding file with metadata for all LPIs");
        // Metadata for every stored instance, not just this one, so the client receives the full
        // list with each package.
        String lpiInfo = storagePlugin.getMetadataForAllLPIsAsJson();
        Message lpiMessage = message.createChildMessage();
        lpiMessage.setPayload(new StringPayload(lpiInfo));
        lpiMessage.setMetadataValue("fileName", "lostPersonInstances.json");
        lpiMessage.setMetadataValue("childMessageIndex", missionPackageFileIndex);
        lpiMessage.setMetadataValue("MIME_Type", metadataUtils.getMimeType(".json"));
        missionPackageFileIndex++;
        generatedMessages.add(lpiMessage);

        LOGGER.trace("Adding searches json file");
        try
        {
            // Searches JSON for this instance only; a failure is logged and simply leaves this
            // file out.
            String json = storagePlugin.readJsonForAllSearches(uuid);
            Message searchesMessage = message.createChildMessage();
            searchesMessage.setPayload(new StringPayload(json));
            searchesMessage.setMetadataValue("fileName", "searches.json");
            searchesMessage.setMetadataValue("childMessageIndex", missionPackageFileIndex);
            searchesMessage.setMetadataValue("MIME_Type", metadataUtils.getMimeType(".json"));
            missionPackageFileIndex++;
            generatedMessages.add(searchesMessage);
        }
        catch (IOException e)
        {
            LOGGER.error("Error generating searches json for LPI: {}", uuid);
        }

        //  Construct the return message
        int numChildren = generatedMessages.size();
        for (Message child: generatedMessages)
        {
            child.setMetadataValue("numChildrenCreated", numChildren);
            // Every child carries the parent's uuid, so each one, sent alone, can be tied back to
            // its instance.
            child.setMetadataValue("lpiuuid", uuid.toString());
            // message is being sent to the orchestrator right here!!
            orchestrator.messageGenerated(child, GeneratedMessageAction.CONTINUE_FROM_NEXT_NODE);
        }

        LOGGER.debug("Sent {} messages to orchestrator", numChildren);
        // Returns false even on success because the output travels in the child messages already
        // handed to the orchestrator; the parent is not forwarded.
        return false;
    }

    /**
     * Builds one KMZ per time step of ocean current data, plus a currents.json index, appending
     * them to generatedMessages and returning the advanced index. When the area's current data is
     * not an OceanCurrentDataSet, nothing is added and the index comes back unchanged.
     */
    private int addCurrentDataKMZs(Message message, LostPersonInstance lostPersonI, ScenarioKMLDrawer kmlDrawer, List<Message> generatedMessages,
            int missionPackageFileIndex)
    {
        AbstractTimeBasedVectorData currentData = kmlDrawer.getAreaData().getCurrentData();
        if (currentData instanceof OceanCurrentDataSet)
        {
            OceanCurrentDataSet oceanCurrentDataSet = (OceanCurrentDataSet) currentData;

            //   Map each time to the KMZ file for that time
            Map<Long, String> timeToKmlName = new HashMap<>();

            // Iteration order of this map decides which kmzIndex each time receives; the
            // currents.json mapping records the pairing so clients need not rely on the order.
            Map<Long, String> oceanCurrentKMLs = oceanCurrentDataSet.getKML(lostPersonI.getTimezone());
            int kmzIndex = 0;
            for (Map.Entry<Long, String> kmlEntry: oceanCurrentKMLs.entrySet())
            {
                long time = kmlEntry.getKey();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ZipOutputStream zipOut = new ZipOutputStream(baos);

                //  Put in the required icons
                for (Map.Entry<String, BufferedImage> bufferedImage: oceanCurrentDataSet.getDirectionalIcons().entrySet())
                {
                    try
                    {
                        ByteArrayOutputStream baos2 = new ByteArrayOutputStream();

                        ImageIO.write(bufferedImage.getValue(), "png", baos2);

                        byte[] imageInByte = baos2.toByteArray();

                        ZipEntry zipEntry = new ZipEntry(bufferedImage.getKey());
                        zipOut.putNextEntry(zipEntry);
                        zipOut.write(imageInByte);
                        zipOut.closeEntry();
                    }
                    catch (IOException e)
                    {
                        LOGGER.error("Could not close Zip output entry", e);
                    }
                }

                //  Add the KML doc.kml!
                try
                {
                    // The KML goes in as "doc.kml" encoded as UTF-8, after the icons.
                    ZipEntry zipEntry = new ZipEntry("doc.kml");
                    zipOut.putNextEntry(zipEntry);
                    zipOut.write(kmlEntry.getValue().getBytes( StandardCharsets.UTF_8 ));
                    zipOut.closeEntry();
                }
                catch (IOException e){
                    LOGGER.error("Could not close Zip output entry", e);
                }

                try
                {
                    // Closing finishes the zip and writes its central directory, so it must happen
                    // before baos.toByteArray below or the archive would be incomplete.
                    zipOut.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("Could not close Zip output", e);
                }


                Message childMessage = message.createChildMessage();
                childMessage.setPayload(new ByteArrayPayload(baos.toByteArray()));
                childMessage.setMetadataValue("childMessageIndex", missionPackageFileIndex);
                // The child's path sits in the Currents directory and is named from the instance
                // id plus "currents" and the index, e.g. an id followed by "currents0.kmz".
                childMessage.setMetadataValue("fileName",
                                              KMZ_CURRENT_ITEM + "/" + lostPersonI.getId() + "currents" + kmzIndex + DOT_KMZ);
                childMessage.setMetadataValue("MIME_Type", kmzMimeType);

                // The mapping stores the name without the Currents directory prefix. Jackson
                // writes the Long time keys as JSON field names, so they appear as strings in
                // currents.json.
                timeToKmlName.put(time, lostPersonI.getId() + "currents" + kmzIndex + DOT_KMZ);

                generatedMessages.add(childMessage);
                kmzIndex++;
                missionPackageFileIndex++;
            }

            //  Store the pairing of timestamps to their filenames.
            try
            {
                // Written after all currents KMZs, so it takes the index just after them.
                String serializedString = objectMapper.writeValueAsString(timeToKmlName);
                Message childMessage = message.createChildMessage();
                childMessage.setPayload(new StringPayload(serializedString));
                childMessage.setMetadataValue("fileName", CURRENTS_JSON_FILE);
                childMessage.setMetadataValue("childMessageIndex", missionPackageFileIndex);
                childMessage.setMetadataValue("MIME_Type", metadataUtils.getMimeType(".json"));
                missionPackageFileIndex++;
                generatedMessages.add(childMessage);
            }
            catch (JsonProcessingException e1)
            {
                LOGGER.error("Error creating JSON currents mappings file", e1);
            }

        }

        return missionPackageFileIndex;
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap()
    {
        // Declares that any payload type this plugin receives is turned into a ByteArrayPayload.
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        map.put(Payload.class, ByteArrayPayload.class);
        return map;
    }
}
