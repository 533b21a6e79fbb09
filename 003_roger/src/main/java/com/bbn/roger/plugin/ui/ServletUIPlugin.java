package com.bbn.roger.plugin.ui;

import javax.servlet.Servlet;

/**
 * <p>A UI plugin provided as a servlet.</p>
 */
public interface ServletUIPlugin extends Servlet, UIPlugin {

    /**
     * Servlet-specific paths, kept separate from UIPlugin's getServletURLPath and
     * getFilesBaseDirectory.
     */
    String getBaseURLPath();

    String getFilesURLPath();
}
