/*
 * Declares a final class with no members, so nothing can extend it.
 */
package com.bbn.roger.plugin;

public final class PluginUtils {
}
