/*
 * Writes each message's payload bytes to a file, named by the message's fileName metadata or, if
 * that is missing, a random UUID. configure can set a target directory, which must already exist;
 * without one, names resolve against the process's working directory. handleMessage normalizes the
 * resolved path and refuses any name that lands outside that base or on the base itself, by
 * logging and returning. It then creates missing parent directories and overwrites the file.
 */
package com.bbn.roger.plugin.core.pipeline;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Alex Example",
    description = "Writes a message to a file"
)
public class WriteToFilePlugin implements BasePlugin {

  private static final Logger LOGGER = LoggerFactory.getLogger(WriteToFilePlugin.class);

  public static final Set<AttributeDescription> EMPTY_SET = Collections.emptySet();

  /**
   * A single-element array holding COPY_MESSAGE; getGoals hands out clones, so callers cannot
   * change this shared array.
   */
  public static final PluginGoal[] GOALS =
      Collections.singletonList(PluginGoal.COPY_MESSAGE).toArray(new PluginGoal[1]);
  private static final Set<AttributeDescription> CONFIGURATION_ATTRS = new HashSet<>();
  /**
   * Stays null until configure sees the directory option; handleMessage then uses the working
   * directory as its base.
   */
  private File directory = null;

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    return true;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return EMPTY_SET;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return EMPTY_SET;
  }

  @Override
  public PluginGoal[] getGoals() {
    return GOALS.clone();
  }

  public static final String DIR = "directory";

  static {
    CONFIGURATION_ATTRS.add(new AttributeDescription(DIR, "directory to write messages to", false,
        String.class, false));
  }

  @Override
  public void configure(Map<String, Object> configurationOptions,
      PluginContext context)
      throws InsufficientConfigurationException {
    // The option is optional: when the key is absent, directory keeps its previous value and no
    // error is raised.
    if (configurationOptions.containsKey(DIR)) {
      String dir = (String) configurationOptions.get(DIR);
      directory = new File(dir);
      // isDirectory is also false for a path that does not exist, so the directory must exist
      // before configuration; it is never created here.
      if (!directory.isDirectory()) {
        throw new InsufficientConfigurationException(directory + " is not a directory!");
      }
    }
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    // Currently, there is nothing to be done in this method.
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRS;
  }

  @Override
  public void handleMessage(Message message) throws AbstractPluginException {
    byte[] messageBytes = message.getPayload().getBytes();
    String filename;
    if (message.containsMetadata("fileName")) {
      filename = (String) message.getMetadata("fileName");
    } else {
      filename = UUID.randomUUID().toString();
    }

    String filePath = filename;
    // new File("") resolves to the current working directory.
    File base = directory != null ? directory.getAbsoluteFile() : new File("").getAbsoluteFile();
    Path targetPath;
    try {
      Path basePath = base.toPath().normalize();
      targetPath = basePath.resolve(filename).normalize();
      // Example: with base /data, "../etc/x" normalizes to /etc/x and is rejected; "a/b.txt"
      // becomes /data/a/b.txt; "." equals the base and is rejected too. A rejected name writes
      // nothing and raises no exception.
      if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
        LOGGER.error("File name {} resolves outside of directory {}", filename, base);
        return;
      }
    } catch (InvalidPathException e) {
      LOGGER.error("Invalid file name: {}", filename, e);
      return;
    }
    // Without a configured directory the raw filename is kept, so it opens relative to the working
    // directory, which the check above already used as its base.
    if (directory != null) {
      filePath = targetPath.toString();
    }
    // Creates the parent chain, e.g. /data/a for /data/a/b.txt. The result of mkdirs is not
    // checked, so a failure here only shows up when the stream opens.
    if (filePath.contains(File.separator)) {
      int index = filePath.lastIndexOf(File.separator);
      String dirPath = filePath.substring(0, index);
      File dirFile = new File(dirPath);
      dirFile.mkdirs(); // if exists, does nothing.
    }
    // Overwrites any existing file. IO errors are rethrown as TransformFailedException, so the
    // service reports the message's failure.
    try (FileOutputStream fos = new FileOutputStream(filePath)) {
      LOGGER.debug("Writing to file: {}", filePath);
      fos.write(messageBytes);
    } catch (IOException e) {
      throw new TransformFailedException("Failed to write file: " + filePath, e);
    }
  }

  /**
   * Builds a fresh map on each call, mapping the generic Payload type to itself.
   */
  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    map.put(Payload.class, Payload.class);
    return map;
  }
}
