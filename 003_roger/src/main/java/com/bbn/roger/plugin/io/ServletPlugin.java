/*
 * Plugin that is also a servlet: it is handed its container, can send messages, and reports its
 * configured URL paths and files base directory.
 */
package com.bbn.roger.plugin.io;

import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.Plugin;

import javax.servlet.Servlet;

public interface ServletPlugin extends Servlet, Plugin
{

    public void setContainer(ServletContainerPlugin container);

    public void send(Message m) throws SendFailedException;

    public String getServletURLPath();

    public String getFilesBaseDirectory();

    public String getBaseURLPath();

    public String getFilesURLPath();

}
