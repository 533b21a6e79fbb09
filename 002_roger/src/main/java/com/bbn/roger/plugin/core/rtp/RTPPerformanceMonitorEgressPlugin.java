/*
 * Acts as the egress end of the RTP pipeline and measures how long each message spent in transit.
 * setRegistry must come before start, which registers the plugin for the rtp protocol on any IPv4
 * subnet and ports 16384–32767. initialize must come before send, because it opens the CSV file
 * that send writes to. send subtracts each message's create.timestamp nanoTime stamp from the
 * current nanoTime, keeps a running count and total, logs the average every 1000 messages and
 * appends one CSV row per message. stop closes the file.
 */
package com.bbn.roger.plugin.core.rtp;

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
import com.bbn.roger.registry.Ipv4Subnet;
import com.bbn.roger.registry.NetworkIdentity;
import com.bbn.roger.registry.NetworkIdentityBuilder;
import com.bbn.roger.registry.NetworkIdentityBuilderImpl;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
  description = "Measure RTP peformance"
)
public class RTPPerformanceMonitorEgressPlugin implements NetworkCommunicationPlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(RTPPerformanceMonitorEgressPlugin.class);

  private NetworkPluginRegistry registry;
  private NetworkIdentity registryKey;
  private PrintWriter out;
  private boolean isStarted = false;
  private Map<String, Object> configurationOptions;
  private MessageStatusMonitor monitor;
  private String name;

  private final static Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;
  private final static Set<AttributeDescription> REQUIRED_MESSAGE_ATTRIBUTES;
  private final static Set<AttributeDescription> GENERATED_MESSAGE_ATTRIBUTES;
  /**
   * Running count and latency total behind the periodic average. Each atomic update returns the
   * new value, so the logged count and total come from the same update.
   */
  private AtomicLong numberOfMessagesReceived = new AtomicLong(0);
  private AtomicLong totalDelayTime = new AtomicLong(0);


  static {
    CONFIGURATION_ATTRIBUTES = new HashSet<>();

    REQUIRED_MESSAGE_ATTRIBUTES = new HashSet<>();

    GENERATED_MESSAGE_ATTRIBUTES = new HashSet<>();
  }

  public RTPPerformanceMonitorEgressPlugin() {
    // intentionally empty
  }

  @Override
  public void start() {
    NetworkIdentityBuilder builder = new NetworkIdentityBuilderImpl();
    builder.setProtocol("rtp").setSubnet(Ipv4Subnet.getWildcardSubnet()).setPortRange(16384, 32767);
    try {
      registry.register(this, builder.getResult());
    } catch (RogerInstantiationException e) {
      // A registration failure is rethrown unchecked and leaves isStarted false.
      throw new RuntimeException(e);
    }
    isStarted = true;
  }

  @Override
  public void stop() {
    // After the close, any later send fails: the closed writer sets its error flag and writeEntry
    // turns that into SendFailedException.
    out.close();
    isStarted = false;
  }

  @Override
  public boolean isStarted() {
    return isStarted;
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException {
    this.configurationOptions = configurationOptions;
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    try {
      // The relative path resolves against the working directory, and FileWriter truncates any
      // existing file.
      FileWriter writer = new FileWriter("src/test/resources/output_rtp.csv");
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
    if (networkPluginRegistry == null) {
      throw new IllegalArgumentException("null registry");
    }

    this.registry = networkPluginRegistry;
  }

  @Override
  public void send(Message message) throws SendFailedException {
    long messageCount = numberOfMessagesReceived.incrementAndGet();
    long timeReceived = System.nanoTime();
    // Requires a Long create.timestamp in the metadata; if it is missing, unboxing the null throws
    // NullPointerException.
    long timeInRoger = timeReceived - (Long) message.getMetadata("create.timestamp");
    long totalDelay = totalDelayTime.addAndGet(timeInRoger);
    // For example, a total of 5e9 ns after 1000 messages logs an average of 5e6 ns per message.
    if (messageCount % 1000L == 0) {
      double delayRate = (double) totalDelay / (double) messageCount;
      LOGGER.info("numberOfMessagesReceived: {}, elapsedTime: {}, delayRate per message (nanosecond/message): {}", messageCount, totalDelay, delayRate);
    }

    try {
      writeEntry(out, createListWithDefaultAttributes(message));
    } catch (IOException ioe) {
      throw new SendFailedException(ioe);
    }
  }

  /**
   * Column order in each CSV row: message ID, latency in nanoseconds, payload size in bytes,
   * priority.
   */
  private List<String> createListWithDefaultAttributes(Message message) {
    List<String> defaultValueList = new ArrayList<>();
    defaultValueList.add(getMessageID(message));
    defaultValueList.add(getMessageLatency(message));
    defaultValueList.add(getMessagePayloadSize(message));
    defaultValueList.add(getMessagePriority(message));
    return defaultValueList;
  }

  /**
   * Values are joined with commas without quoting, and the list must be non-empty. Flushing after
   * each row keeps the file current, and checkError is how PrintWriter reports write failures that
   * it does not throw.
   */
  private void writeEntry(PrintWriter csvWriter, List<String> values) throws IOException {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(values.get(0));
    for (int i = 1; i < values.size(); i++) {
      stringBuilder.append(',');
      stringBuilder.append(values.get(i));
    }

    csvWriter.println(stringBuilder.toString());
    csvWriter.flush();
    if (csvWriter.checkError()) {
      throw new IOException("Could not write CSV entry");
    }
  }

  private String getMessageLatency(Message message) {
    long timeReceived = System.nanoTime();
    // Uses its own nanoTime reading, so the CSV latency is slightly later than the value added to
    // the running total in send.
    long timeInRoger = timeReceived - (Long) message.getMetadata("create.timestamp");
    return Long.toString(timeInRoger);

  }

  private String getMessageID(Message message) {
    return message.getMessageID().toString();
  }

  private String getMessagePriority(Message message) {
    return Integer.toString(message.getPriority());
  }


  private String getMessagePayloadSize(Message message) {
    return Integer.toString(message.getPayload().getBytes().length);
  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
    this.monitor = monitor;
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
