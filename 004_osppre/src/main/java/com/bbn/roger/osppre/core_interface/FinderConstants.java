/*
 * Holds shared constants: the file names used for output, and attribute descriptions that name
 * request values for the search and lost-person-instance handling.
 */
package com.bbn.roger.osppre.core_interface;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.HttpRequestMetadata;

/**
 * This holds static constant keys used for classes that are involved in
 * the FINDER-specific versions of Search, Lost Person Instance, etc.
 */
public class FinderConstants {


    /**
     * File names of the FINDER output files.
     */
    public static final String TIME_TO_KMZ_FILENAME = "timeKmzMapping.json";
    /**
     * These names are plain strings, with no directory, so callers must join them to an output
     * location.
     */
    public static final String SEARCHES_FILENAME = "searches.json";
    public static final String LPIs_FILENAME = "lostPersonInstances.json";

    /**
     * The attribute name comes from the toString of the request URI metadata key, so it follows
     * that key's spelling rather than a literal here.
     */
    public static final AttributeDescription HTTP_REQ_ATTR
                = new AttributeDescription(HttpRequestMetadata.HTTP_REQUEST_URI.toString(),
                                           "HTTP Request Metadata: request URI",
                                           true, String.class, false);

    /**
     * Still public and usable, but marked deprecated, so each use draws a compiler warning.
     */
    @Deprecated
    public static final AttributeDescription REQUIRE_LPI_UUID = new AttributeDescription("lpiuuid",
                                                                "FINDER: UUID for LPI, should be on HTTP request from OSPPRE ATAK Client",
                                                                true, String.class, false);


    /**
     * Describes the "searchuuid" attribute, which its text says should arrive on requests from the
     * client.
     */
    public static final AttributeDescription REQUIRE_SEARCH_UUID = new AttributeDescription("searchuuid",
                                                                "FINDER: UUID for a Search, should be on HTTP request from OSPPRE ATAK Client",
                                                                true, String.class, false);

}
