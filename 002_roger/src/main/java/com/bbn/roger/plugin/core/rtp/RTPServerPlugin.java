/*
 * Streams message payloads out as RTP by piping their bytes into an external ffmpeg process.
 * configure reads the ffmpeg path, output URL, error-file path and frame rate. start registers the
 * plugin with the network registry under the output URL as a URI, so setRegistry must have been
 * called first. Each send records delay statistics and then, under the plugin's lock, hands the
 * payload bytes to one StreamHandler, which is created on the first message, launches ffmpeg and
 * writes to its standard input. A closed stream restarts ffmpeg at most once per retry interval,
 * and stop destroys the running process.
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
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens an RTP stream to a specified location via FFMPEG.
 */
@Plugin(author = "Jordan Example", description = "A plugin that sends out a RTP stream")
public class RTPServerPlugin implements NetworkCommunicationPlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(RTPServerPlugin.class);
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
  private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();
  private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();
  /**
   * Keys looked up in the configuration map passed to configure.
   */
  private static final String FFMPEG_LOCATION__ATTRIBUTE = "ffmpegLocation";
  private static final String OUTPUT_URL_ATTRIBUTE = "outputURL";
  private static final String ERROR_FILE_ATTRIBUTE = "errorFile";
  private static final String INPUT_FRAME_PER_SECOND = "inputFramePerSecond";
  private static final String STREAM_UUID_METADATA = "streamUUID";
  private static final String STREAM_SEQUENCE_NUMBER_METADATA = "sequenceNumber";
  private static final int DEFAULT_INPUT_FRAME_PER_SECOND = 25;

  /**
   * Minimum wait in milliseconds between ffmpeg restarts, compared against differences of
   * System.currentTimeMillis.
   */
  private long FFMPEG_RETRY_INTERVAL = 30000L;

  static {
    // The third argument is true for the three keys that configure insists on and false for
    // inputFramePerSecond, which falls back to 25.
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            FFMPEG_LOCATION__ATTRIBUTE.toString(),
            "Location on computer of ffmpeg executable",
            true,
            String.class,
            false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            OUTPUT_URL_ATTRIBUTE.toString(),
            "Url to post rtp stream to,  for example: 'rtp://127.0.0.1:30000'",
            true,
            String.class,
            false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            ERROR_FILE_ATTRIBUTE.toString(),
            "Location of error output file",
            true,
            String.class,
            false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(
            INPUT_FRAME_PER_SECOND.toString(),
            "Input Frame Per Second",
            false,
            Integer.class,
            false));
    ATTRIBUTES_READ_FROM_MESSAGE.add(new AttributeDescription(STREAM_UUID_METADATA.toString(),
            "UUID of the stream",
            true, UUID.class, false));
    ATTRIBUTES_READ_FROM_MESSAGE.add(new AttributeDescription(STREAM_SEQUENCE_NUMBER_METADATA.toString(),
            "Sequence number of the message",
            true, Integer.class, false));
  }


  /**
   * Wall-clock milliseconds of the latest ffmpeg start, set before each attempt so that a failing
   * start also waits a full interval.
   */
  private long lastTimeAttemptingToRestartFFMPEG;
  private String name;
  private boolean started = false;
  private MessageStatusMonitor monitor;
  private NetworkPluginRegistry registry;


  private String ffmpegLocation;
  private String outputURL;
  private String ffmpegErrorFile;
  /**
   * Replaced on each restart and read by stop, which destroys it.
   */
  private Process ffmpegProcess;
  /**
   * Created lazily by the first send rather than by start, so ffmpeg runs only once data arrives;
   * guarded by synchronized(this) in send.
   */
  private StreamHandler handler;
  private int inputFramePerSecond;

  /**
   * Read by performanceStatistic: the message count and the summed nanoseconds between each
   * message's create.timestamp and its arrival here.
   */
  private AtomicLong numberOfMessagesReceived = new AtomicLong(0L);
  private AtomicLong totalDelayTime = new AtomicLong(0L);
  /**
   * The second pair is updated by StreamHandler.addData with the time spent writing to ffmpeg.
   */
  private AtomicLong numberOfMessagesReceived2 = new AtomicLong(0L);
  private AtomicLong totalDelayTime2 = new AtomicLong(0L);

  /**
   * Checks the context and orchestrator first, then each required key in turn, so the exception
   * names the first missing key; values are cast rather than parsed, so they must already be a
   * String, or an Integer for the frame rate.
   */
  public void configure(Map<String, Object> configurationOptions, PluginContext pluginContext) throws InsufficientConfigurationException {
    if (pluginContext == null) {
      throw new InsufficientConfigurationException("Plugin context cannot be null", new String[0]);
    }
    if (pluginContext.getOrchestrator() == null) {
      throw new InsufficientConfigurationException("Orchestrator cannot be null", new String[0]);
    }

    ffmpegLocation = (String) configurationOptions.get(FFMPEG_LOCATION__ATTRIBUTE.toString());
    if (ffmpegLocation == null) {
      throw new InsufficientConfigurationException(
              "Need to specify the location of ffmpeg in local machine", new String[]{FFMPEG_LOCATION__ATTRIBUTE.toString()});
    }

    outputURL = (String) configurationOptions.get(OUTPUT_URL_ATTRIBUTE.toString());
    if (outputURL == null) {
      throw new InsufficientConfigurationException(
              "Need to specify the output URL", new String[]{OUTPUT_URL_ATTRIBUTE.toString()});
    }

    ffmpegErrorFile = (String) configurationOptions.get(ERROR_FILE_ATTRIBUTE.toString());
    if (ffmpegErrorFile == null) {
      throw new InsufficientConfigurationException(
              "Need to specify error output file for ffmpeg", new String[]{ERROR_FILE_ATTRIBUTE.toString()});
    }
    if (configurationOptions.get(INPUT_FRAME_PER_SECOND.toString()) != null) {
      inputFramePerSecond = (Integer) configurationOptions.get(INPUT_FRAME_PER_SECOND.toString());
    } else {
      inputFramePerSecond = DEFAULT_INPUT_FRAME_PER_SECOND;
    }
  }

  public void initialize() throws RogerInstantiationException {
  }

  /**
   * Relies on configure having set outputURL and on setRegistry having run; the supported-type
   * loop only logs, and a malformed URL or a refused registration surfaces as a RuntimeException.
   */
  public void start() {
    started = true;
    for (Class clazz : registry.getSupportedTypes()) {
      LOGGER.info("Registry supported type: {}", clazz.getName());
    }
    LOGGER.info("Registering for key: {}", outputURL);
    URI registeredURI;
    try {
      registeredURI = new URI(outputURL);
    } catch (URISyntaxException e) {
      throw new RuntimeException("Error registering for key, message: " + e.getMessage(), e);
    }

    // The key is a URI, the same type that getRegistryType reports.
    boolean isSuccess = registry.register(this, registeredURI);
    if (!isSuccess) {
      LOGGER.info("Error registering for key: {}", outputURL);
      throw new RuntimeException("Error registering for key " + outputURL + " in the RTPServerPlugin");
    }
    LOGGER.info("Registered for key: {}", outputURL);

  }

  /**
   * Destroys ffmpeg only if it is still alive; handler is not cleared here.
   */
  public void stop() {

    if (ffmpegProcess != null && ffmpegProcess.isAlive()) {
      ffmpegProcess.destroy();
    }
    started = false;
    LOGGER.info("RTP Server stopped");
  }

  public boolean isStarted() {
    return started;
  }

  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return ATTRIBUTES_READ_FROM_MESSAGE;
  }

  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return ATTRIBUTES_WRITTEN_TO_MESSAGE;
  }

  /**
   * Expects create.timestamp to be a Long from System.nanoTime, since it is subtracted from the
   * current nanoTime. Every 100th message logs the running average: 100 messages totalling
   * 5,000,000 ns give 50,000 ns per message.
   */
  private void performanceStatistic(Message message) {
    this.numberOfMessagesReceived.incrementAndGet();
    long timeReceived = System.nanoTime();
    long timeInRoger = timeReceived - (Long) message.getMetadata("create.timestamp");
    this.totalDelayTime.addAndGet(timeInRoger);

    if (this.numberOfMessagesReceived.get() % 100 == 0) {
      double delayRate = (double) this.totalDelayTime.get() / this.numberOfMessagesReceived.get();
      LOGGER.info("outputURL: {}, numberOfMessagesReceived: {}, elapsedTime: {}, delayRate per message (nanosecond/message): {}",
              this.outputURL,
              this.numberOfMessagesReceived.get(),
              this.totalDelayTime.get(),
              delayRate);
    }
  }

  public void send(Message message) throws SendFailedException {
    LOGGER.debug("RTPServerPlugin getting message...");
    this.performanceStatistic(message);
    // No mapping at this point.  just turn the payload into bytes.
    final byte[] data = message.getPayload().getBytes();
    // The lock serialises lazy creation and every write, so concurrent sends neither start two
    // ffmpeg processes nor interleave bytes in the pipe.
    synchronized (this) {
      if (handler == null) {
        LOGGER.info("Created new Thread to handle new url {}", outputURL);
        try {
          handler = new StreamHandler();
          handler.addData(data);
        } catch (IOException e) {
          LOGGER.info("Error when creating OneStreamHandler", e);
        }
      } else {
        handler.addData(data);
      }
    }
  }


  /**
   * Owns the pipe into ffmpeg's standard input; construction starts the process at once and throws
   * IOException if it cannot.
   */
  class StreamHandler {

    private OutputStream ffmpegOutputStream;
    private ProcessBuilder pb;

    public StreamHandler() throws IOException {
      LOGGER.info("Started thread OneStreamHandler for the streamOutputURL: {}, inputFramePerSecond: {}", outputURL, inputFramePerSecond);
      lastTimeAttemptingToRestartFFMPEG = System.currentTimeMillis();
      attemptToStartFFMPEG();
    }

    /**
     * Only an IOException whose message equals "Stream closed" leads to a restart, and only when
     * more than FFMPEG_RETRY_INTERVAL ms have passed since the last start: with the 30000 ms
     * default, a close 10 s after start is just logged. The failed payload is not rewritten after
     * a restart, and other IO errors are only logged.
     */
    public void addData(byte[] data) {
      long startTimeLocal = System.nanoTime();
      try {
        ffmpegOutputStream.write(data);
        ffmpegOutputStream.flush();
      } catch (IOException e) {
        LOGGER.info("Exception occurs: {} for outputURL {} ",
                e.getMessage(), RTPServerPlugin.this.outputURL);
        if ("Stream closed".equals(e.getMessage())) {
          try {
            if (System.currentTimeMillis() - lastTimeAttemptingToRestartFFMPEG
                    > FFMPEG_RETRY_INTERVAL) {
              lastTimeAttemptingToRestartFFMPEG = System.currentTimeMillis();
              attemptToStartFFMPEG();
            }
          } catch (IOException e1) {
            LOGGER.error("Error starting FFMPEG, message: {}",
                    e1.getMessage(), e1);
          }
        }
      }
      // Time spent here is added to the second counters whether or not the write succeeded.
      long endTimeLocal = System.nanoTime();
      RTPServerPlugin.this.totalDelayTime2.addAndGet(endTimeLocal - startTimeLocal);
      RTPServerPlugin.this.numberOfMessagesReceived2.incrementAndGet();
    }


    /**
     * Replaces ffmpegProcess and ffmpegOutputStream with those of a newly launched ffmpeg.
     */
    private void attemptToStartFFMPEG() throws IOException {
      LOGGER.info("attemptToStartFFMPEG for the streamOutputURL {}", outputURL);

      File errorFile = new File(ffmpegErrorFile);

      // The same frame rate is given for input (-framerate) and output (-r); input is read from
      // pipe:0, ffmpeg's standard input, and sent as MJPEG in an RTP stream to outputURL.
      pb = new ProcessBuilder(ffmpegLocation,
              "-framerate", Integer.toString(inputFramePerSecond),
              "-r", Integer.toString(inputFramePerSecond),
              "-i", "pipe:0",
              "-preset", "ultrafast",
              "-vcodec", "mjpeg",
              // RTP carries JPEG only with the standard Huffman tables (RFC 2435); ffmpeg's encoder
              // otherwise makes optimal ones, and the RTP muxer then drops every frame
              "-huffman", "default",
              "-f", "rtp",
              outputURL);

      // A PIPE for input is what lets getOutputStream feed payload bytes to ffmpeg; stderr goes to
      // the error file, which redirectError(File) truncates on each start, so only the latest
      // run's output remains.
      pb.redirectInput(ProcessBuilder.Redirect.PIPE);
      pb.redirectError(errorFile);

      ffmpegProcess = pb.start();
      LOGGER.info("Started ffmpeg streamOutputURL {}", outputURL);
      ffmpegOutputStream = ffmpegProcess.getOutputStream();
    }

  }

  /**
   * Matches the URI key that start registers under.
   */
  public String getRegistryType() {
    return URI.class.getName();
  }

  public void setRegistry(NetworkPluginRegistry registry) {
    this.registry = registry;
  }

  /**
   * Rejects null; the monitor is only stored.
   */
  public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
    if (monitor == null) {
      throw new RuntimeException("Message status monitor cannot be null");
    } else {
      this.monitor = monitor;
    }
  }

  public String getName() {
    return name;
  }

  public PluginType getType() {
    return PluginType.Server;
  }

  public void setName(String name) {
    this.name = name;
  }


}
