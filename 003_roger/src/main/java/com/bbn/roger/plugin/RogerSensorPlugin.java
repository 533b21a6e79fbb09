/*
 * Joins the Plugin and SensorPlugin contracts in one interface that adds no members.
 */
package com.bbn.roger.plugin;

import com.bbn.tak.ml.sensor.SensorPlugin;

public interface RogerSensorPlugin extends Plugin, SensorPlugin {
}
