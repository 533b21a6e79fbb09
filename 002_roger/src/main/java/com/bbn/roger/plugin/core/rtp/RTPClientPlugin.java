/*
 * Receives an RTP stream by running an external ffmpeg process that re-encodes the source as MJPEG
 * on its standard output, cuts that output into byte chunks and hands each chunk to the
 * orchestrator as a message. configure must run first, because the worker threads read the fields
 * it fills. start sets the shared volatile started flag and launches a FfmpegMonitor thread. That
 * thread repeatedly spawns ffmpeg, runs a ReaderThread over its output, waits for it to finish,
 * then pauses before relaunching while started is still true. ReaderThread tags every chunk with
 * the stream UUID, a per-process sequence number, the source connection and a nanoTime creation
 * stamp.
 */
package com.bbn.roger.plugin.core.rtp;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.bridge.MessageStatusMonitor;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.message.RogerConnection;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginType;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.io.NetworkCommunicationPlugin;
import com.bbn.roger.plugin.io.SendFailedException;
import com.bbn.roger.registry.NetworkPluginRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
  author = "Pat Example",
  description = "A plugin that allows ROGER to receive a RTP stream"
)
public class RTPClientPlugin implements NetworkCommunicationPlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(RTPClientPlugin.class);

  /**
   * Options offered to the framework. The third constructor argument is true exactly for the three
   * options that configure rejects when absent.
   */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES;
  /**
   * Left empty: the plugin reads no attributes from incoming messages.
   */
  private static final Set<AttributeDescription> ATTRIBUTES_READ_FROM_MESSAGE;
  private static final Set<AttributeDescription> ATTRIBUTES_WRITTEN_TO_MESSAGE;

  private static final String FFMPEG_LOCATION__ATTRIBUTE = "ffmpegLocation";
  private static final String SOURCE_URL_ATTRIBUTE = "sourceURL";
  private static final String STREAM_UUID_ATTRIBUTE = "streamUUID";
  private static final String ERROR_FILE_ATTRIBUTE = "errorFile";
  private static final String CHUNK_SIZE_ATTRIBUTE = "chunkSize";
  private static final String INPUT_FRAME_PER_SECOND = "inputFramePerSecond";
  private static final String OUTPUT_FRAME_PER_SECOND = "ouputFramePerSecond";

  static {
    CONFIGURATION_ATTRIBUTES = new HashSet<>();
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(FFMPEG_LOCATION__ATTRIBUTE.toString(), "Location on computer of ffmpeg executable", true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(SOURCE_URL_ATTRIBUTE.toString(), "Source URL of the stream", true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(STREAM_UUID_ATTRIBUTE.toString(), "UUID of the stream", false, UUID.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(ERROR_FILE_ATTRIBUTE.toString(), "Location of error output file", true, String.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(CHUNK_SIZE_ATTRIBUTE.toString(), "Size of each data chunk (in bytes)", false, Integer.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(INPUT_FRAME_PER_SECOND.toString(), "Input Frame Per Second (fps)", false, Integer.class, false));
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(OUTPUT_FRAME_PER_SECOND.toString(), "Output Frame Per Second (fps)", false, Integer.class, false));

    ATTRIBUTES_READ_FROM_MESSAGE = new HashSet<>();
    ATTRIBUTES_WRITTEN_TO_MESSAGE = new HashSet<>();

  }

  /**
   * The message metadata key reuses the configuration key string "streamUUID".
   */
  private static final String STREAM_UUID_METADATA = STREAM_UUID_ATTRIBUTE.toString();
  private static final String STREAM_SEQUENCE_NUMBER_METADATA = "sequenceNumber";
  private static final String STREAM_SOURCE_METADATA = "source";

  /**
   * Default size of the read buffer, so each message carries at most 10240 bytes unless chunkSize
   * is configured.
   */
  public static final int DEFAULT_MAXIMUM_CHUNK_SIZE = 10240; // 10KB
  /**
   * Every ReaderThread starts counting here, so sequence numbers restart at 0 each time ffmpeg is
   * relaunched.
   */
  public static final int START_SEQUENCE_NUMBER = 0;
  private static final int DEFAULT_INPUT_FRAME_PER_SECOND = 30;
  private static final int DEFAULT_OUTPUT_FRAME_PER_SECOND = 25;

  /**
   * Pause in milliseconds between one ffmpeg run ending, or failing to launch, and the next
   * attempt.
   */
  private long FFMPEG_RETRY_INTERVAL = 60000; // 60 seconds

  static {
    ATTRIBUTES_WRITTEN_TO_MESSAGE.add(new AttributeDescription(STREAM_UUID_METADATA.toString(), "UUID of the stream", true, UUID.class, false));
    ATTRIBUTES_WRITTEN_TO_MESSAGE.add(new AttributeDescription(STREAM_SEQUENCE_NUMBER_METADATA.toString(), "Sequence number of the message", true, Integer.class, false));
    ATTRIBUTES_WRITTEN_TO_MESSAGE.add(new AttributeDescription(STREAM_SOURCE_METADATA.toString(), "Source URL of the stream", true, RogerConnection.class, false));
  }

  private String name;
  private MessageStatusMonitor monitor;
  private Orchestrator orchestrator;
  private NetworkPluginRegistry registry;

  /**
   * Volatile because start and stop write it on the caller's thread while the FfmpegMonitor loop
   * reads it on its own thread.
   */
  private volatile boolean started = false;
  private String ffmpegLocation;
  private String sourceURL;
  /**
   * Set to a random UUID when not configured, so every configure call without one gives the stream
   * a new identity.
   */
  private UUID streamUUID;
  private String ffmpegErrorFile;
  private int chunkSize;
  private int inputFramePerSecond;
  private int outputFramePerSecond;

  public RTPClientPlugin() {
    // Empty constructor
  }

  /**
   * Checks the context and each required option in order and throws on the first one missing. A
   * value of the wrong type makes its cast throw ClassCastException instead.
   */
  @Override
  public void configure(Map<String, Object> configurationOptions,
      PluginContext pluginContext)
      throws InsufficientConfigurationException {

    if (pluginContext == null) {
      throw new InsufficientConfigurationException("Plugin context cannot be null",
          new String[]{});
    }
    if (pluginContext.getOrchestrator() == null) {
      throw new InsufficientConfigurationException("Orchestrator cannot be null",
          new String[]{});
    }
    orchestrator = pluginContext.getOrchestrator();

    ffmpegLocation = (String) configurationOptions.get(FFMPEG_LOCATION__ATTRIBUTE.toString());
    if (ffmpegLocation == null) {
      throw new InsufficientConfigurationException("Need to specify the location of ffmpeg in local machine", new String[]{FFMPEG_LOCATION__ATTRIBUTE.toString()});
    }
    sourceURL = (String) configurationOptions.get(SOURCE_URL_ATTRIBUTE.toString());
    if (sourceURL == null) {
      throw new InsufficientConfigurationException("Need to specify URL source of the stream", new String[]{SOURCE_URL_ATTRIBUTE.toString()});
    }
    streamUUID = (UUID) configurationOptions.get(STREAM_UUID_ATTRIBUTE.toString());
    if (streamUUID == null) {
      // Create random stream UUID if not defined for this stream
      streamUUID = UUID.randomUUID();
    }
    ffmpegErrorFile = (String) configurationOptions.get(ERROR_FILE_ATTRIBUTE.toString());
    if (ffmpegErrorFile == null) {
      throw new InsufficientConfigurationException("Need to specify error output file for ffmpeg", new String[]{ERROR_FILE_ATTRIBUTE.toString()});
    }
    // Optional integers fall back to defaults when the key is absent or mapped to null; for
    // example, with no chunkSize the reader uses 10240-byte buffers.
    if (configurationOptions.get(CHUNK_SIZE_ATTRIBUTE.toString()) != null) {
      this.chunkSize = (Integer) configurationOptions.get(CHUNK_SIZE_ATTRIBUTE.toString());
    } else {
      this.chunkSize = DEFAULT_MAXIMUM_CHUNK_SIZE;
    }
    if (configurationOptions.get(INPUT_FRAME_PER_SECOND.toString()) != null) {
      this.inputFramePerSecond = (Integer) configurationOptions.get(INPUT_FRAME_PER_SECOND.toString());
    } else {
      this.inputFramePerSecond = DEFAULT_INPUT_FRAME_PER_SECOND;
    }
    if (configurationOptions.get(OUTPUT_FRAME_PER_SECOND.toString()) != null) {
      this.outputFramePerSecond = ((Integer) configurationOptions.get(OUTPUT_FRAME_PER_SECOND.toString()));
    } else {
      this.outputFramePerSecond = DEFAULT_OUTPUT_FRAME_PER_SECOND;
    }
  }

  /**
   * Nothing to prepare: the process and threads are created in start.
   */
  @Override
  public void initialize() throws RogerInstantiationException {
  }

  /**
   * Each call creates and starts a fresh FfmpegMonitor thread; the plugin keeps no reference to
   * it.
   */
  @Override
  public void start() {
    LOGGER.info("Starting RTPClientPlugin with sourceURL: {}", this.sourceURL);
    this.started = true;

    FfmpegMonitor ffmpegMonitor = new FfmpegMonitor(this.sourceURL);
    ffmpegMonitor.start();
  }

  /**
   * Supervising thread: each pass of its loop runs one ffmpeg process from launch until its output
   * ends.
   */
  private class FfmpegMonitor extends Thread {

    private Process ffmpegProcess;
    private ReaderThread readerThread;
    private String sourceURL;

    public FfmpegMonitor(String sourceURL) {
      this.sourceURL = sourceURL;
    }

    @Override
    public void run() {
      LOGGER.info("Starting FfmpegMonitor for sourceURL {}", this.sourceURL);

      // The flag is checked only here, once per pass, so stop takes effect after the current
      // process ends and the retry pause elapses.
      while (started) {
        LOGGER.info("Starting new ffmpeg process for sourceURL: {}, inputFramePerSecond: {}, outputFramePerSecond: {}",
            sourceURL, inputFramePerSecond, outputFramePerSecond);
        // The -r before -i sets the input frame rate and the -r after it sets the output rate.
        // With the defaults this gives "-r 30 -i <url> -r 25". Output is MJPEG at 32k bitrate with
        // a 64k buffer and maximum rate, written to standard output through pipe:1.
        ProcessBuilder pb = new ProcessBuilder(ffmpegLocation,
            "-r", Integer.toString(inputFramePerSecond), "-i", sourceURL, "-r", Integer.toString(outputFramePerSecond),
            "-f", "mjpeg", "-b:v", "32k", "-bufsize", "64k", "-maxrate", "64k",
            "pipe:1");
        // Standard output is piped for ReaderThread to consume. Standard error goes to the
        // configured file, which each launch truncates and rewrites.
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
        pb.redirectError(new File(ffmpegErrorFile));
        InputStream ffmpegInput;
        try {
          ffmpegProcess = pb.start();
          ffmpegInput = ffmpegProcess.getInputStream();
          readerThread = new ReaderThread(ffmpegInput);
          readerThread.start();
          // Blocks until the reader sees end of stream or an I/O error; only after that is the
          // ffmpeg process destroyed.
          readerThread.join();
          ffmpegProcess.destroy();
        } catch (IOException e) {
          LOGGER.error("Error when running FfmpegMonitor:", e);
        } catch (InterruptedException e) {
          LOGGER.error("Interuptted exception", e);
        }

        LOGGER.info("Ended a ffmpeg process for sourceURL: {}", this.sourceURL);
        try {
          // Also runs after the last process when started has become false, delaying the thread's
          // exit by up to the full interval.
          Thread.sleep(FFMPEG_RETRY_INTERVAL);
        } catch (InterruptedException e) {
          LOGGER.info("Interuptted exception", e);
        }
      }

      LOGGER.info("Stopped FfmpegMonitor for sourceURL: {}", this.sourceURL);
    }
  }

  /**
   * Turns the ffmpeg output stream into messages until end of stream or an error; it runs at
   * maximum thread priority.
   */
  private class ReaderThread extends Thread {

    private final InputStream inStream;

    public ReaderThread(InputStream stream) {
      setPriority(Thread.MAX_PRIORITY);
      this.inStream = stream;
    }

    @Override
    public void run() {
      LOGGER.info("Starting a ReaderThread for stream with uuid = {}, rtpurl = {}", streamUUID, sourceURL);
      int sequenceNumber = START_SEQUENCE_NUMBER;
      boolean continueReading = true;
      long startTimeReaderThread = System.nanoTime();
      while (continueReading) {
        try {

          // A fresh buffer is allocated for every read because its trimmed copy becomes the
          // payload. Chunk boundaries follow read sizes, not JPEG frame boundaries.
          byte[] buffer = new byte[chunkSize];
          int bytesRead = inStream.read(buffer, 0, buffer.length);
          if (bytesRead > 0) {

            // read may return fewer bytes than requested; for example, 4000 bytes read into a
            // 10240-byte buffer yields a 4000-byte payload.
            byte[] chunkedData = Arrays.copyOfRange(buffer, 0, bytesRead);

            Message message = new Message();
            message.setPayload(new ByteArrayPayload(chunkedData));

            message.setMetadataValue(STREAM_UUID_METADATA, streamUUID);
            message.setMetadataValue(STREAM_SEQUENCE_NUMBER_METADATA, sequenceNumber);
            // The source URL is parsed for every chunk and used as both ends of the connection. If
            // it does not parse, the thread ends, and the monitor destroys ffmpeg and retries
            // after the interval.
            RogerConnection connection = new RogerConnection(new URI(sourceURL), new URI(sourceURL));
            message.setMetadataValue(STREAM_SOURCE_METADATA, connection);

            // The audit record carries the plugin name and the current time as both of its
            // timestamps.
            PluginExecutionAuditRecord auditRecord = new PluginExecutionAuditRecord(name, System.currentTimeMillis(), System.currentTimeMillis());
            message.recordProvenanceEvent(auditRecord);

            // Set ingress time
            Long startTime = System.nanoTime();

            message.setMetadataValue("create.timestamp", startTime);
            // Hint to inform that this is simple message, not compound message (multi fragments)
            message.setMetadataValue("single_shot_message", true);
            // Delivery runs synchronously on this thread, so a slow orchestrator directly slows
            // reading from ffmpeg.
            orchestrator.messageReceived(message);

            sequenceNumber++;

            // Every 100 messages this logs the average nanoseconds per message since the reader
            // started; for example, 100 messages in 2e9 ns log 2e7.
            if (sequenceNumber % 100 == 0) {
              long currentTime = System.nanoTime();
              long elapsedTime = currentTime - startTimeReaderThread;
              double rate = (double) elapsedTime / sequenceNumber;
              LOGGER.info("sourceURL: {}, sequenceNumber: {}, elapsedTime: {}, rate per message (nanosecond/message): {}", sourceURL, sequenceNumber, elapsedTime, rate);
            }
          } else if (bytesRead == -1) {
            // End of file
            continueReading = false;
            LOGGER.info("Input stream ended: uuid = {}, rtpurl = {}", streamUUID, sourceURL);
          }
        } catch (IOException e) {
          continueReading = false;
          LOGGER.info("Exception has occurred, message ={}", e.getMessage());
        } catch (URISyntaxException e2) {
          continueReading = false;
          LOGGER.error(e2.getMessage());
        }
      }

      LOGGER.info("Ending ReaderThread for stream with uuid = {}, rtpurl = {}", streamUUID, sourceURL);
    }
  }

  /**
   * Only clears the flag; the monitor notices it at its next loop check, and a running ffmpeg
   * process continues until its stream ends.
   */
  public void stop() {
    this.started = false;
  }

  @Override
  public boolean isStarted() {
    return started;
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
  public void send(Message message) throws SendFailedException {
    // This should not be used
  }

  @Override
  public String getRegistryType() {
    // The fully qualified class name of java.net.URI.
    return URI.class.getName();
  }

  @Override
  public void setRegistry(NetworkPluginRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void setMessageStatusMonitor(MessageStatusMonitor monitor) {
    // Fails fast on a null monitor instead of storing it.
    if (monitor == null) {
      throw new RuntimeException("Message status monitor cannot be null");
    }
    this.monitor = monitor;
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
