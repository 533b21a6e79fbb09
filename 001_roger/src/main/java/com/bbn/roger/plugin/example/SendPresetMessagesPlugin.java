/*
 * Injects preset messages into the orchestrator as if they had arrived from the network. configure
 * checks the plugin context, builds one single-destination Message per configured destination, and
 * registers a listener for the gateway-started event. Each time that event arrives, the listener
 * passes every prepared message to orchestrator.messageReceived in list order. The plugin neither
 * receives messages nor implements send; start and stop only toggle the started flag.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.event.EventListener;
import com.bbn.roger.event.EventName;
import com.bbn.roger.message.AddressableEntity;
import com.bbn.roger.message.Message;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendPresetMessagesPlugin implements NetworkCommunicationPlugin {

  /**
   * Configuration keys; toString yields the literal key string used to read configurationOptions
   * and to name the attribute descriptions.
   */
  public enum RequiredArguments {
    DESTINATION_CLASS("destination_class"), DESTINATIONS("destinations");

    private String name;

    RequiredArguments(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return this.name;
    }
  }

  private static final Logger LOGGER =
      LoggerFactory.getLogger(SendPresetMessagesPlugin.class);


  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();

  private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();

  private boolean started = false;

  /**
   * Filled only by configureMessageList during configure. The listener then resends the same
   * Message objects every time the event fires.
   */
  private final List<Message> messagesToSend = new ArrayList<>();

  private Orchestrator orchestrator;

  private String name;

  static {
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(RequiredArguments.DESTINATION_CLASS.toString(),
            "The class of destination to use",
            true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(RequiredArguments.DESTINATIONS.toString(),
            "The destinations to use",
            true, List.class, false));
  }

  @Override
  public void configure(Map<String, Object> configurationOptions,
      PluginContext pluginContext) throws InsufficientConfigurationException {
    // The context, its orchestrator and its event manager are all checked before anything is
    // built, so a failure here leaves messagesToSend and orchestrator unchanged.
    if (pluginContext == null){
      throw new InsufficientConfigurationException("Plugin context cannot be null");
    }
    if (pluginContext.getOrchestrator() == null) {
      throw new InsufficientConfigurationException("Orchestrator cannot be null");
    }
    if (pluginContext.getDefaultEventManager() == null) {
      throw new InsufficientConfigurationException("Event manager cannot be null");
    }
    // Only destinations is checked for presence; destination_class is read without a check.
    if (!configurationOptions.containsKey(RequiredArguments.DESTINATIONS.toString())){
      throw new InsufficientConfigurationException("Map must contain a list of messages to send");
    }

    String destinationClass =
            (String) configurationOptions.get(RequiredArguments.DESTINATION_CLASS.toString());

    List<Object> destinations =
        (List<Object>) configurationOptions.get(RequiredArguments.DESTINATIONS.toString());

    configureMessageList(destinations, destinationClass);

    // Assigned before the listener is registered, so the listener can use it as soon as the event
    // fires.
    this.orchestrator = pluginContext.getOrchestrator();

    pluginContext.getDefaultEventManager().registerListener(new EventListener() {
      @Override
      public void eventReceived(String[] topic, Object event) {
        LOGGER.info("SENDING MESSAGES");
        // Messages are handed over one at a time on the thread that delivers the event. The first
        // exception from messageReceived stops the remaining messages in that round.
        for (Message message: messagesToSend) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending message {}", message.toStringVerbose());
          }
          SendPresetMessagesPlugin.this.orchestrator.messageReceived(message);
        }
      }
    }, EventName.GATEWAY_STARTED.getEventKey());


  }

  /**
   * Uses the same class-name branches as the receiving preset plugin's configure, so one list and
   * class name produce destinations built the same way on both sides.
   */
  private void configureMessageList(List<Object> destinations, String
          destinationClass) throws InsufficientConfigurationException {

    for (Object destination : destinations) {
      try {
        AddressableEntity addressableEntity;
        // destination_class is a fully qualified class name. Callsign and URI entries must be
        // Strings; other types fail the cast with ClassCastException, which is not wrapped.
        if (destinationClass.equals(Callsign.class.getName())) {
          addressableEntity = new AddressableEntity(new Callsign((String) destination));
        }
        else if (destinationClass.equals(URI.class.getName())) {
          addressableEntity = new AddressableEntity(new URI((String) destination));
        }
        else if (destinationClass.equals(Float.class.getName())) {
          // Float destinations are expected as Double values and narrowed; for example,
          // destinations [1.0, 2.5] produce two messages addressed to 1.0f and 2.5f.
          addressableEntity = new AddressableEntity(((Double) destination).floatValue());
        }
        else {
            addressableEntity = new AddressableEntity(destination);
        }
        // Each destination gets its own Message, so the orchestrator sees one message per
        // configured entry rather than one message with several destinations.
        Message message = new Message();
        message.addDestination(addressableEntity);
        messagesToSend.add(message);
      } catch (URISyntaxException e) {
        // A malformed URI string aborts configuration. Messages already built for earlier entries
        // remain in messagesToSend.
        throw new InsufficientConfigurationException("", e);
      }
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {

  }

  @Override
  public String getRegistryType() {
    LOGGER.warn("This class will just select the default registry, even though it won't use it");
    // Returns the URI class name even though setRegistry never stores the registry it is given.
    return URI.class.getName();
  }

  @Override
  public void setRegistry(NetworkPluginRegistry networkPluginRegistry) {
    LOGGER.warn("This class does not receive messages, so it doesn't set the registry");
  }

  @Override
  public void start() {
    setStarted(true);
  }

  @Override
  public void stop() {
    setStarted(false);
  }

  @Override
  public boolean isStarted() {
    synchronized (this) {
      return this.started;
    }
  }

  /**
   * Guarded by the instance monitor. notifyAll wakes any thread waiting on this plugin instance.
   */
  private void setStarted(boolean started) {
    synchronized (this) {
      this.started = started;
      this.notifyAll();
    }
  }

  @Override
  public void send(Message message) throws SendFailedException {
    // Messages routed here are logged and dropped, and no SendFailedException is thrown.
    LOGGER.warn("This class does not implement send");
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return ATTRIBUTES_READ_FROM_MESSAGE;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return ATTRIBUTES_WRITTEN_TO_MESSAGE;
  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
    LOGGER.warn("This plugin is not disruption-tolerance compatable");
  }

  @Override
  public PluginType getType() {
    // Reported as a server, while the receiving preset plugin reports itself as a client.
    return PluginType.Server;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }
}
