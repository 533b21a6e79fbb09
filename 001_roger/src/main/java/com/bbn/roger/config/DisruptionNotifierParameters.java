package com.bbn.roger.config;

/**
 * Free-form parameters of a Network entry for the disruption notifier plug-in (see {@link FreeFormParameters}).
 */
public class DisruptionNotifierParameters extends FreeFormParameters {
}
