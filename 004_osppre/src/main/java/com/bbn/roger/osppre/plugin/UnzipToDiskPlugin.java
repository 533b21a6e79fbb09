/*
 * Writes the ZIP payload of a message to disk: it unpacks the payload under a configured
 * destination directory and also saves the raw bytes as latest.zip. configure reads the
 * destination, whether to pass the message on, and one or more metadata keys whose values name
 * nested subdirectories. initialize then makes sure the destination exists and fetches the
 * MetadataUtils instance that filter uses to strip extensions. filter builds the extraction path
 * from metadata, checks that it stays inside the destination, unzips, writes latest.zip and
 * returns whether the message continues. start and stop only flip a flag that isStarted reports.
 */
package com.bbn.roger.osppre.plugin;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.Payload;
import com.bbn.roger.osppre.plugin.webmap.UnzipUtils;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PayloadMapUtils;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.StartablePlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plugin that unzips the message payload end to end to disk - expectation is that it was originally
 * ZIP compressed.
 */
@Plugin(
        author = "Example Corp",
        description = "A plugin to unzip the contents of a message containing a ZIP file, to disk."
)
public class UnzipToDiskPlugin implements FilterPlugin, StartablePlugin {

  /**
   * Name for the configuration attribute which indicates whether the message should be kept for
   * continued processing after unzipping
   */
  public static final String KEEP_ZIP_ATTR = "keepZip";

  /** Name for the configuration attribute which defines where the ZIP files will be uncompressed to */
  public static final String UNZIP_DEST_DIR_ATTR = "unzipDestDir";

  /** Name for the configuration attribute which can point to a metadata key for setup a separate dir */
  public static final String METADATA_KEY_FOR_SUBDIR_ATTR = "subdirMetadataKey";

  /** Name for the configured list of metadata keys which can point to a metadata strings that will be used to name
   * subdirectories that this zip gets extracted to
   */
  public static final String METADATA_KEY_FOR_MULTIPLE_SUBDIR_ATTR = "subdirMetadataKeys";

  private static final String MIME_TYPE_ZIP_STRING = "application/zip";

  private static final String MIME_TYPE_X_ZIP_STRING = "application/x-zip-compressed";

  /**
   * getGoals returns a copy of this array, so callers cannot change the shared one.
   */
  private static final PluginGoal[] GOALS = {PluginGoal.TRANSFORM_DATA_TYPE};

  /**
   * No metadata is required or generated; whether the plugin applies is decided only by the
   * MIME_Type check in isApplicableTo.
   */
  private static final Set<AttributeDescription> REQ_MSG_ATTRS = new HashSet<>();

  private static final Set<AttributeDescription> GEN_MSG_ATTRS = new HashSet<>();

  private static final Set<AttributeDescription> CONFIG_ATTRS = new HashSet<>();

  private static final Logger LOGGER = LoggerFactory.getLogger(UnzipToDiskPlugin.class);

  /**
   * Default true: unless configured otherwise, a message is passed on after it has been unzipped.
   */
  private boolean keepZip = true;

  private String unzipDestinationDir;

  private boolean clearOnShutdown = false;

  private boolean started;

  /**
   * Ordered keys whose metadata values become successive subdirectory levels. It stays null when
   * neither subdirectory attribute is configured, and files then unzip straight into the
   * destination.
   */
  private List<String> metadataKeys;

  private MetadataUtils metadataUtils;

  /**
   * Never reassigned from true, so every filtered message also has its raw bytes saved as
   * latest.zip.
   */
  private boolean keepLatestZip = true;

  static {
    // Set up Configuration Attributes
    CONFIG_ATTRS.add(new AttributeDescription(
            KEEP_ZIP_ATTR,
            "If the message should be kept for continued processing after unzipping to disk",
            false,
            Boolean.class,
            false));
    CONFIG_ATTRS.add(new AttributeDescription(
            UNZIP_DEST_DIR_ATTR,
            "Path to where the ZIPs should be unzipped to",
            true,
            String.class,
            false));
    CONFIG_ATTRS.add(new AttributeDescription(
            METADATA_KEY_FOR_SUBDIR_ATTR,
            "Optional pointer to metadata that will be used to name " +
                    "a subdirectory that this zip gets extracted to",
            false,
            String.class,
            false));
    CONFIG_ATTRS.add(new AttributeDescription(
            METADATA_KEY_FOR_MULTIPLE_SUBDIR_ATTR,
            "Optional List of (String) pointers to metadata that will be used to name " +
                    "subdirectories that this zip gets extracted to. Cannot be used with '" +
                    METADATA_KEY_FOR_SUBDIR_ATTR + "' configuration parameter",
            false,
            List.class,
            false));
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    // Messages without MIME_Type never apply. Otherwise the value's toString is compared
    // case-insensitively with the two ZIP types, so APPLICATION/ZIP matches too.
    if (message.containsMetadata("MIME_Type")) {
      String mimeType = message.getMetadata("MIME_Type").toString();
      return MIME_TYPE_ZIP_STRING.equalsIgnoreCase(mimeType)
              || MIME_TYPE_X_ZIP_STRING.equalsIgnoreCase(mimeType);
    }
    return false;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return REQ_MSG_ATTRS;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return GEN_MSG_ATTRS;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    // The payload stays a ByteArrayPayload, because filter only reads its bytes and does not
    // replace it.
    return PayloadMapUtils.oneToOne(ByteArrayPayload.class, ByteArrayPayload.class);
  }

  @Override
  public PluginGoal[] getGoals() {
    return GOALS.clone();
  }

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
          throws InsufficientConfigurationException {
    // keepZip changes only when the key is present; a missing key keeps the default true.
    if (configurationOptions.containsKey(KEEP_ZIP_ATTR)) {
      keepZip = (Boolean) configurationOptions.get(KEEP_ZIP_ATTR);
    }
    unzipDestinationDir = (String) configurationOptions.get(UNZIP_DEST_DIR_ATTR);

    // The single-key attribute wins: if both attributes are given, subdirMetadataKeys is ignored.
    // Example: subdirMetadataKey=lpiuuid yields the list [lpiuuid].
    if(configurationOptions.containsKey(METADATA_KEY_FOR_SUBDIR_ATTR)) {
      metadataKeys = Collections.singletonList((String)configurationOptions.get(METADATA_KEY_FOR_SUBDIR_ATTR));
    }
    else if(configurationOptions.containsKey(METADATA_KEY_FOR_MULTIPLE_SUBDIR_ATTR)){
      // The configured list is used in its given order, one subdirectory level per key.
      metadataKeys = (List<String>) configurationOptions.get(METADATA_KEY_FOR_MULTIPLE_SUBDIR_ATTR);
    }
    LOGGER.debug("Configured with metadata keys: {}", metadataKeys);

  }

  @Override
  public void initialize() throws RogerInstantiationException {
    try {
      // An IOException caught below can come only from this call, because the File methods used
      // here declare none.
      metadataUtils = MetadataUtils.getInstance();
      File destDirFile = new File(unzipDestinationDir);
      // An existing directory is used as is. A missing one is created along with any parents, and
      // if that fails, initialization stops.
      if (destDirFile.isDirectory()) {
        LOGGER.debug("will unzip files to {}", destDirFile);
      } else {
        if (!destDirFile.exists()) {
          if (destDirFile.mkdirs()) {
            LOGGER.info("Created directory: {}", destDirFile);
          } else {
            throw new RogerInstantiationException(
                    unzipDestinationDir + " doesn't exist and couldn't be created!");
          }
        }
      }
    } catch (IOException e) {
      throw new RogerInstantiationException(e);
    }
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIG_ATTRS;
  }

  @Override
  public boolean filter(Message message) {
    // path starts at the destination and gains one level for each configured key present in the
    // message; missing keys are skipped, not treated as errors.
    String path = unzipDestinationDir;
    try {

      if(metadataKeys != null) {
        for(String filePart: metadataKeys){
          if(message.containsMetadata(filePart)) {
            String filename = message.getMetadata(filePart).toString();
            filename = metadataUtils.removeFileExtension(filename);
            LOGGER.debug("Name for unzipped filePart from metadata: {} (Metadata key='{}')", filename, filePart);
            // A separator is added only when path does not already end with one. Example:
            // destination /data/out with stripped values a1 and s1 for two keys gives
            // /data/out/a1/s1, and a destination of /data/out/ gives the same result.
            path += (path.endsWith(File.separator) ? "" : File.separator) + filename;
          }
          else{
            LOGGER.debug("Message {} doesn't contain metadata for '{}'", message.toString(), filePart);
          }
        }
      }

      //create necessary subdir to write messages to
      File directoryFile = new File(path);
      // Metadata values become path elements, so one containing ".." or a separator could point
      // outside the destination. The resulting IOException is caught below, and the message is
      // passed on.
      requireInsideDestination(directoryFile);
      if(!directoryFile.exists())
      {
        //TODO this may be better done in a pre-validation stage
        directoryFile.mkdirs();
      }

      // The whole payload is held in memory as a byte array and extracted into the computed path.
      UnzipUtils.unzip(new ByteArrayInputStream(message.getPayload().getBytes()), path);

      if(keepLatestZip){
        path = unzipDestinationDir;
        // latest.zip uses only the first configured key, or lpiuuid when no keys are configured,
        // so it sits one level below the destination rather than in the full nested path. Example:
        // keys [lpiuuid, searchuuid] with lpiuuid a1 write /data/out/a1/latest.zip.
        String filePart = (metadataKeys == null || metadataKeys.isEmpty()) ? "lpiuuid" : metadataKeys.get(0);
        if(message.containsMetadata(filePart)) {
          String filename = message.getMetadata(filePart).toString();
          filename = metadataUtils.removeFileExtension(filename);
          path += (path.endsWith(File.separator) ? "" : File.separator) + filename + File.separator + "latest.zip" ;
        }
        else {
          // Without that metadata, latest.zip goes directly into the destination and is shared by
          // every such message.
          path += (path.endsWith(File.separator) ? "" : File.separator) + "latest.zip";
        }
        File latestFile = new File(path);
        // The same containment check applies here, since a metadata value again becomes a path
        // element.
        requireInsideDestination(latestFile);
        writeBytesToFile(message.getPayload().getBytes(), latestFile);
      }
    } catch (IOException e) {
      // A message that was not written is passed on whatever keepZip says, so it is not lost.
      LOGGER.error("Unable to write message to " + path, e);
      return true;
    }

    // pass the message on to subsequent plugins only if configured to keep it
    return keepZip;
  }

  private void requireInsideDestination(File file) throws IOException {
    // Both paths are made canonical, which resolves '..' and symbolic links. Path.startsWith then
    // compares whole name elements, so for base /data/out the path /data/out/a1 passes and
    // /data/out2 does not.
    File base = new File(unzipDestinationDir).getCanonicalFile();
    File target = file.getCanonicalFile();
    if (!target.toPath().startsWith(base.toPath())) {
      throw new IOException(file + " is outside of " + unzipDestinationDir);
    }
  }

  private void writeBytesToFile(byte[] bytes, File file) throws IOException {
    // Parent directories are created first. FileOutputStream then replaces any existing file, so
    // each message overwrites the previous latest.zip at that path.
    new File(file.getParent()).mkdirs();
    try (FileOutputStream outputStream = new FileOutputStream(file)) {
      outputStream.write(bytes);
    }
  }

  @Override
  public void start() {
    started = true;
  }

  @Override
  public void stop() {
    started = false;
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public void shutdown() {
    // The whole destination tree is deleted only when clearOnShutdown is set; it defaults to
    // false.
    if (clearOnShutdown) {
      LOGGER.info("Deleting directory: {}", unzipDestinationDir);
      UnzipUtils.deleteDirectory(unzipDestinationDir);
    }
  }

}
