package com.bbn.roger.plugin;

import com.bbn.roger.avro.remotePlugin.RogerRemotePlugin;
import com.bbn.roger.config.RemoteHost;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;

/**
 * Class to join roger with the "remote" plugin. Allowing Roger to create new remote plugins.
 */
public class RemotePluginBootstrap {

  /**
   * Bootstrap for host specified checking, then sending back a list of goals for the plugin.
   *
   * @param remoteHost Host to run check on.
   * @param className Name of class to check for.
   * @return List of Plugin goals.
   * @throws IOException data could not be parsed from remote host
   */
  public PluginGoal[] getPluginGoals(final RemoteHost remoteHost, final String className) throws IOException {

    final HttpTransceiver client = new HttpTransceiver(new URL("http://" +
        remoteHost.getRemoteHostAddress() + ":" +
        remoteHost.getRemotePort()));
    try {
    final RogerRemotePlugin remotePlugin =
        SpecificRequestor.getClient(RogerRemotePlugin.class, client);
    final List<String> goalList = remotePlugin.getGoals(className);
    // The array keeps the length and order of the returned list, so an empty list gives an empty
    // array.
    final PluginGoal[] pluginGoals = new PluginGoal[goalList.size()];
    for (int i = 0; i < goalList.size(); i++) {
      pluginGoals[i] = new PluginGoal(goalList.get(i));
    }
    return pluginGoals;
    } finally {
      client.close();
    }
  }

  /**
   * Get the implementing interface from the remote Plugin client.
   *
   * @param remoteHost Host to run check on.
   * @param className Name of class to check for.
   * @return the implementing interface reported by the remote host.
   * @throws IOException data could not be parsed from remote host
   * @throws ClassNotFoundException remote plugin not found
   */
  public Class<? extends Plugin> getImplementingInterface(final RemoteHost remoteHost, final String className)
      throws IOException, ClassNotFoundException {
    final HttpTransceiver client = new HttpTransceiver(new URL("http://" + remoteHost.getRemoteHostAddress() +
        ":" + remoteHost.getRemotePort()));
    final String implementingInterfaceString;
    try {
    final RogerRemotePlugin remotePlugin =
        SpecificRequestor.getClient(RogerRemotePlugin.class, client);
    implementingInterfaceString = remotePlugin.getImplementingInterface(className);
    } finally {
      client.close();
    }
    // The returned name is resolved with Class.forName on this side, so that class must be on the
    // local classpath. Otherwise ClassNotFoundException is thrown.
    // This cast is not checked at runtime. A class that is not a Plugin is returned as is and
    // fails only where it is used as one.
    @SuppressWarnings("unchecked")
    final Class<? extends Plugin> implementingInterface =
        (Class<? extends Plugin>) Class.forName(implementingInterfaceString);
    return implementingInterface;
  }
}
