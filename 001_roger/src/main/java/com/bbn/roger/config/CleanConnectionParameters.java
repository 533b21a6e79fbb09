package com.bbn.roger.config;

/**
 * Free-form parameters of a Network entry for the clean connection condition plug-in (see {@link FreeFormParameters}).
 */
public class CleanConnectionParameters extends FreeFormParameters {
}
