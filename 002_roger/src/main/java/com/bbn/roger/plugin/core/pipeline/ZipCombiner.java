/*
 * Merges a set of child messages into one message whose payload is a zip archive with one entry
 * per child. initialize must run before combine, because combine uses the MetadataUtils instance
 * and the zip MIME type that initialize loads. combine names each entry from the child's fileName
 * metadata and merges any parentMetadata maps the children carry, falling back to MetadataUtils
 * when none do. It also copies the node ID and the provenance events from the children onto the
 * result.
 */
package com.bbn.roger.plugin.core.pipeline;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.Payload;
import com.bbn.roger.message.PluginExecutionAuditRecord;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;
import com.bbn.roger.plugin.pipeline.Combiner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
    author = "Alex Example",
    description = "A combiner to combine split messages back into one zip file. This plug-in " +
        "may be used to configure the QueueAggregatePlugin"
)
public class ZipCombiner implements Combiner {

  private MetadataUtils metadataUtils;

  private MimeType zipMimeType;
  /**
   * Nothing adds to this set, so getConfigurationAttributes returns an empty set.
   */
  private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();

  /**
   * Metadata key whose int value, when present, is passed to ZipEntry.setMethod, which accepts
   * only ZipEntry.STORED or ZipEntry.DEFLATED and throws IllegalArgumentException otherwise.
   */
  private static final String COMPRESSION_TYPE_USED_ATTR_NAME = "CompressionPluginCompressedWithMode";

  private static final Logger LOGGER = LoggerFactory.getLogger(ZipCombiner.class);

  @Override
  public void configure(Map<String, Object> configurationOptions,
      PluginContext context)
      throws InsufficientConfigurationException {
    // Currently, there is nothing to be done in this method because there
    // are no configuration attributes.
  }

  @Override
  public void initialize() throws RogerInstantiationException {
    try {
      // A failed MIME lookup or parse is rethrown as RogerInstantiationException.
      metadataUtils = MetadataUtils.getInstance();
      zipMimeType = new MimeType(metadataUtils.getMimeType(".zip"));
    } catch (IOException | MimeTypeParseException e) {
      throw new RogerInstantiationException(e);
    }
  }

  @Override
  public Set<AttributeDescription> getConfigurationAttributes() {
    // This combiner does not have any configuration attributes.
    return CONFIGURATION_ATTRIBUTES;
  }

  @Override
  public Message combine(Message... messages) throws AbstractPluginException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ZipOutputStream zipOutput = new ZipOutputStream(baos);
    Map<String, Object> parentMetadata = new HashMap<>();

    try {
      ZipEntry entry;
      // Iterate through all messages and add them each as an entry into the
      // zip baos.
      for (Message msg : messages) {
        // Each child needs fileName metadata. Two children with the same name make putNextEntry
        // throw a ZipException, which is reported as TransformFailedException.
        entry = new ZipEntry((String) msg.getMetadata("fileName"));
        if (msg.containsMetadata(COMPRESSION_TYPE_USED_ATTR_NAME)) {
          int compressionMode = (int) msg.getMetadata(COMPRESSION_TYPE_USED_ATTR_NAME);
          entry.setMethod(compressionMode);
        }

        if (msg.containsMetadata("parentMetadata")) {
          Map<String, Object> pMetadata = (Map<String, Object>) msg.getMetadata("parentMetadata");
          for (Map.Entry<String, Object> metadataItem : pMetadata.entrySet()) {
            // Because of putIfAbsent, the first child that supplies a key wins, and values that
            // later children give for that key are ignored.
            parentMetadata.putIfAbsent(metadataItem.getKey(), metadataItem.getValue());
          }
        }

        // zipOutput will close the currently open entry if already open and go to the next one.
        zipOutput.putNextEntry(entry);
        zipOutput.write(msg.getPayload().getBytes());
        zipOutput.closeEntry();
      }
      // finish writes the zip central directory; without it the bytes in baos would not form a
      // readable archive.
      zipOutput.finish();
      zipOutput.flush();
      zipOutput.close();
    } catch (IOException e) {
      throw new TransformFailedException("IO Exception in ZipCombiner", e);
    } finally {
      // Closing again covers the IOException path; a second close on an already closed
      // ZipOutputStream does nothing, and any failure here is only logged.
      try {
        zipOutput.close();
      } catch (IOException e) {
        LOGGER.debug("Failed to close zip stream", e);
      }
    }

    // The parent is built from the children themselves only when no child carried parentMetadata.
    if (parentMetadata.isEmpty()) {
      parentMetadata = metadataUtils.createParentMetadata(messages);
    }

    if (!parentMetadata.containsKey("MIME_Type")) {
      parentMetadata.put("MIME_Type", zipMimeType);
    }

    // Size of the finished archive, read after the stream is closed so that it includes the
    // central directory.
    parentMetadata.put("payloadSize", baos.size());

    Message combined = new Message(parentMetadata, baos.toByteArray());

    LOGGER.debug("IfpNodes on messages: ");
    for(Message msg : messages) {
      LOGGER.debug("\t{}", msg.getIFPnodeID());
    }
    // The result takes the first child's node ID, so at least one message must be passed.
    combined.setIFPnodeID(messages[0].getIFPnodeID());

    // Appends every child's provenance events, in message order, to the list returned by the
    // combined message.
    List<PluginExecutionAuditRecord> eventList = combined.getProvenanceEvents();
    for (Message msg : messages) {
      eventList.addAll(msg.getProvenanceEvents());
    }

    return combined;
  }

  @Override
  public int getCombinerType() {
    return TYPE_KNOWN_CHILD_MSGS;
  }

  @Override
  public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
    Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
    map.put(ByteArrayPayload.class, ByteArrayPayload.class);
    return map;
  }
}
