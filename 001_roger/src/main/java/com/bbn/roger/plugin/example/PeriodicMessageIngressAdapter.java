/*
 * Feeds synthetic messages into the orchestrator from its own java.util.Timer instead of the
 * scheduler. The call order is configure, initialize, start and stop. configure builds the
 * TimerTask around the configuration map, initialize creates the Timer, start schedules the task
 * at once with the configured period, and stop cancels the timer. On each tick the task builds a
 * message with an empty-marker source, a destination URI taken from the configuration and a
 * numbered payload. It also adds an optional test-metadata entry, a create.timestamp and a
 * provenance record, and then passes the message to orchestrator.messageReceived.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically sends test messages into the gateway.
 * NOTE THIS PLUG IN DOES NOT IMPLEMENT ScheduledPlugin!  A timer task schedules the sends instead.
 */
@Plugin(description = "Periodically sends simple messages into the ROGER gateway")
public class PeriodicMessageIngressAdapter implements NetworkCommunicationPlugin {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(PeriodicMessageIngressAdapter.class);

  private Orchestrator orchestrator;

  private PluginContext pluginContext;

  private Map<String, Object> configurationOptions;

  private Timer timer;

  /**
   * Both the read and the write synchronize on this, so isStarted sees the flag set by start or
   * stop from another thread.
   */
  private Boolean started = Boolean.FALSE;

  private static final String PERIOD = "period";
  private static final String MESSAGE_DESTINATION = "messageDestination";
  private static final String TOTAL_MESSAGES_TO_SEND = "messageCountToSend";
  private static final String MESSAGE_SIZES = "messageSizes";
  private static final String TEST_METADATA = "testMetadata";

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES =
      new HashSet<AttributeDescription>();

  private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES =
      new HashSet<AttributeDescription>();

  private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES =
      new HashSet<AttributeDescription>();

  /**
   * Static, so payload numbers keep rising across every instance of this class in the JVM,
   * starting at 1.
   */
  private static final AtomicInteger MESSAGE_COUNTER = new AtomicInteger(0);
  
  private TimerTask sendTask;
  private String name;
  
  static {
    // Only the destination and the period are marked required. The message count, sizes and
    // metadata are optional.
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(MESSAGE_DESTINATION,
        "String destination to create a URI object out of for message destination", true,
        String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(PERIOD,
        "The period in between new sends of test messages", true, Integer.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(TOTAL_MESSAGES_TO_SEND,
        "Number of test messages to pass through the gateway.  Never stops if not set", false,
        Integer.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(MESSAGE_SIZES,
        "The message size(s) of test messages, defaults to 4 if not included", false, List.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(TEST_METADATA,
        "Include this if your test configuration or IFP requires a test metadata field", false, Object.class, false));

    // Declares the one metadata key that sendTestMessage always sets.
    RUNTIME_OUTPUT_ATTRIBUTES
        .add(new AttributeDescription("create.timestamp",
            "The time that this message was created by this plug-in", true, null, false));
  }

  @Override
  public void configure(Map<String, Object> configOptions, PluginContext context)
      throws InsufficientConfigurationException {

    // The map itself is stored and is read again by the task on every tick for the destination,
    // sizes and metadata.
    this.configurationOptions = configOptions;

    // this DOES NOT EXTEND the scheduler plugin and a timer task is used to schedule sends instead
    sendTask = new TimerTask() {
      // Counts the messages sent by this task. Only the timer thread touches it.
      private int counter = 0;
      // Read once when the task is built, so only the count present at configure time applies.
      private Object totalCount = configOptions.get(TOTAL_MESSAGES_TO_SEND);

      @Override
      public void run() {
        // With a total of 3, ticks one to three send and raise counter to 3, and every later tick
        // only logs the done message. If the count is absent or not an Integer, every tick sends.
        if (totalCount instanceof Integer) {
          if (this.counter < (Integer) totalCount) {
            sendTestMessage();
            this.counter++;
          } else {
            LOGGER.info("Periodic plugin is done sending messages");
          }
        } else {
          sendTestMessage();
        }
      }

      // Returns without submitting if the destination string is not a valid URI, so that tick
      // produces no message.
      private void sendTestMessage() {
        Message message = new Message();

        try {
          RogerConnection connection = RogerConnection.getEmptyMarker();
          message.setSource(connection);

          // Routing info
          message.addDestination(new URI(((String) configurationOptions
              .get(MESSAGE_DESTINATION))));

        } catch (URISyntaxException e) {
          LOGGER.error("Unable to set routing info: " + e);
          return;
        }

        byte[] bytes = getRandomPayload();
        // Writes the bytes into the payload object the new Message already holds, rather than
        // setting a new payload.
        message.getPayload().setBytes(bytes);

        if (configurationOptions.containsKey(TEST_METADATA)) {
          message.setMetadataValue(TEST_METADATA, configurationOptions.get(TEST_METADATA));
        }

        // Supply a create timestamp for use in latency analysis.
        Long startTime = System.currentTimeMillis();

        message.setMetadataValue("create.timestamp", startTime);

        // The record's end time is the current time plus 5 ms, so the recorded duration is at
        // least 5.
        message.recordProvenanceEvent(new PluginExecutionAuditRecord(PeriodicMessageIngressAdapter.class.getSimpleName(),
            startTime, System.currentTimeMillis()+5));
        
        // Uses messageReceived rather than messageGenerated, so the message enters the gateway as
        // ingress traffic.
        orchestrator.messageReceived(message);
      }
    };

    this.pluginContext = context;
    // The task reads the orchestrator field when it runs rather than when it is built, so setting
    // it after the task exists still takes effect.
    this.orchestrator = this.pluginContext.getOrchestrator();
  }

  @Override
  public String getRegistryType() {
    return URI.class.getName();
  }

  @Override
  public void setRegistry(NetworkPluginRegistry networkCommunicationPluginRegistry) {
    // Do Nothing.
  }

  /**
   * Must run before start, which schedules on this timer.
   */
  @Override
  public void initialize() {
    // initialize the timer
    timer = new Timer();
  }

  @Override
  public PluginType getType() {
    return PluginType.Server;
  }

  @Override
  public void start() {
    // start throws at once if configure has not supplied an orchestrator.
    if (orchestrator == null)
      throw new RuntimeException("This plugin was started without the orchestrator being set");

    LOGGER.info(PeriodicMessageIngressAdapter.class.getSimpleName() + " started with period: "
        + this.configurationOptions.get(PERIOD));

    // Initial delay is zero (runs immediately), then regular period
    timer.schedule(sendTask, 0, ((Integer) configurationOptions.get(PERIOD)).longValue());

    setStarted(true);
  }

  @Override
  public void send(Message message) {
    // Do nothing - this ingress adapter cannot send
  }

  @Override
  public void stop() {
    // Timer.cancel discards the scheduled task and ends the timer thread, and a cancelled Timer
    // rejects any later schedule call.
    timer.cancel();

    setStarted(false);
  }

  @Override
  public boolean isStarted() {
    synchronized (this) {
      return started;
    }
  }

  private void setStarted(Boolean b) {
    synchronized (this) {
      started = b;
    }
  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
    // Ignore and do nothing - we aren't sending anything to anywhere.
  }

  /**
   * Picks a size at random from the messageSizes list and writes the next counter value as a
   * big-endian int into the first four bytes, leaving the rest zero. For sizes [4, 16] it returns
   * either a 4-byte array or a 16-byte array whose bytes 4 to 15 are zero. If the chosen element
   * is not an Integer, the cast fails before the counter moves, and the fallback builds a 4-byte
   * payload instead.
   */
  private byte[] getRandomPayload() {
    if (this.configurationOptions.get(MESSAGE_SIZES) instanceof List) {
      int listSize = ((List<?>) this.configurationOptions.get(MESSAGE_SIZES)).size();
      int randomIndex = ThreadLocalRandom.current().nextInt(0, listSize);
      try {
      int value = ((Integer) ((List<?>)this.configurationOptions.get(MESSAGE_SIZES)).get(randomIndex));
        return ByteBuffer.allocate(value).putInt(MESSAGE_COUNTER.incrementAndGet()).array();
      } catch (ClassCastException cce) {
        LOGGER.error("Message size list contained a non-integer");
      }
    }
    return ByteBuffer.allocate(4).putInt(MESSAGE_COUNTER.incrementAndGet()).array();
  }

  /**
   * These getters return the shared static sets themselves. The required-attribute set has nothing
   * added to it.
   */
  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return RUNTIME_INPUT_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return RUNTIME_OUTPUT_ATTRIBUTES;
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
