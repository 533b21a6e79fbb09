package com.metsci.osppre.api;

/**
 * Stand-in for the planning core's constants (outside code that no registry serves): whether the
 * core runs as the search-and-rescue (SAR) version or the personnel recovery version.
 */
public class OsppreConstants {

    private static volatile boolean sarVersion = true;

    public static void setSARVersion(boolean isSARVersion) {
        sarVersion = isSARVersion;
    }

    public static boolean isSARVersion() {
        return sarVersion;
    }
}
