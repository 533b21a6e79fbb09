/*
 * A client-type network plugin that writes one CSV line per message to "gateway_output.csv"
 * instead of sending the message anywhere. configure turns the monitored URI into a registry key
 * and checks the optional list of metadata keys. initialize opens the file, and start registers
 * the plugin in the registry given through setRegistry, so those calls must come before start.
 * Each send writes the message ID, latency in nanoseconds, payload size in bytes, priority and any
 * listed metadata values, then reports success or failure to the monitor. stop closes the file.
 */
package com.bbn.roger.plugin.core.performance;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.registry.NetworkIdentity;
import com.bbn.roger.registry.NetworkIdentityBuilder;
import com.bbn.roger.registry.NetworkIdentityBuilderImpl;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Plugin that writes message latency to a CSV file.
 * Tracks time spent in roger for the message in nanoseconds
 */
@Plugin(author = "Alex Morgan",
        description = "Tracks time spent in ROGER")
public class PerformanceMonitorEgressPlugin
    implements
      NetworkCommunicationPlugin {
  private static final Logger LOGGER =
                                     LoggerFactory.getLogger(PerformanceMonitorEgressPlugin.class);
  private NetworkPluginRegistry registry;
  /**
   * Configuration key whose value is parsed as a URI; only its scheme and host go into the
   * registry key.
   */
  private static String URI_TO_MONITOR = "uri";
  /**
   * Optional configuration key holding a list of metadata keys whose values are appended after the
   * four default columns.
   */
  private static String MSG_ATTRIBUTES_TO_LOG = "msgAttributesToLog";
  private NetworkIdentity registryKey;
  /**
   * Opened by initialize, written by every send, and closed by stop.
   */
  private PrintWriter out;
  private boolean isStarted = false;
  /**
   * Kept so that each send can read the optional attribute list again.
   */
  private Map<String, Object> configurationOptions;
  private MessageStatusMonitor monitor;
  private String name;

  /**
   * These static sets are shared by all instances; the required and generated sets are never
   * filled, so they stay empty.
   */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES =
                                                                           new HashSet<AttributeDescription>();
  private static final Set<AttributeDescription> REQUIRED_MESSAGE_ATTRIBUTES =
                                                                               new HashSet<AttributeDescription>();
  private static final Set<AttributeDescription> GENERATED_MESSAGE_ATTRIBUTES =
                                                                               new HashSet<AttributeDescription>();
  static {
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(URI_TO_MONITOR,
            "String URI to register" + "to grab messages for logging",
            true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            MSG_ATTRIBUTES_TO_LOG,
            "Additional message" + "attributes to log can be included",
            false, List.class, false));
  }

  @Override
  public void start() {
    // registry comes from setRegistry and registryKey from configure; both must have run, or these
    // fields are still null.
    registry.register(this, registryKey);
    isStarted = true;
  }

  @Override
  public void stop() {
    // initialize must have run first, because out is only created there.
    out.close();
    isStarted = false;
  }

  @Override
  public boolean isStarted() {
    return isStarted;
  }

  @Override
  public void configure(Map<String, Object> configurationOptions,
    PluginContext context) throws InsufficientConfigurationException {
    try {
      NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();
      // Any port given in the URI is ignored, because the key is built from the scheme and host
      // with a fixed port range of 0 to 9999.
      URI uri = new URI(configurationOptions.get(URI_TO_MONITOR).toString());
      builder.setProtocol(uri.getScheme());
      builder.setIpAddr(uri.getHost());
      builder.setPortRange(0, 9999);
      registryKey = builder.getResult();
    } catch (URISyntaxException | RogerInstantiationException e) {
      throw new InsufficientConfigurationException(
              "Could not form URI from" + " given string", e);
    }
    // The attribute list is checked only after the URI parses, and the options are stored only if
    // both checks pass.
    checkMessageAttributeList(
            configurationOptions.get(MSG_ATTRIBUTES_TO_LOG));
    this.configurationOptions = configurationOptions;
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    try {
      // A relative path, so the file is created in the process's working directory; FileWriter
      // with a name alone truncates any existing file.
      FileWriter writer = new FileWriter("gateway_output.csv");
      out = new PrintWriter(writer);
    } catch (IOException ioe) {
      throw new RogerInstantiationException(ioe);
    }
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return REQUIRED_MESSAGE_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return GENERATED_MESSAGE_ATTRIBUTES;
  }

  @Override
  public String getRegistryType() {
    return URI.class.getName();
  }

  @Override
  public void setRegistry(NetworkPluginRegistry networkPluginRegistry) {
    // Rejects null at once, since start would otherwise fail later when it registers.
    if (null == networkPluginRegistry) {
      throw new IllegalArgumentException("null registry");
    }
    registry = networkPluginRegistry;
  }

  @Override
  public void send(Message message) throws SendFailedException {
    try {
      // monitor must have been set through setMessageStatusMonitor; success is reported only after
      // the line is written and flushed without error.
      writeEntry(out, getValuesFromMessage(message));
      monitor.sendMessageSucceeded(message, PluginType.Client, name);
    } catch (IOException ioe) {
      // Reached when writeEntry reports a write error; the failure is reported to the monitor
      // before it is rethrown as SendFailedException.
      monitor.sendMessageFailed(message, PluginType.Client, name);
      throw new SendFailedException(ioe);
    }
  }

  private List<String> getValuesFromMessage(Message message) {
	  // The four default values come first, so any optional metadata columns always follow them.
	  List valueList = createListWithDefaultAttributes(message);
	  if (configurationOptions.get(MSG_ATTRIBUTES_TO_LOG) != null) {
	    addOptionalMessageAttributes(valueList, message);
    }
	  return valueList;
  }

  /*
   * Always included message attributes: UUID, time latency in Roger,
   * payload size in bytes, priority
   */
  private List<String> createListWithDefaultAttributes(Message message) {
    List<String> defaultValueList = new ArrayList<String>();
    defaultValueList.add(getMessageID(message));
    defaultValueList.add(getMessageLatency(message));
    defaultValueList.add(getMessagePayloadSize(message));
    defaultValueList.add(getMessagePriority(message));
    return defaultValueList;
  }

  private void addOptionalMessageAttributes(List<String> valueList,
                                            Message message) {
    for (String attributeKey :
                  (List<String>) configurationOptions.
                          get(MSG_ATTRIBUTES_TO_LOG)) {
      // Keys missing from the metadata are skipped rather than written as blank fields, so a line
      // can have fewer columns than the configured list implies.
      if (message.getMetadata(attributeKey) != null) {
        valueList.add(message.getMetadata(attributeKey).toString());
      }
    }
  }

  private void writeEntry(PrintWriter csvWriter, List<String> values)
          throws IOException {
    StringBuilder stringBuilder = new StringBuilder();
    // values always holds at least the four default entries, so index 0 exists; fields are joined
    // with plain commas and no quoting, e.g. [id, 1500000000, 12, 3] becomes "id,1500000000,12,3".
    stringBuilder.append(values.get(0));
    for (int i = 1; i < values.size(); i++) {
      stringBuilder.append(',');
      stringBuilder.append(values.get(i));
    }
    csvWriter.println(stringBuilder.toString());
    // PrintWriter never throws IOException itself; checkError flushes and reports whether any
    // error has occurred, and converting that into IOException lets send report the failure.
    csvWriter.flush();
    if (csvWriter.checkError()) {
      throw new IOException("Could not write CSV entry");
    }
  }

  /*
   * Get the time spent in Roger for the message in nanoseconds
   */
  private String getMessageLatency(Message message) {
    // The ingress plugins take create.timestamp from System.currentTimeMillis, so the difference
    // is taken in milliseconds and given in nanoseconds.
    long timeReceived = System.currentTimeMillis();
    // The metadata value must be a Long, because the cast unboxes it. For a message created 1500
    // ms earlier the result is 1,500,000,000 ns, so its resolution stays at whole milliseconds.
    long timeInRoger = TimeUnit.MILLISECONDS.toNanos(timeReceived - (long)message.
            getMetadata("create.timestamp"));
    return Long.toString(timeInRoger);
  }

  private String getMessageID(Message message) {
    return message.getMessageID().toString();
  }

  private String getMessagePriority(Message message) {
    return Integer.toString(message.getPriority());
  }

  private String getMessagePayloadSize(Message message) {
    // Payload size is the length of the payload's byte array.
    return Integer.toString(message.getPayload().getBytes().length);
  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
    this.monitor = monitor;
  }

  /**
   * An absent list (null) is accepted. A value that is not a List, or a List with any element that
   * is not a String, fails configuration.
   */
  private void checkMessageAttributeList(Object attributeList)
          throws InsufficientConfigurationException {
    if (attributeList == null) {
      return;
    }
    if (attributeList instanceof List<?>) {
      for (Object attribute : (List<?>) attributeList) {
        if (!(attribute instanceof String)) {
          throw new InsufficientConfigurationException(
                  "Received an element in list found at "
                          + MSG_ATTRIBUTES_TO_LOG + " that wasn't a strings.",
                  new String[0]);
        }
      }
    } else {
      throw new InsufficientConfigurationException(
              "Object found in configuration options at "
                      + MSG_ATTRIBUTES_TO_LOG + " that was not a list.",
              new String[0]);
    }
  }

  @Override
  public String getName() {
    return name;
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
