package com.bbn.roger.osppre.core_interface;

import com.bbn.landsar.geospatial.AbstractLandCoverData;
import com.bbn.landsar.geospatial.AreaData;
import com.bbn.landsar.geospatial.BoundingBox;
import com.bbn.landsar.geospatial.ElevationData;
import com.bbn.landsar.utils.StatusUpdateMessage;
import com.bbn.roger.osppre.plugin.motion_model_arch.LandSARMotionModelManagerPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.metsci.osppre.api.OsppreConstants;
import com.metsci.osppre.groundMovement.AreaDataManager;
import com.metsci.osppre.groundMovement.ElevationDataUnavailableException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OSPPRE settings of this process (one instance): where geospatial data comes from ("geodata
 * mode", "geoserver url", "elevation layer", "landcover layer"), the motion model parameter files,
 * whether search-and-rescue terms are used, and the motion model coordinator plugin. It also
 * loads the area data of a bounding box: elevations from the geoserver's WMS (GetMap, format
 * application/bil16, 16-bit little-endian metres).
 */
public class OsppreConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(OsppreConfiguration.class);

    public static final String GEODATA_MODE = "geodata mode";
    public static final String GEOSERVER_URL = "geoserver url";
    public static final String ELEVATION_LAYER = "elevation layer";
    public static final String LANDCOVER_LAYER = "landcover layer";

    /** Elevation samples per side of an area's grid. */
    private static final int ELEVATION_GRID_SIZE = 64;

    private static final OsppreConfiguration INSTANCE = new OsppreConfiguration();

    private final Map<String, Object> settings = new HashMap<>();
    private boolean useSARTerms = true;
    private boolean personnelRecovery = false;
    private boolean initialized = false;
    private LandSARMotionModelManagerPlugin motionModelCoordinatorPlugin;

    public static OsppreConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * Takes the geospatial data settings; other entries are kept as they are.
     */
    public synchronized void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
        settings.putAll(configurationOptions);
        if ("geoserver".equals(settings.get(GEODATA_MODE)) && settings.get(GEOSERVER_URL) == null) {
            throw new InsufficientConfigurationException("'" + GEODATA_MODE + "' geoserver needs a '" + GEOSERVER_URL + "'");
        }
    }

    /**
     * Sets the core up for search-and-rescue terms or not, and for personnel recovery or not.
     */
    public synchronized void initializeOsppre(boolean useSARTerms, boolean personnelRecovery)
            throws RogerInstantiationException {
        this.useSARTerms = useSARTerms;
        this.personnelRecovery = personnelRecovery;
        OsppreConstants.setSARVersion(!personnelRecovery);
        initialized = true;
    }

    public boolean getUseSARTerms() {
        return useSARTerms;
    }

    public boolean getPersonnelRecovery() {
        return personnelRecovery;
    }

    public boolean getInitialized() {
        return initialized;
    }

    public synchronized Map<String, Object> getSettings() {
        return new HashMap<>(settings);
    }

    /**
     * Whether the elevation layer covers the box: the layer is world-wide, so any box inside
     * latitudes -90..90 and longitudes -180..180 with north above south and east of west.
     */
    public boolean elevationDataContainsBBox(BoundingBox box) {
        return box.getNorth() <= 90 && box.getSouth() >= -90 && box.getEast() <= 180 && box.getWest() >= -180
                && box.getNorth() > box.getSouth() && box.getEast() > box.getWest();
    }

    /**
     * Loads the area data of the box and registers it with the AreaDataManager.
     *
     * @param trivialLandcover true to use no land cover (every cell alike) instead of the land
     *            cover layer
     * @param status where warnings go, or null
     * @throws AbstractLandCoverData.LandcoverException land cover was asked for; this process
     *             has no land cover reader
     * @throws ElevationDataUnavailableException the elevation layer could not be read
     */
    public AreaData getAreaData(BoundingBox box, boolean trivialLandcover, StatusUpdateMessage status)
            throws AbstractLandCoverData.LandcoverException, ElevationDataUnavailableException {
        if (!trivialLandcover) {
            throw new AbstractLandCoverData.LandcoverException("Land cover layer " + settings.get(LANDCOVER_LAYER)
                    + " cannot be read here");
        }
        AreaData areaData = new AreaData(box, new ElevationData(loadElevations(box)), null);
        AreaDataManager.storeAreaData(areaData);
        return areaData;
    }

    private float[][] loadElevations(BoundingBox box) throws ElevationDataUnavailableException {
        Object url = settings.get(GEOSERVER_URL);
        Object layer = settings.get(ELEVATION_LAYER);
        if (url == null || layer == null) {
            throw new ElevationDataUnavailableException("No '" + GEOSERVER_URL + "' and '" + ELEVATION_LAYER + "' set");
        }
        String request = url + (url.toString().endsWith("/") ? "" : "/") + "wms?service=WMS&version=1.1.1&request=GetMap"
                + "&layers=" + layer + "&styles=&srs=EPSG:4326&format=application/bil16"
                + "&width=" + ELEVATION_GRID_SIZE + "&height=" + ELEVATION_GRID_SIZE
                + "&bbox=" + box.getWest() + "," + box.getSouth() + "," + box.getEast() + "," + box.getNorth();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) {
                throw new ElevationDataUnavailableException("Elevation server answered " + connection.getResponseCode());
            }
            float[][] grid = new float[ELEVATION_GRID_SIZE][ELEVATION_GRID_SIZE];
            try (InputStream in = connection.getInputStream(); DataInputStream data = new DataInputStream(in)) {
                // the image's first row is the northern one; the grid's first row the southern one
                for (int row = ELEVATION_GRID_SIZE - 1; row >= 0; row--) {
                    for (int col = 0; col < ELEVATION_GRID_SIZE; col++) {
                        grid[row][col] = Short.reverseBytes(data.readShort());
                    }
                }
            }
            return grid;
        } catch (IOException e) {
            LOGGER.warn("Unable to read elevations from {}", request, e);
            throw new ElevationDataUnavailableException("Unable to read elevations: " + e);
        }
    }

    @JsonIgnore
    public LandSARMotionModelManagerPlugin getMotionModelCoordinatorPlugin() {
        return motionModelCoordinatorPlugin;
    }

    public void setMotionModelCoordinatorPlugin(LandSARMotionModelManagerPlugin motionModelCoordinatorPlugin) {
        this.motionModelCoordinatorPlugin = motionModelCoordinatorPlugin;
    }
}
