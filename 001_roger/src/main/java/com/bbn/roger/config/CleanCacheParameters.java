package com.bbn.roger.config;

/**
 * Free-form parameters of a Network entry for the clean cache condition plug-in (see {@link FreeFormParameters}).
 */
public class CleanCacheParameters extends FreeFormParameters {
}
