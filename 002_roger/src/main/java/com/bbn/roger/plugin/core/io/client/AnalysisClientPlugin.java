/*
 * A client plugin that does no network I/O: each send hands the outgoing message to whatever
 * callback is stored in a process-wide singleton manager, so code outside the plugin can watch
 * what would have been sent. The callback has to be set on the manager before messages are sent;
 * until then each send drops its message silently. start and stop only flip a flag that isStarted
 * reports.
 */
package com.bbn.roger.plugin.core.io.client;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.net.URI;
import java.util.Map;
import java.util.Set;

@Plugin(
    description = "A simple client plugin taht triggers a callback every time it sends a message."
)
public class AnalysisClientPlugin implements NetworkCommunicationPlugin {

  private boolean started;
  private String name;

  /**
   * Receives each message passed to send; implementations run on the sending thread.
   */
  public interface MessageReceivedCallback {
    public void messageReceived(Message msg);
  }

  /**
   * One instance per class loader holds a single callback shared by every AnalysisClientPlugin, so
   * setting a new callback replaces the old one for all of them.
   */
  public static class AnalysisEgressAdapterManager {

    private MessageReceivedCallback callback;

    private static final AnalysisEgressAdapterManager INSTANCE =
        new AnalysisEgressAdapterManager();

    private AnalysisEgressAdapterManager() {
    }

    public static AnalysisEgressAdapterManager getInstance() {
      return INSTANCE;
    }

    public void setMessageReceivedCallback(MessageReceivedCallback callback) {
      this.callback = callback;
    }

    public MessageReceivedCallback getCallback() {
      return callback;
    }
  }

  @Override
  public void configure(Map<String, Object> map, PluginContext pluginContext)
      throws InsufficientConfigurationException {

  }

  @Override
  public void initialize() {

  }

  @Override
  public void start() {
    this.started = true;
  }

  @Override
  public void stop() {
    this.started = false;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    // Returns null here and in the two attribute getters below, not an empty set.
    return null;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return null;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return null;
  }

  @Override
  public void send(Message msg) {
    // The callback is looked up on every send, so one registered after start takes effect on the
    // next message.
    MessageReceivedCallback callback = AnalysisEgressAdapterManager.getInstance().getCallback();
    // With no callback registered, the message is discarded without error.
    if (callback != null) {
      callback.messageReceived(msg);
    }
  }

  @Override
  public String getRegistryType() {
    // Destinations in the registry are keyed by URI.
    return URI.class.getName();
  }

  @Override
  public void setRegistry(NetworkPluginRegistry networkCommunicationPluginRegistry) {

  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor monitor) {

  }

  @Override
  public boolean isStarted() {
    return this.started;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public PluginType getType() {
    return PluginType.Client;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }
}
