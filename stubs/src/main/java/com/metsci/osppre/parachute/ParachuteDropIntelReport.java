package com.metsci.osppre.parachute;

/**
 * Stand-in for the planning core's parachute drop intel report (outside code that no registry
 * serves): a report of where and when a parachutist landed.
 */
public class ParachuteDropIntelReport {

    /**
     * @return the form in which the report is shown: its fields in order
     */
    public static String getRepresentativeString() {
        return "Parachute drop: latitude (deg), longitude (deg), time (ms since epoch)";
    }
}
