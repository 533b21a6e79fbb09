/*
 * Splits a zip archive carried as a byte array into one child message per archive entry and passes
 * each child to the orchestrator. initialize looks up the KMZ MIME type that isApplicableTo
 * compares against, and configure obtains the orchestrator that filter needs, so both must run
 * before messages arrive. filter reads every entry fully into memory and aborts once the total
 * unzipped bytes exceed a fixed multiple of the archive size. Only after the whole archive has
 * been read does it stamp each child with the child count and emit it. filter returns the keep-zip
 * setting, or true when reading fails.
 */
package com.bbn.roger.plugin.core.qos;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.Payload;
import com.bbn.roger.orchestration.GeneratedMessageAction;
import com.bbn.roger.orchestration.Orchestrator;
import com.bbn.roger.plugin.FilterPlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginEstimator;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.activation.MimeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Alex Morgan",
    description = "A plugin that breaks up a zip file into unzipped individual messages. " +
        "Messages must have a zip-file mime type, or this plug-in will not operate on them.")
public class UnzipPlugin implements FilterPlugin, PluginEstimator {
  
  public static final String MIME_TYPE_ZIP_STRING = "application/zip";
  
  public static final String MIME_TYPE_X_ZIP_STRING = "application/x-zip-compressed";

  public static final String KEEP_ZIP_ATTR = "keep zip";

  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  private static final Set<AttributeDescription> MSG_INPUT_ATTRIBUTES = new HashSet<>();

  private static final Set<AttributeDescription> ANNOTATION_ATTRIBUTES = new HashSet<>();

  /**
   * Metadata key under which each child records the compression method of its ZipEntry.
   */
  private static final String COMPRESSION_TYPE_USED_ATTR_NAME = "CompressionPluginCompressedWithMode";

  // Largest ratio of unzipped to zipped bytes accepted, so that a highly compressed archive cannot
  // fill the heap.
  private static final long MAX_INFLATE_RATIO = 100;

  static {
    MSG_INPUT_ATTRIBUTES
        .add(new AttributeDescription("payloadSize",
            "Value is an int that is literally the length of the payload byte array. ",
            true, Integer.class, false));

    MSG_INPUT_ATTRIBUTES
        .add(new AttributeDescription("MIME_Type",
            "This Plugin is only applicable to messages with MimeType " + MIME_TYPE_ZIP_STRING,
            true, MimeType.class, false));

    ANNOTATION_ATTRIBUTES
        .add(new AttributeDescription(COMPRESSION_TYPE_USED_ATTR_NAME,
            "Compression method obtained from entries", false, Integer.class, false));
    
    CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(KEEP_ZIP_ATTR,
        "", false, Boolean.class, false));
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(UnzipPlugin.class);

  private static final PluginGoal[] GOALS = new PluginGoal[]{
      PluginGoal.TRANSFORM_DATA_TYPE
  };
  
  private String kmzMimetype;

  private MetadataUtils metadataUtils;

  private Orchestrator orchestrator;

  /**
   * Defaults to true; filter returns this value after a successful unzip.
   */
  private boolean keepZip = true;

  @Override
  public void configure(Map<String, Object> configurationOptions, PluginContext context)
      throws InsufficientConfigurationException {
    // A null context makes getOrchestrator throw NullPointerException, which is turned into a
    // configuration error here.
    try {
      orchestrator = context.getOrchestrator();
    } catch (NullPointerException e) {
      throw new InsufficientConfigurationException("PluginContext or orchestrator is null", e);
    }
    if (configurationOptions.containsKey(KEEP_ZIP_ATTR)) {
      keepZip = (Boolean)configurationOptions.get(KEEP_ZIP_ATTR);
    }
    LOGGER.info("Unzip plugin is configured. Orchestrator: {}", orchestrator);
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    map.put(ByteArrayPayload.class, ByteArrayPayload.class);
    return map;
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    try {
      metadataUtils = MetadataUtils.getInstance();
      // Looked up once here because isApplicableTo compares against it for every message, so
      // initialize must run before isApplicableTo.
      kmzMimetype = metadataUtils.getMimeType(".kmz");
    } catch (IOException e) {
      throw new RogerInstantiationException(e);
    }
  }

  @Override
  public boolean isApplicableTo(Message message) throws MalformedMetadataException {
    if (message.containsMetadata("MIME_Type")) {
      String mimeType = message.getMetadata("MIME_Type")
          .toString();
      // The comparison ignores case, so "Application/ZIP" is accepted as well.
      return MIME_TYPE_ZIP_STRING.equalsIgnoreCase(mimeType) ||
          MIME_TYPE_X_ZIP_STRING.equalsIgnoreCase(mimeType) || 
          kmzMimetype.equalsIgnoreCase(mimeType);
    } else {
      return false;
    }
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getRequiredMessageAttributes() {
    return MSG_INPUT_ATTRIBUTES;
  }

  @Override
  public Set<AttributeDescription> getGeneratedMessageAttributes() {
    return ANNOTATION_ATTRIBUTES;
  }

  @Override
  public PluginGoal[] getGoals() {
    // Returns a copy so callers cannot change the shared static array.
    return GOALS.clone();
  }

  @Override
  public Map<String, Object> estimate(Map<String, Object> initialData)
      throws MalformedMetadataException {
    // Copies the input so every other metadata value is carried through unchanged.
    HashMap<String, Object> metadata_est = new HashMap<>(initialData);

    int initialSize = (Integer)initialData.get("payloadSize");

    // Fixed rough factor applied to the compressed size.
    double estimateFactor = .75;

    // Example: a payloadSize of 1000 gives an estimate of 750; the cast truncates, so 3 gives 2.
    metadata_est.put("payloadSize", (int)(initialSize*estimateFactor));

    return metadata_est;
  }

  @Override
  public boolean filter(Message message) {
   // Works on a copy of the payload bytes, so reading the archive never touches the message's own
   // array.
   byte[] payloadCopy = message.getPayload().getBytes().clone();

    // The archive's size is the base for the inflate-ratio limit applied below.
    int compressedSize = payloadCopy.length;

    LOGGER.info("Compressed Zip file size: {}", compressedSize);

    ByteArrayInputStream byteStream = new ByteArrayInputStream(payloadCopy);

    ZipInputStream zipInput = new ZipInputStream(byteStream);

    List<Message> childMessages = new ArrayList<Message>();

    // Counts every entry, directories included, starting from 0.
    int childIndex = 0;
    // Summed over all entries, so the limit applies to the archive as a whole rather than to each
    // entry.
    long unzippedSize = 0;

      try {
        ZipEntry entry = zipInput.getNextEntry();
          while(entry != null) {
            String name = entry.getName();
            int dotIndex = name.lastIndexOf('.');
            // The extension keeps its dot: "docs/a.txt" gives ".txt", and a name with no dot gives
            // "".
            String fileExtension = dotIndex >= 0 ? name.substring(dotIndex) : "";
              
            boolean isDir = entry.isDirectory();
            int compressionMethod = entry.getMethod();
              
            ByteArrayOutputStream entryBAOS = new ByteArrayOutputStream();
            // Read the current entry until its end.
            while(zipInput.available() != 0) {
              // ZipInputStream.available() returns 0 only once the current entry's end is reached.
              // The buffer is sized to the compressed bytes still unread plus one, so it is never
              // zero-length even when the underlying stream is drained.
              int bufferSize = byteStream.available() + 1;
              byte[] thisEntryBytesPartial = new byte[bufferSize];
              int bytesRead = zipInput.read(thisEntryBytesPartial);
              if (bytesRead > 0) {
                entryBAOS.write(thisEntryBytesPartial, 0, bytesRead);
                unzippedSize += bytesRead;
                // Example: a 1,000-byte archive may unzip to at most 100,000 bytes in total; the
                // read that passes that limit aborts the whole unzip.
                if (unzippedSize > MAX_INFLATE_RATIO * compressedSize) {
                  throw new IOException("Zip expands to over " + MAX_INFLATE_RATIO + " times its size");
                }
              }
            }
              
            byte [] thisEntryBytes = entryBAOS.toByteArray();
            int entrySize = thisEntryBytes.length;

            // Each child gets its own deep copy of the parent's metadata, so no two children share
            // one map.
            Map<String, Object> parentMetadata = message.getMetadataDeepCopy();

            Message childMessage = message.createChildMessage();
            
            childMessage.setMetadataValue("parentMetadata", parentMetadata);

            childMessage.setPayload(new ByteArrayPayload(Arrays.copyOfRange(thisEntryBytes, 0,
                entrySize)));

            childMessage.setMetadataValue("childMessageIndex",
                childIndex);
            
            childMessage.setMetadataValue("fileName", name);
            
            // ZipEntry.getMethod returns -1 when the method is unknown; in that case the
            // compression key is left unset.
            if(compressionMethod != -1) {
              childMessage.setMetadataValue(COMPRESSION_TYPE_USED_ATTR_NAME, compressionMethod);
            }

            // The MIME type is looked up from the extension; if none is found, the child carries
            // no MIME_Type entry.
            String mimeTypeString = metadataUtils.getMimeType(fileExtension);

            if(mimeTypeString != null) {
              LOGGER.debug("Entry has a MIME type of: {}", mimeTypeString);
                
              childMessage.setMetadataValue("MIME_Type", mimeTypeString);
            }
              
            LOGGER.info("Found entry with name: {}, file extension: {}, compressionMethod: {}, " +
                  "isDirectory={}. Bytes read={}",
                name, fileExtension, compressionMethod, isDir, entrySize);
              
           childMessages.add(childMessage);
              
           // Advancing to the next entry also ends reading of the current one.
           entry = zipInput.getNextEntry();
           
           ++childIndex;
            
          }
    } catch (IOException e) {
      // Any read failure, including the ratio limit, discards all children built so far and
      // returns true whatever keepZip is set to.
      LOGGER.error("Error unzipping message: ", e);
      return true;
    }

    // Children are emitted only after every entry has been read, so each one can carry the final
    // count.
    int numChildren = childMessages.size();
    
    LOGGER.debug("Unzip Plugin found {} messages", numChildren);
    
    for(Message child : childMessages) {

      child.setMetadataValue("numChildrenCreated",
          numChildren);
      
      // Each child is handed to the orchestrator with the CONTINUE_FROM_NEXT_NODE action, in entry
      // order.
      orchestrator.messageGenerated(child, GeneratedMessageAction.CONTINUE_FROM_NEXT_NODE);
 
    }

    return keepZip;
  }
}
