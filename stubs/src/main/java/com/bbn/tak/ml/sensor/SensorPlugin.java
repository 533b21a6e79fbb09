package com.bbn.tak.ml.sensor;

/**
 * Stand-in for the TAK-ML sensor plugin contract (outside code that no registry serves).
 * {@code RogerSensorPlugin} only extends it; no member of it is called.
 */
public interface SensorPlugin {
}
