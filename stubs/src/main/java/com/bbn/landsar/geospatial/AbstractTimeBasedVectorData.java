package com.bbn.landsar.geospatial;

/**
 * Stand-in for the LandSAR base type of time-varying vector data such as currents (outside code
 * that no registry serves). No member of it is called.
 */
public abstract class AbstractTimeBasedVectorData {
}
