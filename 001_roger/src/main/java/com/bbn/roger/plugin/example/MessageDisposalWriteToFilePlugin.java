/*
 * Records each disposed message as a short text block in a UTF-8 file whose name must end in .txt.
 * configure checks the name or falls back to a default relative path, initialize turns it into a
 * File, start opens the writer and stop flushes and closes it. Opening uses a non-appending
 * FileOutputStream, so each start overwrites any existing file. Each dispose method writes a
 * heading line, the message's toString and a detail for that reason while holding the writer's
 * lock, so blocks from concurrent calls do not interleave. When no writer is open, a disposal only
 * logs an error.
 */
package com.bbn.roger.plugin.example;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.MessageDisposalPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.StartablePlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of Message Disposal Plugin, used to record the disposal of messages.
 *
 */
public class MessageDisposalWriteToFilePlugin implements MessageDisposalPlugin, StartablePlugin {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(MessageDisposalWriteToFilePlugin.class);

  /** the configuration attribute naming the file disposals are written to */
  public static final String DISPOSAL_FILENAME_ATTR_NAME = "message disposal file name";

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES =
      new HashSet<AttributeDescription>();
  private static final Set<AttributeDescription> GEN_MSG_ATTRIBUTES =
      new HashSet<AttributeDescription>();
  private static final Set<AttributeDescription> REQUIRED_MSG_ATTRIBUTES =
      new HashSet<AttributeDescription>();

  /**
   * A relative path, so it resolves against the process's working directory.
   */
  private static final String DEFAULT_OUT_FILE = "src/test/resources/out.txt";

  /**
   * The leading tab indents the message line under its heading.
   */
  private static final String TAB_MSG = "\tMessage: ";

  private static final PluginGoal[] PLUGIN_GOALS = { PluginGoal.MESSAGE_DISPOSAL };
  private File outfile;
  private String filename;

  /**
   * Null until start opens the file, and still null if opening failed. Every dispose method and
   * stop check for this.
   */
  private OutputStreamWriter writer;

  private boolean started = false;

  static {
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(DISPOSAL_FILENAME_ATTR_NAME,
        "must end in .txt", false, String.class, false));
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext ctx)
      throws InsufficientConfigurationException {

    // Example: "drops.txt" has length 9, which is over 4, and substring(5,9) is ".txt", so it is
    // accepted. ".txt" alone fails the length test, "drops.TXT" fails because the comparison is
    // case-sensitive, and a null value fails as well. Each failure throws naming the attribute.
    if (configurationOptions.containsKey(DISPOSAL_FILENAME_ATTR_NAME)) {
      String name = (String) configurationOptions.get(DISPOSAL_FILENAME_ATTR_NAME);
      if (name != null && name.length() > 4
          && ".txt".equals(name.substring(name.length() - 4, name.length()))) {
        this.filename = name;
      } else {
        throw new InsufficientConfigurationException(DISPOSAL_FILENAME_ATTR_NAME,
            new String[] { "must end in .txt" });
      }
    } else {
      this.filename = DEFAULT_OUT_FILE;
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // Only builds the path object. Nothing is created or opened until start.
    this.outfile = new File(this.filename);
    LOGGER.debug("Outfile={}", outfile);
  }

  @Override
  public boolean isApplicableTo(Message msg) throws MalformedMetadataException {
    return true;
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return REQUIRED_MSG_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return GEN_MSG_ATTRIBUTES;
  }

  @Override
  public PluginGoal[] getGoals() {
    return PLUGIN_GOALS.clone();
  }

  @Override
  public void disposeFiltered(Message msg, FilterPlugin failedFilter) {
    // The writer is absent before start or after a failed start, so the record is dropped with a
    // logged error.
    if (writer == null) {
      LOGGER.error("Disposal file is not open; filtered message not recorded: {}", msg);
      return;
    }
    // Locking on the writer keeps all lines of one block together when several threads dispose at
    // once.
    synchronized (writer) {
      try {
        writer.write("\nMessage Filtered\n");
        writer.write(TAB_MSG + msg.toString() + "\n");
        writer.write("\tFilter: " + failedFilter.toString());
        // Flushing here sends the filtered record to the file at once. The other dispose methods
        // do not flush, so their records wait in the buffer until a later flush or stop.
        writer.flush();
      } catch (IOException e) {
        LOGGER.error("{}", e);
      }
    }
  }

  @Override
  public void disposeNoBranch(Message msg, UUID choiceNodeUUID) {
    if (writer == null) {
      LOGGER.error("Disposal file is not open; unbranched message not recorded: {}", msg);
      return;
    }
    synchronized (writer) {
      try {
        writer.write(
            "\nMessage Did Not Fit Information Flow Policy or IFP Explicitly Disposed of Message\n");
        writer.write(TAB_MSG + msg.toString() + "\n");
        // A null choice node gets its own line instead of calling toString on null.
        if (choiceNodeUUID != null) {
          writer.write("\tChoice Node: " + choiceNodeUUID.toString() + "\n");
        } else {
          writer.write("\tChoice Node was null.\n");
        }
      } catch (IOException e) {
        LOGGER.error("{}", e);
      }
    }
  }

  @Override
  public void disposeIntentional(Message msg) {
    if (writer == null) {
      LOGGER.error("Disposal file is not open; disposed message not recorded: {}", msg);
      return;
    }
    synchronized (writer) {
      try {
        writer.write("\nMessage Intentionally Disposed\n");
        writer.write(TAB_MSG + msg.toString() + "\n");
      } catch (IOException e) {
        LOGGER.error("{}", e);
      }
    }
  }

  @Override
  public void disposeException(Message msg, Exception exception) {
    if (writer == null) {
      LOGGER.error("Disposal file is not open; exception message not recorded: {}", msg);
      return;
    }
    synchronized (writer) {
      try {
        writer.write("\nMessage Caused Exception\n");
        writer.write(TAB_MSG + msg.toString() + "\n");
        // toString gives the exception's class name followed by its message, if it has one.
        writer.write("\tException: " + exception.toString() + "\n");
      } catch (IOException e) {
        LOGGER.error("{}", e);
      }
    }
  }

  @Override
  public void start() {
    try {
      // The stream is opened without append, so an existing file is truncated. If opening fails,
      // the error is logged, started stays false and the writer stays null.
      writer = new OutputStreamWriter(new FileOutputStream(this.outfile), "UTF-8");
      this.started = true;
    } catch (FileNotFoundException | UnsupportedEncodingException e) {
      LOGGER.error("{}", e);
    }
  }

  @Override
  public void stop() {
    this.started = false;
    // Reached when start never opened the file.
    if (writer == null) {
      LOGGER.error("Disposal file was not open; nothing to close");
      return;
    }

    try {
      // Flushing and then closing makes sure buffered records reach the file before the handle is
      // released.
      writer.flush();
      writer.close();
    } catch (IOException e) {
      LOGGER.error("{}", e);
    }

    this.started = false;
  }

  @Override
  public boolean isStarted() {
    return this.started;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map =
        new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
    // Same single entry as the other disposal plugins: the base Payload class mapped to null.
    map.put(Payload.class, null);
    return map;
  }
}
