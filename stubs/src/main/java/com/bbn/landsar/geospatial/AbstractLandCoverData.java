package com.bbn.landsar.geospatial;

/**
 * Stand-in for the LandSAR land cover base type (outside code that no registry serves); the
 * project's code only uses its exception.
 */
public abstract class AbstractLandCoverData {

    /** Land cover data could not be loaded. */
    public static class LandcoverException extends Exception {
        private static final long serialVersionUID = 1L;

        public LandcoverException(String message) {
            super(message);
        }
    }
}
