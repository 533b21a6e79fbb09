/*
 * Wraps a raw byte payload as the only file upload entry of a multipart form payload, using a
 * fixed boundary and form field name. The message's MIME_Type becomes the entry's content type.
 * The file name is the message's fileName, or else a name built from the current time and the file
 * extension for that type. Afterwards MIME_Type is removed, and the message is marked as a
 * multipart post with a matching Content-Type value;
 * MultiPartMessageConverterPlugin.isApplicableTo reads that flag. initialize has to run before
 * handleMessage, because generated names need the MetadataUtils instance.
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
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;

import io.netty.handler.codec.http.HttpHeaderNames;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin accepts a ByteArrayPayload of raw file data and places it into
 * an HttpMultiPartPostForm.
 * Note that this plugin does not post process data; rather, it produces
 * messages with an encapsulating form in which the data is tagged as file
 * upload content including some useful metadata such as a filename and the
 * mime type of the data contained within.
 *
 */
@Plugin(
        author = "Pat Developer",
        dependencies = "netty-all-4.1.6.Final.jar",
        description = "This plug-in takes a regular ByteArrayPayload message with a file " +
                "and converts it " +
                "into a FileUpload in a HTTP_MULTIPART_POST Form.")
public class MultiPartMessageCreatorPlugin implements BasePlugin {

    /**
     * This set and the input set stay empty: no settings or required message attributes are
     * declared.
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES
            = new HashSet<>();
    private static final Set<AttributeDescription> MSG_INPUT_ATTRIBUTES = new HashSet<>();
    /**
     * Filled by the static block with the multipart-post flag that handleMessage sets.
     */
    private static final Set<AttributeDescription> ANNOTATION_ATTRIBUTES = new HashSet<>();
    private static final Logger LOGGER =
            LoggerFactory.getLogger(MultiPartMessageCreatorPlugin.class);
    private static final PluginGoal[] GOALS = new PluginGoal[] {PluginGoal.TRANSFORM_DATA_TYPE};
    /**
     * Used both for the payload and inside CONTENT_TYPE, so the header value and the form body
     * always name the same boundary.
     */
    private static final String BOUNDARY = "vzgwAFwEJ6HhIxz8_hIZMdb1GcJX-FxiMrWCKg";
    /**
     * Form field name given to every file upload entry this plugin creates.
     */
    private static final String NAME = "assetfile";
    private static final String CONTENT_TYPE = "multipart/form-data; boundary="
            + BOUNDARY;
    /**
     * Supplies the time part of generated file names: month and day, then hours, minutes and
     * seconds, with no year.
     */
    private final DateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-HHmmss");

    /**
     * Null until initialize runs; it is needed only to look up a file extension when the message
     * has no fileName.
     */
    private MetadataUtils metadataUtils;

    static {
        ANNOTATION_ATTRIBUTES.add(new AttributeDescription(
                HttpRequestMetadata.HTTP_IS_MULTIPART_POST.toString(),
                "this plugin sets is multipart post to true",
                true, boolean.class, false));
    }

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {

    }

    @Override
    public void initialize() throws RogerInstantiationException {
        try {
            // A failure to load the metadata utilities stops instantiation as
            // RogerInstantiationException.
            metadataUtils = MetadataUtils.getInstance();
        } catch (IOException e) {
            throw new RogerInstantiationException(e);
        }
    }

    /**
     * MIME_Type is required because handleMessage reads it without checking, both for the content
     * type and for the extension lookup.
     */
    @Override
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        //must be ByteArrayPayload and have MIME_Type metadata
        return message.getPayload() instanceof ByteArrayPayload
                && message.containsMetadata("MIME_Type");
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
        // Only bytes to form is declared; the reverse is left to the converter plugin.
        map.put(ByteArrayPayload.class, HttpMultipartPostRequestPayload.class);
        return map;
    }

    @Override
    public PluginGoal[] getGoals() {
        return GOALS.clone();
    }

    @Override
    public void handleMessage(Message message) throws AbstractPluginException {
        String mimeType = (String) message.getMetadata(
                "MIME_Type");

        String filename;
        // An existing fileName is used as given. Otherwise the name is "file", then the formatted
        // time, then whatever extension MetadataUtils returns for the MIME type.
        if (message.containsMetadata("fileName")) {
            filename = (String) message.getMetadata(
                    "fileName");
        } else {
            filename = "file"
                    + DATE_FORMAT.format(new Date())
                    + metadataUtils.getFileExtension(mimeType);
        }


        List<HttpMultipartPostEntry> contents = new ArrayList<>();
        // One entry only, marked with "binary" transfer encoding and holding the payload bytes as
        // they are.
        contents.add(new HttpMultipartPostFileUpload(NAME, "binary",
                mimeType, filename, message.getPayload().getBytes()));
        HttpMultipartPostRequestPayload payload =
                new HttpMultipartPostRequestPayload(contents, BOUNDARY);
        message.setPayload(payload);

        //remove MIME_Type metadata field as this is incorporated in the form
        //with the filename, there is no need to keep it as well
        message.removeMetadata("MIME_Type");

        //place formdata header on message
        message.setMetadataValue(HttpRequestMetadata.HTTP_IS_MULTIPART_POST.toString(), true);
        // Stored under the Content-Type header name taken from Netty's HttpHeaderNames.
        message.setMetadataValue(HttpHeaderNames.CONTENT_TYPE.toString(), CONTENT_TYPE);

        LOGGER.debug("After Message Creator: {}", message.toStringVerbose());
    }

}
