/*
 * Reads an image payload with Apache Commons Imaging, decodes it into BufferedImage objects and
 * publishes what it finds for later plugins. isApplicableTo guesses the format to decide which
 * payloads reach handleMessage. handleMessage then decodes the payload through a PNG path, a JPEG
 * path or a generic path. It fills a transaction-metadata map with the decoded objects and sets
 * scalar metadata values on the message, such as width, height, image count and compression ratio.
 * The static attribute sets describe those outputs, and the plugin needs no configuration, so
 * configure and initialize do nothing.
 */
package com.bbn.roger.plugin.core.qos.image.apache;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.awt.Dimension;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.metadata.IIOMetadataNode;

import org.apache.commons.imaging.FormatCompliance;
import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.JpegImagingParameters;
import org.apache.commons.imaging.formats.png.PngImageInfo;
import org.apache.commons.imaging.formats.png.PngImageParser;
import org.apache.commons.imaging.formats.png.PngImagingParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 * Extract image properties using Apache Commons Imaging <br> Stores parsed images as Java Objects in the message
 * messageTransactionMetadata <br> Creates a message metadata value identifying the type of image, so that the image is
 * only handled by compatible Unparser plugin
 */
@Plugin(author = "Alex Sample",
        description = "Converts PNG images from bytes into rich Java Objects, retaining metadata. "
        + "Works with ApacheImageUnparserPlugin",
        dependencies = "commons-imaging-1.0-SNAPSHOT.jar")
public class ApacheImageClassifierPlugin extends AbstractApacheImagePlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheImageClassifierPlugin.class);

    /**
     * Each key string is resolved once from ApacheImageConstants; the metadata values that
     * handleMessage writes use these exact strings.
     */
    private static final String IMAGE_COMPRESSION_VAL_ATTR_NAME
            = ApacheImageConstants.IMAGE_COMPRESSION_VAL_ATTR_NAME.toString();
    private static final String IMAGE_WIDTH_VAL_ATTR_NAME
            = ApacheImageConstants.IMAGE_WIDTH_VAL_ATTR_NAME.toString();
    private static final String IMAGE_HEIGHT_VAL_ATTR_NAME
            = ApacheImageConstants.IMAGE_HEIGHT_VAL_ATTR_NAME.toString();
    private static final String IMAGE_COUNT_ATTR_NAME
            = ApacheImageConstants.IMAGE_COUNT_ATTR_NAME.toString();
    private static final String IMAGE_COLOR_TYPE_ATTR_NAME
            = ApacheImageConstants.IMAGE_COLOR_TYPE_ATTR_NAME.toString();
    private static final String IMAGE_RESOLUTION_WIDTH_ATTR_NAME
            = ApacheImageConstants.IMAGE_RESOLUTION_WIDTH_ATTR_NAME.toString();
    private static final String IMAGE_RESOLUTION_HEIGHT_ATTR_NAME
            = ApacheImageConstants.IMAGE_RESOLUTION_HEIGHT_ATTR_NAME.toString();
    private static final String IMAGE_COLOR_VALUE_GRAYSCALE
            = ApacheImageConstants.IMAGE_COLOR_VALUE_GRAYSCALE.toString();
    private static final String IMAGE_COLOR_VALUE_RGB
            = ApacheImageConstants.IMAGE_COLOR_VALUE_RGB.toString();
    private static final String IMAGE_COLOR_VALUE_RGBA
            = ApacheImageConstants.IMAGE_COLOR_VALUE_RGBA.toString();

    /**
     * The static block adds no entries to the configuration or runtime-input sets, so the plugin
     * declares no options and no required inputs.
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES
            = new HashSet<>();
    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES
            = new HashSet<>();
    private static final Set<AttributeDescription> ANNOTATION_ATTRIBUTES
            = new HashSet<>();
    private static final Set<AttributeDescription> TRANSACTION_ATTRIBUTES
            = new HashSet<>();

    static {
        // Describes the scalar values that handleMessage sets with setMetadataValue;
        // getGeneratedMessageAttributes returns this set.
        ANNOTATION_ATTRIBUTES.add(
                new AttributeDescription("payloadSize",
                        "Value is an int that is literally the length of the payload byte array. ",
                        true, int.class, false));
        ANNOTATION_ATTRIBUTES.add(
                new AttributeDescription(IMAGE_COMPRESSION_VAL_ATTR_NAME,
                        "float. theoretical image size / actual size. higher value means more compression",
                        true, float.class, false));
        ANNOTATION_ATTRIBUTES.add(
                new AttributeDescription(IMAGE_WIDTH_VAL_ATTR_NAME,
                        "Value is an int representing width in pixels of primaryImage. ",
                        true, int.class, false));

        ANNOTATION_ATTRIBUTES.add(
                new AttributeDescription(IMAGE_HEIGHT_VAL_ATTR_NAME,
                        "Value is an int representing height in pixels of primaryImage. ",
                        true, int.class, false));

        ANNOTATION_ATTRIBUTES.add(
                new AttributeDescription(IMAGE_COUNT_ATTR_NAME,
                        "int number of images in this image file",
                        true, int.class, false));

        ANNOTATION_ATTRIBUTES.add(
                new AttributeDescription(IMAGE_COLOR_TYPE_ATTR_NAME,
                        "",
                        true, String.class, false));

        // Describes the objects that handleMessage places in the transaction-metadata map.
        TRANSACTION_ATTRIBUTES.add(
                new AttributeDescription(IMAGE_ALL_IMAGES_ATTR_NAME,
                        "BufferedImage List of images",
                        false, List.class, true));

        TRANSACTION_ATTRIBUTES.add(
                new AttributeDescription(IMAGE_FORMAT_ATTR_NAME,
                        "Image Format",
                        true, ImageFormat.class, true));

        TRANSACTION_ATTRIBUTES.add(
                new AttributeDescription(IMAGE_INFO_ATTR_NAME,
                        "ImageInfo",
                        false, ImageInfo.class, true));

        TRANSACTION_ATTRIBUTES.add(
                new AttributeDescription(IMAGE_IMAGE_METADATA_ATTR_NAME,
                        "ImageMetadata",
                        false, ImageMetadata.class, true));

        TRANSACTION_ATTRIBUTES.add(
                new AttributeDescription(IMAGE_THEORETICAL_SIZE_ATTR_NAME,
                        "int, theoretical (no compression) size of this image(s) in bytes",
                        true, int.class, true));
    }

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {
    }

    /**
     * Overrides the base initialize without calling it, so the inherited metadataUtils field stays
     * null in this plugin.
     */
    @Override
    public void initialize() throws RogerInstantiationException {
    }

    @Override
    public void handleMessage(Message message)
            throws AbstractPluginException {
        // Result is Map of key-value pairs
        // Basic image file structure:
        // bytes of input image consisting of 1..n images. (compressed, dataSize)
        // dimensions of first image (x axis, y axis)
        // count of images
        // 
        // not implemented
        // resolution of first image (x axis, y axis in pixels per unit)
        // unit of resolution (inch, cm)
        // Color Representation
        final HashMap<String, Object> imageTransactionMetadata
                = new HashMap<>();

        byte[] payload = message.getPayload().getBytes();
        // actualSize, the encoded byte count, is the denominator of the compression ratio computed
        // further down.
        int actualSize = payload.length;
        LOGGER.debug("Image size: {}", payload.length);
        int theoreticalSize = 0;
        int widthinPixels = 0;
        int heightinPixels = 0;
        ICC_Profile colorValue = null;
        List<BufferedImage> bufferedImages = null;
        ImageMetadata imageMetadata = null;
        Double[] resolutionWidthPixelsPmm = null;
        Double[] resolutionHeightPixelsPmm = null;
        ImageInfo imageInfo = null;
        ImageFormat format = null;
        FormatCompliance formatCompliance = null;

        try {
            // Clone the payload to avoid corrupting the original data
            byte[] payloadCopy = Arrays.copyOf(payload, actualSize);
            // guessFormat reads the leading bytes to pick a format, and the result selects one of
            // the three decoding paths below.
            format = Imaging.guessFormat(payloadCopy);
            LOGGER.debug("Processing image of format {}", format);

            final Dimension d;
            // Each path puts its decoded images in this list; an empty list later aborts handling
            // of the message.
            bufferedImages = new ArrayList<>();

            // Call Commons Imaging
            if (ImageFormats.PNG.equals(format)) {
                // PNG path: one image is decoded, and the parser's PngImageInfo supplies the text
                // chunks and physical scale, which are stored under their own keys.
                PngImagingParameters params = new PngImagingParameters();
                PngImageParser parser = new PngImageParser();
                bufferedImages.add(parser.getBufferedImage(payloadCopy, params));
                PngImageInfo pngInfo = (PngImageInfo) parser.getImageInfo(payloadCopy, params);
                imageTransactionMetadata.put(
                        ApacheImageConstants.IMAGE_PNG_TEXT_CHUNKS.toString(), pngInfo.getTextChunks());
                imageTransactionMetadata.put(
                        ApacheImageConstants.IMAGE_PHYSICAL_SCALE.toString(), pngInfo.getPhysicalScale());
                imageTransactionMetadata.put(
                        IMAGE_INFO_ATTR_NAME, pngInfo);
                imageTransactionMetadata.put(
                        IMAGE_IMAGE_METADATA_ATTR_NAME, imageMetadata);
                // d is final and is read after the if chain, so every branch must assign it.
                d = parser.getImageSize(payloadCopy, params);

            } else if (ImageFormats.JPEG.equals(format)) {
                // JPEG path: one image is decoded, along with ImageInfo, format compliance and the
                // parser's metadata cast to JpegImageMetadata.
                JpegImageParser parser = new JpegImageParser();
                JpegImagingParameters params = new JpegImagingParameters();
                bufferedImages.add(parser.getBufferedImage(payloadCopy, params));
                imageInfo = parser.getImageInfo(payloadCopy, params);
                formatCompliance = parser.getFormatCompliance(payloadCopy);
                d = parser.getImageSize(payloadCopy, params);
                JpegImageMetadata jpgMetadata = (JpegImageMetadata) parser.getMetadata(payloadCopy);

                imageTransactionMetadata.put(IMAGE_INFO_ATTR_NAME, imageInfo);
                imageTransactionMetadata.put(IMAGE_IMAGE_METADATA_ATTR_NAME, jpgMetadata);

            } else {
                // Generic path for every other format: all images in the file are decoded, and the
                // ICC profile is read so that its ICC_Profile object can be stored under the
                // color-type key.
                bufferedImages = Imaging.getAllBufferedImages(payloadCopy);
                imageMetadata = Imaging.getMetadata(payloadCopy);
                formatCompliance = Imaging.getFormatCompliance(payloadCopy);
                imageInfo = Imaging.getImageInfo(payloadCopy);
                imageTransactionMetadata.put(IMAGE_INFO_ATTR_NAME, imageInfo);
                if (imageInfo != null) {
                    LOGGER.debug("\n\nImageInfo:\n{}", imageInfo);
                }
                if (imageMetadata != null) {
                    LOGGER.debug("\n\nMetadata:\n{}", imageMetadata);
                }
                if (formatCompliance != null) {
                    LOGGER.debug(formatCompliance.toString());
                }

                Imaging.getICCProfileBytes(payloadCopy);
                colorValue = Imaging.getICCProfile(payloadCopy);
                d = Imaging.getImageSize(payloadCopy);

            }

            // Log info
            if (imageInfo != null) {
                LOGGER.debug("\n\nImageInfo:\n{}", imageInfo);
            }
            if (imageMetadata != null) {
                LOGGER.debug("\n\nMetadata:\n{}", imageMetadata);
            }
            if (formatCompliance != null) {
                LOGGER.debug(formatCompliance.toString());
            }

            // These values are replaced with the first decoded image's dimensions when that image
            // is read below.
            heightinPixels = (int) d.getHeight();
            widthinPixels = (int) d.getWidth();
            int imageCount = bufferedImages.size();

            imageTransactionMetadata.put(IMAGE_ALL_IMAGES_ATTR_NAME, bufferedImages);
            // The transaction map gets the ICC_Profile here, which is null except on the generic
            // path; the message metadata under the same key receives a descriptor string instead.
            imageTransactionMetadata.put(IMAGE_COLOR_TYPE_ATTR_NAME, colorValue);
            imageTransactionMetadata.put(IMAGE_FORMAT_ATTR_NAME, format);

            // This throw comes before setTransactionMetadata and before any setMetadataValue, so a
            // file with no decodable image leaves the message unchanged.
            if (imageCount < 1) {
                throw new TransformFailedException("No images found!", null);
            }

            // Get width from first image
            try {
                // Only the first image supplies width, height and the color descriptor, while the
                // theoretical size adds up all the images.
                final BufferedImage primaryImage = bufferedImages.get(0);
                primaryImage.getColorModel();
                theoreticalSize = 0;
                widthinPixels = primaryImage.getWidth();
                heightinPixels = primaryImage.getHeight();
                for (int i = 0; i < imageCount; i++) {
                    theoreticalSize = theoreticalSize + getUncompressedSize(bufferedImages.get(i));
                }
                // If getColorDescriptor throws for an unsupported component count, the width,
                // height and summed size above are kept and only this value is left unset.
                message.setMetadataValue(IMAGE_COLOR_TYPE_ATTR_NAME,
                        getColorDescriptor(primaryImage.getColorModel()));
            } // Failure here is noncritical
            catch (ClassCastException | IOException e) {
            }

            imageTransactionMetadata.put(
                    IMAGE_THEORETICAL_SIZE_ATTR_NAME, theoreticalSize);

            // Store params in message, that other plugins can use to make decisions
            message.setTransactionMetadata(imageTransactionMetadata);

            // Ratio of uncompressed size to encoded size: one 100x100 image at 24 bits per pixel
            // is 30000 bytes, so a 5000-byte payload gives 6.0.
            final float compression = (float) theoreticalSize / actualSize;
            message.setMetadataValue(IMAGE_COMPRESSION_VAL_ATTR_NAME, compression);
            message.setMetadataValue("payloadSize", actualSize);
            message.setMetadataValue(IMAGE_WIDTH_VAL_ATTR_NAME, widthinPixels);
            message.setMetadataValue(IMAGE_HEIGHT_VAL_ATTR_NAME, heightinPixels);
            message.setMetadataValue(IMAGE_COUNT_ATTR_NAME, imageCount);
            message.setMetadataValue(IMAGE_RESOLUTION_WIDTH_ATTR_NAME, resolutionWidthPixelsPmm);
            message.setMetadataValue(IMAGE_RESOLUTION_HEIGHT_ATTR_NAME, resolutionHeightPixelsPmm);
        } catch (ImageReadException | IOException e) {
            // Read failures from the format-specific parsers or from Imaging are wrapped, so the
            // caller sees a single TransformFailedException.
            throw new TransformFailedException("Exception in ImageClassifier", e);
        }
    }

    /**
     * Parses the value attribute of the first element named elementName under dimension as a
     * double, and returns -1 when no such element exists. Text that is not a number makes
     * parseDouble throw NumberFormatException.
     */
    private static double getPixelSizeMM(final IIOMetadataNode dimension, final String elementName) {
        final NodeList pixelSizes = dimension.getElementsByTagName(elementName);
        final IIOMetadataNode pixelSize = pixelSizes.getLength() > 0 ? (IIOMetadataNode) pixelSizes.item(0) : null;
        return pixelSize != null ? Double.parseDouble(pixelSize.getAttribute("value")) : -1.;
    }

    /**
     * Maps a ColorModel to a descriptive string
     *
     * @param cm color model to describe
     * @return descriptor for the number of components in the color model
     */
    private String getColorDescriptor(final ColorModel cm) throws IOException {
        // Counts all components including alpha; 1 or 2 map to grayscale, 3 to RGB and 4 to RGBA.
        final int numChannels = cm.getNumComponents();

        switch (numChannels) {
            // Gray scale
            case 1:
            // Case 1 falls through to here, so both counts print the line and return the grayscale
            // value.
            case 2:
                System.out.println("2 Channels in color model");
                return IMAGE_COLOR_VALUE_GRAYSCALE;

            // RGB
            case 3:
                return IMAGE_COLOR_VALUE_RGB;

            // RGBA (transparent)
            case 4:
                return IMAGE_COLOR_VALUE_RGBA;

            default:
                // handleMessage catches this exception and skips only the color-type metadata
                // value.
                throw new IOException("unknown color scheme");
        }
    }

    /**
     * Returns theoretical size of image based on image dimension and bit depth; assumes no compression
     *
     * @return uncompressed size in bytes
     */
    protected static int getUncompressedSize(BufferedImage inputImage) {

        int h = inputImage.getHeight();
        int w = inputImage.getWidth();
        final int bitsPerPixel = inputImage.getColorModel().getPixelSize();

        // The product is computed as a long so that large images cannot overflow int before the
        // division, and ceil rounds partial bytes up: a 3x3 image at 1 bit per pixel is 9 bits, or
        // 1.125 bytes, which becomes 2.
        return (int) Math.ceil((long) h * w * bitsPerPixel / 8.);
    }

    @Override
    public boolean isApplicableTo(Message message) {
        // Any format Imaging recognises passes except JPEG; an IOException while guessing counts
        // as not applicable.
        byte[] payload = message.getPayload().getBytes();
        // Clone the payload to avoid corrupting the original data
        byte[] payloadCopy = Arrays.copyOf(payload, payload.length);
        try {
            ImageFormat format = Imaging.guessFormat(payloadCopy);
            // ImageFormats members are enum constants, so comparing them by reference is exact.
            return ImageFormats.UNKNOWN != format && ImageFormats.JPEG != format;
        } catch (IOException ex) {
            LOGGER.error("IO Exception {}", ex);
            return false;
        }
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
        // Replaces the base class goal of shrinking message size.
        return new PluginGoal[]{
            PluginGoal.ADD_METADATA,
            PluginGoal.TRANSFORM_DATA_TYPE
        };
    }

    @Override
    public Map<String, Object> estimate(Map<String, Object> metadata)
            throws MalformedMetadataException {

        // The estimate is the incoming metadata map itself, returned unchanged.
        return metadata;
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        // Declares that a ByteArrayPayload input produces a ByteArrayPayload output.
        final Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        map.put(ByteArrayPayload.class, ByteArrayPayload.class);
        return map;
    }

}
