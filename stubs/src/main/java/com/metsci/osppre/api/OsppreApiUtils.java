package com.metsci.osppre.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.metsci.glimpse.util.geo.LatLonGeo;

/**
 * Stand-in for the planning core's API helpers (outside code that no registry serves): the JSON
 * mapper for the core's messages. Positions are written and read as latDeg, lonDeg and altitude;
 * properties a type does not know are skipped.
 */
public class OsppreApiUtils {

    public static ObjectMapper buildObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.addMixIn(LatLonGeo.class, LatLonGeoMixIn.class);
        return mapper;
    }

    @JsonIgnoreProperties(value = {"latRad", "lonRad"}, ignoreUnknown = true)
    abstract static class LatLonGeoMixIn {
        @JsonCreator
        LatLonGeoMixIn(@JsonProperty("latDeg") double latDeg, @JsonProperty("lonDeg") double lonDeg,
                @JsonProperty("altitude") double altitude) {
        }
    }
}
