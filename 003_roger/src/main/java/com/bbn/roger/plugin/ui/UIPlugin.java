package com.bbn.roger.plugin.ui;

import com.bbn.roger.plugin.Plugin;

/**
 * <p>An additional plugin type that creates a GUI to interact
 *    with other plugins.
 * </p>
 */

public interface UIPlugin extends Plugin {

    /**
     * Allows you to retrieve the default URL path for this UIPlugin. This may be the base URL
     * of a web application, or perhaps the path for a resource in a RESTful API.
     *
     * @return a String url path
     */
    String getServletURLPath();

    /**
     * Allows you to retrieve the default filesystem path for a base directory that
     * is appropriate for the Plugin to store files in.
     *
     * @return a String containing a default directory path
     */
    String getFilesBaseDirectory();

}
