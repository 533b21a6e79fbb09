package com.metsci.osppre.parachute;

import com.metsci.osppre.api.OsppreConstants;

/**
 * Stand-in for the planning core's personnel recovery (PR) set-up (outside code that no registry
 * serves): switches the core to its PR version.
 */
public class PRConstants {

    public static void initializeForPR() {
        OsppreConstants.setSARVersion(false);
    }
}
