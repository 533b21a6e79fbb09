package com.bbn.roger.config;

/**
 * Free-form parameters of a Network entry for the normal scheduler plug-in (see {@link FreeFormParameters}).
 */
public class NormalSchedulerParameters extends FreeFormParameters {
}
