/*
 * Converts a multipart form payload to a plain byte payload and back again, keeping what the form
 * needs for the return trip in the message's own metadata. Unpacking takes the first file upload
 * entry's data as the new byte payload. It stores the boundary and that entry's fields under
 * prefixed keys, and moves any existing fileName and MIME_Type values to form-level keys before
 * overwriting them with the file's values. Packing reads those keys to rebuild a one-entry form,
 * then restores the saved fileName and MIME_Type. The payload's type picks the direction, while
 * isApplicableTo looks only at the multipart-post flag.
 */
package com.bbn.roger.plugin.core.qos;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.HttpMultipartPostEntry;
import com.bbn.roger.message.HttpMultipartPostFileUpload;
import com.bbn.roger.message.HttpMultipartPostRequestPayload;
import com.bbn.roger.message.HttpRequestMetadata;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(author = "Pat Developer",
        description = "A hacky plugin that will convert a byte array payload (that contains a "
                + "file to be uploaded) "
                + "to an HTTP-Multi-Part-Payload. This plug-in also converts an "
                + "HTTP-Multi-Part-Payload back "
                + "into a byte array payload.")
public class MultiPartMessageConverterPlugin implements BasePlugin {

    /**
     * All three sets stay empty, so no settings, required attributes or generated attributes are
     * declared.
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> MSG_INPUT_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> ANNOTATION_ATTRIBUTES = new HashSet<>();
    private static final Logger LOGGER = LoggerFactory
            .getLogger(MultiPartMessageConverterPlugin.class);
    private static final PluginGoal[] GOALS = new PluginGoal[] {PluginGoal.TRANSFORM_DATA_TYPE};
    /**
     * Prefixes for the keys this plugin writes. BOUNDARY_KEY comes to
     * "multipart/form-data:boundary", and the file entry's fields go under keys such as "part
     * 1:fileName".
     */
    private static final String MULTI_PART_PREFIX = "multipart/form-data:";
    private static final String BOUNDARY_KEY = MULTI_PART_PREFIX + "boundary";
    private static final String PART1_PREFIX = "part 1:";

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
        // nothing to do
    }

    @Override
    public void initialize() throws RogerInstantiationException {
        // nothing to do
    }

    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        // The flag value is cast to Boolean, so it must be stored as a Boolean. A message without
        // the flag is not handled, whatever its payload type.
        if (message.containsMetadata(HttpRequestMetadata.HTTP_IS_MULTIPART_POST.toString())) {
            return (Boolean) message.getMetadata(HttpRequestMetadata.HTTP_IS_MULTIPART_POST
                    .toString());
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
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        // Both directions are declared: form to bytes when unpacking and bytes to form when
        // packing.
        map.put(HttpMultipartPostRequestPayload.class, ByteArrayPayload.class);
        map.put(ByteArrayPayload.class, HttpMultipartPostRequestPayload.class);
        return map;
    }

    @Override
    public PluginGoal[] getGoals() {
        // Cloned so that callers cannot alter the shared constant.
        return GOALS.clone();
    }


    @Override
    public void handleMessage(Message message) throws AbstractPluginException {
        // A payload that is neither multipart nor a byte array matches neither branch and passes
        // through unchanged.
        if (message.getPayload() instanceof HttpMultipartPostRequestPayload) {
            HttpMultipartPostRequestPayload payload =
                    (HttpMultipartPostRequestPayload) message.getPayload();
            // Saved so that the byte branch can rebuild the form with the same boundary.
            message.setMetadataValue(BOUNDARY_KEY,
                    payload.getBoundary());

            List<HttpMultipartPostEntry> contents = payload.getContent();
            LOGGER.debug("contents size: {}", contents.size());
            Iterator<HttpMultipartPostEntry> iterator = contents.iterator();
            boolean foundFile = false;

            // Stops at the first file entry. With entries [text field, file A, file B], only A's
            // data becomes the payload, and the text field and B are dropped.
            while (!foundFile && iterator.hasNext()) {
                HttpMultipartPostEntry entry = iterator.next();
                // The class must equal HttpMultipartPostFileUpload exactly, so an instance of a
                // subclass is not taken as the file.
                if (HttpMultipartPostFileUpload.class.equals(entry.getClass())) {
                    foundFile = true;
                    HttpMultipartPostFileUpload fileEntry =
                            (HttpMultipartPostFileUpload) entry;

                    // The entry's own fields are kept under "part 1:" keys so that getFileEntry
                    // can fill them back in when packing.
                    message.setMetadataValue(PART1_PREFIX
                                    + "fileName",
                            fileEntry.getFilename());
                    message.setMetadataValue(PART1_PREFIX + "name",
                            fileEntry.getName());
                    message.setMetadataValue(PART1_PREFIX + "Content Type",
                            fileEntry.getContentType());
                    message.setMetadataValue(PART1_PREFIX
                                    + "Content Transfer Encoding",
                            fileEntry.getContentTransferEncoding());

                    // Message-level values are copied to form-level keys before they are
                    // overwritten below, so that packing can restore them afterwards.
                    if (message.containsMetadata(
                            "fileName")) {
                        message.setMetadataValue(MULTI_PART_PREFIX
                                        + "fileName",
                                (String) message.getMetadata("fileName"));
                    }
                    if (message.containsMetadata(
                            "MIME_Type")) {
                        message.setMetadataValue(MULTI_PART_PREFIX
                                        + "MIME_Type",
                                (String) message.getMetadata("MIME_Type"));
                    }
                    // The file's name and content type now stand as the message's fileName and
                    // MIME_Type for whatever works on the unpacked bytes.
                    message.setMetadataValue(
                            "fileName",
                            fileEntry.getFilename());
                    message.setMetadataValue("MIME_Type",
                            fileEntry.getContentType());

                    message.setPayload(new ByteArrayPayload(fileEntry.getData()));
                }
            }
            if (!foundFile) {
                // Raised when the form holds no entry of exactly the file upload class.
                throw new TransformFailedException(
                        "Expected file entry in multipart/form-data message but " +
                                "didn't find one", null);
            }

        } else if (message.getPayload() instanceof ByteArrayPayload) {
            // We are given a byte array payload that needs to be wrapped into the form.
            List<HttpMultipartPostEntry> contents = new ArrayList<>();
            // Built before the restore below, so the upload takes the current fileName and
            // MIME_Type, which are the file's values or whatever has since replaced them. The part
            // 1 keys are used only where those are missing.
            contents.add(getFileEntry(message));

            // The boundary entry is taken out of the metadata as it is read, so it does not stay
            // behind once the form is rebuilt.
            HttpMultipartPostRequestPayload payload =
                    new HttpMultipartPostRequestPayload(contents,
                            (String) message.removeMetadata(BOUNDARY_KEY));
            message.setPayload(payload);
            // Restore the form-level file name and MIME type saved when the form was unpacked
            if (message.containsMetadata(MULTI_PART_PREFIX +
                    "fileName")) {
                // Only after the upload has been built are the form-level values put back as
                // fileName and MIME_Type; the prefixed entries are read here, not removed.
                message.setMetadataValue("fileName",
                        (String) message.getMetadata(MULTI_PART_PREFIX +
                                "fileName"));
            }
            if (message.containsMetadata(MULTI_PART_PREFIX
                    + "MIME_Type")) {
                message.setMetadataValue("MIME_Type",
                        (String) message.getMetadata(MULTI_PART_PREFIX
                                + "MIME_Type"));
            }
        }
    }

    /**
     * Builds the single file entry for packing. File name and content type prefer the plain
     * message keys and fall back to the part 1 keys, which are removed only when used. Name and
     * transfer encoding always come from the part 1 keys, which are removed. The current payload
     * bytes become the entry's data.
     */
    private HttpMultipartPostFileUpload getFileEntry(Message message) {
        String fileName;
        if (message.containsMetadata("fileName")) {
            fileName = (String) message.getMetadata("fileName");
        } else {
            // Example: with no fileName but "part 1:fileName" present, that value is taken and the
            // key dropped; when fileName is present, "part 1:fileName" stays in the metadata.
            fileName = (String) message.removeMetadata(PART1_PREFIX
                    + "fileName");
        }

        String contentType;
        if (message.containsMetadata("MIME_Type")) {
            contentType = (String) message.getMetadata("MIME_Type");
        } else {
            contentType = (String) message.removeMetadata(PART1_PREFIX + "Content Type");
        }

        String name = (String) message.removeMetadata(
                PART1_PREFIX + "name");

        String contentTransferEncoding =
                (String) message.removeMetadata(PART1_PREFIX + "Content Transfer Encoding");

        return new HttpMultipartPostFileUpload(name, contentTransferEncoding,
                contentType, fileName, message.getPayload().getBytes());
    }

}
