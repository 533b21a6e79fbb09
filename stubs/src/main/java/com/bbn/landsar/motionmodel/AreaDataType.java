package com.bbn.landsar.motionmodel;

/**
 * Stand-in for the LandSAR description of a geospatial input a motion model uses (outside code
 * that no registry serves): its name (e.g. "Elevation") and whether the model needs it.
 */
public class AreaDataType {

    private final String name;
    private final boolean required;

    public AreaDataType(String name, boolean required) {
        this.name = name;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }
}
