package com.bbn.roger.config;

/**
 * Free-form parameters of a Network entry for the disruption scheduler plug-in (see {@link FreeFormParameters}).
 */
public class DisruptionSchedulerParameters extends FreeFormParameters {
}
