package com.metsci.osppre.groundMovement;

import com.bbn.landsar.geospatial.AreaData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the planning core's area data registry (outside code that no registry serves): the
 * area data loaded in this process, by id.
 */
public class AreaDataManager {

    private static final Map<UUID, AreaData> AREA_DATA = new ConcurrentHashMap<>();

    public static void storeAreaData(AreaData areaData) {
        AREA_DATA.put(areaData.getId(), areaData);
    }

    /** @return the area data with the id, or null if none is loaded */
    public static AreaData loadAreaData(UUID id) {
        return AREA_DATA.get(id);
    }
}
