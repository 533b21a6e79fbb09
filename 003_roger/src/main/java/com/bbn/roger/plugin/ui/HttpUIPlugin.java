package com.bbn.roger.plugin.ui;

import javax.servlet.http.HttpServlet;

/**
 * <p>Base class for servlet-based UI plugins, built on
 * javax.servlet.http.HttpServlet.
 * </p>
 */
public abstract class HttpUIPlugin extends HttpServlet implements ServletUIPlugin {
}
