/*
 * Encodes the images held in the transaction metadata back into bytes, puts them in the message
 * payload and can also write them to a file. handleMessage delegates to unparseToFile with no file
 * name. PNG and JPEG are written from the first image only, through their format-specific parsers,
 * and PNG also carries any text chunks and physical scale from the transaction. Other formats go
 * through the generic Imaging writer, one image after another into the same stream. The resulting
 * byte length becomes payloadSize, and estimate passes metadata through unchanged.
 */
package com.bbn.roger.plugin.core.qos.image.apache;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.JpegImagingParameters;
import org.apache.commons.imaging.formats.png.PhysicalScale;
import org.apache.commons.imaging.formats.png.PngImageParser;
import org.apache.commons.imaging.formats.png.PngImagingParameters;
import org.apache.commons.imaging.formats.png.PngText;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(
        author = "Pat Sample",
        description = "Converts images back into bytes, keeping their metadata. May be used to end a transaction that began with ApacheImageClassifierPlugin.",
        dependencies = {"commons-imaging-1.0-SNAPSHOT.jar"}
)
public class ApacheImageUnparserPlugin extends AbstractApacheImagePlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheImageUnparserPlugin.class);

    /**
     * Configuration attributes that can be set.
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    /**
     * Runtime attributes that can be set.
     */
    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
    /**
     * Annotated attributes.
     */
    private static final Set<AttributeDescription> ANNOTATION_ATTRIBUTES = new HashSet<>();

    static {
        // payloadSize is the only attribute declared here, matching the value set after encoding.
        ANNOTATION_ATTRIBUTES.add(new AttributeDescription("payloadSize",
                "Value is an int that is literally the length of the payload byte array. ", true, null, false));

    }


    public ApacheImageUnparserPlugin() {
        super();
    }

    // This plugin has no options: any map is accepted, including null, and nothing is stored.
    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {

    }

    @Override
    public void initialize() throws RogerInstantiationException {
    }

    // Encodes into the payload only; no file is written.
    public void handleMessage(Message msg) throws TransformFailedException {
        unparseToFile(msg, null);
    }

    // A null fileName skips file output. Otherwise the image is encoded a second time straight
    // into that file, and an existing file of that name is overwritten.
    public void unparseToFile(Message message, String fileName)
            throws TransformFailedException {

        Map<String, Object> transactionMetadata = message.getTransactionMetadata();
        List<BufferedImage> inputImages;

        ImageInfo imageInfo = null;
        ImageFormat format = null;
        ImageMetadata imageMetadata = null;

        // Only the image list is required. requireNonNull turns its absence into a
        // NullPointerException, which is reported like a wrong type as TransformFailedException;
        // info, format and metadata may be null.
        try {
            /*
             * Get all the relevant inputs - inputImages, imageInfo, and imageFormat
             */

            inputImages = Objects.requireNonNull(
                    (List<BufferedImage>) (transactionMetadata.get(IMAGE_ALL_IMAGES_ATTR_NAME)));
            imageInfo = (ImageInfo) transactionMetadata.get("image info");
            format = (ImageFormat) transactionMetadata.get("imageFormat");
            // The image metadata is only logged here; it is not written into the output.
            imageMetadata = (ImageMetadata) transactionMetadata.get(IMAGE_IMAGE_METADATA_ATTR_NAME);

            if (imageInfo != null) {
                LOGGER.debug("\n\nImageInfo:\n" + imageInfo.toString());
            }
            if (imageMetadata != null) {
                LOGGER.debug("\n\nMetadata:\n" + imageMetadata.toString());
            }

        } catch (ClassCastException | NullPointerException e) {
            throw new TransformFailedException("Parser not run?", e);

        }

        LOGGER.debug("Processing image of format {}", format);

        try {

            ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();

            // equals on the constant means a null format matches neither PNG nor JPEG and falls to
            // the generic branch.
            if (ImageFormats.PNG.equals(format)) {
                PngImagingParameters params = new PngImagingParameters();

                PngImageParser parser = new PngImageParser();

                // Text chunks are restored when present; the list cast is unchecked.
                if (transactionMetadata.containsKey(ApacheImageConstants.IMAGE_PNG_TEXT_CHUNKS.toString())) {
                    params.setTextChunks(
                            (List<PngText>) transactionMetadata.get(ApacheImageConstants.IMAGE_PNG_TEXT_CHUNKS.toString()));
                }
                if (transactionMetadata.containsKey(ApacheImageConstants.IMAGE_PHYSICAL_SCALE.toString())) {
                    PhysicalScale physicalScale =
                            (PhysicalScale) transactionMetadata.get(ApacheImageConstants.IMAGE_PHYSICAL_SCALE.toString());
                    // A scale is applied only when both units per pixel are positive; otherwise
                    // the PNG is written without one.
                    if (physicalScale.getHorizontalUnitsPerPixel() > 0
                            && physicalScale.getVerticalUnitsPerPixel() > 0) {
                        params.setPhysicalScale(physicalScale);
                    }
                }

                // Only the first image is encoded; any others in the list are left out of the PNG
                // output.
                parser.writeImage(inputImages.get(0), outputByteStream, params);

                if (fileName != null) {
                    // try-with-resources closes the file even on error. An IOException here
                    // propagates to the outer catch and fails the whole message.
                    try (FileOutputStream fos = new FileOutputStream(new File(fileName))) {
                        parser.writeImage(inputImages.get(0), fos, params);
                        fos.flush();
                    }
                }

            } else if (ImageFormats.JPEG.equals(format)) {

                JpegImageParser parser = new JpegImageParser();
                // Logs whether the JPEG parser accepts this format.
                LOGGER.debug("{}", parser.canAcceptType(format));
                JpegImagingParameters params = new JpegImagingParameters();
                // Default JPEG parameters are used; nothing from the transaction is passed to the
                // writer.
                parser.writeImage(inputImages.get(0), outputByteStream, params);

                if (fileName != null) {
                    try (FileOutputStream fos = new FileOutputStream(new File(fileName))) {
                        parser.writeImage(inputImages.get(0), fos, params);
                        fos.flush();
                    }
                }

            } else {

                // Every image is written consecutively into one stream, so for a multi-image list
                // the payload is separate encodings joined end to end.
                for (int i = 0; i < inputImages.size(); i++) {
                    // for formats other than PNG/JPEG, we lose metadata.
                    Imaging.writeImage(inputImages.get(i), outputByteStream, format);
                }

                // In this branch a failure writing the file is only logged, and the payload is
                // still set below, unlike the PNG and JPEG branches.
                try {

                    if (fileName != null) {
                        Imaging.writeImage(inputImages.get(0), new File(fileName), format);
                    }

                } catch (IOException | ImageWriteException e) {
                    LOGGER.error("Error: {}", e);

                }
            }
            // The exact byte count replaces any earlier estimate; for example, 5625 from the
            // shrinker becomes the real encoded length.
            byte[] outputPayload = outputByteStream.toByteArray();

            LOGGER.debug("Image size: {}", outputPayload.length);

            message.setMetadataValue("payloadSize",
                    outputPayload.length);

            // The bytes go into the message's existing payload object rather than a new payload.
            message.getPayload().setBytes(outputPayload);

        } catch (IOException | ImageWriteException e) {
            // An encoding failure reaches here before setBytes, so the payload and payloadSize
            // keep their previous values.
            LOGGER.error("Error: {}", e);
            throw new TransformFailedException("", e);

        }
    }

    @Override
    public boolean isApplicableTo(Message message) {

        // Always true, even without an image list; in that case handleMessage fails with
        // TransformFailedException.
        return true;
    }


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
        return ANNOTATION_ATTRIBUTES;
    }

    @Override
    public PluginGoal[] getGoals() {
        // Declares a data-type transform, from images back to encoded bytes.
        return new PluginGoal[]{PluginGoal.TRANSFORM_DATA_TYPE};
    }

    @Override
    public Map<String, Object> estimate(Map<String, Object> metaData) throws MalformedMetadataException{

        // Returns the same map object, not a copy; the encoded size is not predicted.
        return metaData;
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        // The payload kind is unchanged, a byte array in and a byte array out; a new map is built
        // on each call.
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        map.put(ByteArrayPayload.class, ByteArrayPayload.class);
        return map;

    }

}
