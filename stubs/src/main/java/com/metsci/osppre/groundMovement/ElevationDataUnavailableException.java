package com.metsci.osppre.groundMovement;

/**
 * Stand-in for the planning core's error when there is no elevation data for an area (outside
 * code that no registry serves).
 */
public class ElevationDataUnavailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public ElevationDataUnavailableException(String message) {
        super(message);
    }
}
