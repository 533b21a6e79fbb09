/*
 * Network communication plugin with which servlet plugins are registered and unregistered, each
 * paired with an addressable entity.
 */
package com.bbn.roger.plugin.io;

import com.bbn.roger.message.AddressableEntity;

public interface ServletContainerPlugin extends NetworkCommunicationPlugin
{
    public boolean register(ServletPlugin servlet, AddressableEntity id);

    public boolean unregister(ServletPlugin servlet, AddressableEntity id);
}
