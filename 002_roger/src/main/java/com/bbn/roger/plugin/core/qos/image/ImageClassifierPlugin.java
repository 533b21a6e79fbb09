/*
 * Inspects an image payload and records its page count, per-page widths and heights, colour type,
 * uncompressed-to-actual size ratio and, on the ImageIO path, pixel sizes from the standard
 * metadata tree as message metadata. The decoded pages, their metadata, thumbnails and stream
 * metadata go into a separate transaction map. handleMessage first tries an ImageIO reader chosen
 * by probing the bytes and, when none matches, falls back to JAI codecs for JPEG, TIFF and PNG.
 * Both paths fill the same local arrays, which a shared block then measures through
 * getColorDescriptor before anything is written to the message. isApplicableTo runs the same type
 * check that opens handleMessage.
 */
package com.bbn.roger.plugin.core.qos.image;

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
import com.bbn.roger.plugin.exception.TransformFailedException;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.JPEGDecodeParam;
import com.sun.media.jai.codec.PNGDecodeParam;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codecimpl.TIFFImage;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

@Plugin(
        description = "Classifies Images. This set of plug-ins does not retain text chunk metadata of PNGs. If " +
                "retaining text chunk metadata is important, use ApacheImageClassifierPlugin.",
        dependencies = {"com.springsource.javax.media.jai.codec-1.1.3.jar",
                "com.springsource.javax.media.jai.core-1.1.3.jar"},
        author = "Alex Sample")
public class ImageClassifierPlugin extends ImagePlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageClassifierPlugin.class);

    // Enum values are turned into their string form once, because the message metadata and
    // transaction maps are keyed by plain strings.
    private static final String IMAGE_COMPRESSION_VAL_ATTR_NAME = ImageConstants.IMAGE_COMPRESSION_VAL_ATTR_NAME
            .toString();
    private static final String IMAGE_WIDTHS_VAL_ATTR_NAME = ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString();
    private static final String IMAGE_HEIGHTS_VAL_ATTR_NAME = ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString();
    private static final String IMAGE_COUNT_ATTR_NAME = ImageConstants.IMAGE_COUNT_ATTR_NAME.toString();
    private static final String IMAGE_COLOR_TYPE_ATTR_NAME = ImageConstants.IMAGE_COLOR_TYPE_ATTR_NAME.toString();
    private static final String IMAGE_RESOLUTION_WIDTH_ATTR_NAME = ImageConstants
            .IMAGE_RESOLUTION_WIDTH_ATTR_NAME.toString();
    private static final String IMAGE_RESOLUTION_HEIGHT_ATTR_NAME = ImageConstants
            .IMAGE_RESOLUTION_HEIGHT_ATTR_NAME.toString();

    private static final String IMAGE_COLOR_VALUE_GRAYSCALE = ImageConstants.IMAGE_COLOR_VALUE_GRAYSCALE.toString();
    private static final String IMAGE_COLOR_VALUE_RGB = ImageConstants.IMAGE_COLOR_VALUE_RGB.toString();
    private static final String IMAGE_COLOR_VALUE_RGBA = ImageConstants.IMAGE_COLOR_VALUE_RGBA.toString();

    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> ANNOTATION_ATTRIBUTES = new HashSet<>();
    private static final Set<AttributeDescription> TRANSACTION_ATTRIBUTES = new HashSet<>();

    static {
        RUNTIME_INPUT_ATTRIBUTES.add(new AttributeDescription(MIME_TYPE_ATTR_NAME,
                "This plugin only analyzes messages that have a image MIME type", true, String.class, false));

        // Describes the message metadata values that handleMessage writes with setMetadataValue;
        // the key "payloadSize" is a literal here and in handleMessage, so both places must change
        // together.
        ANNOTATION_ATTRIBUTES.add(new AttributeDescription("payloadSize",
                "Value is an int " + "that is literally the length of the payload byte array. ", true, int.class,
                false));

        ANNOTATION_ATTRIBUTES.add(new AttributeDescription(IMAGE_COMPRESSION_VAL_ATTR_NAME,
                "float. theoretical image size / actual size. higher value means more compression", true, float
                .class, false));

        ANNOTATION_ATTRIBUTES.add(new AttributeDescription(IMAGE_WIDTHS_VAL_ATTR_NAME,
                "Value is an int " + "representing width in pixels of primaryImage. ", true, int.class, false));

        ANNOTATION_ATTRIBUTES.add(new AttributeDescription(IMAGE_HEIGHTS_VAL_ATTR_NAME,
                "Value is an int " + "representing height in pixels of primaryImage. ", true, int.class, false));

        ANNOTATION_ATTRIBUTES.add(new AttributeDescription(IMAGE_COUNT_ATTR_NAME,
                "int number of images in this image " + "file", true, int.class, false));

        ANNOTATION_ATTRIBUTES.add(new AttributeDescription(IMAGE_COLOR_TYPE_ATTR_NAME, "", true, String.class, false));

        // Describes entries that handleMessage puts into the transaction map rather than the
        // message metadata.
        TRANSACTION_ATTRIBUTES.add(new AttributeDescription(IMAGE_SupportedImageType_ATTR_NAME,
                "a SupportedImageType " + "Enum value as a string or null. Possible values: " + Arrays.toString
                        (SupportedImageType.values()), true, String.class, true));

        TRANSACTION_ATTRIBUTES.add(new AttributeDescription(IMAGE_ALL_IMAGES_ATTR_NAME,
                "RenderedImage[] " + "of images", false, Array.class, true));

        TRANSACTION_ATTRIBUTES.add(new AttributeDescription(IMAGE_IMAGE_METADATA_ATTR_NAME,
                "IIOMetadata[]" + " of image metadata", false, Array.class, true));

        TRANSACTION_ATTRIBUTES.add(new AttributeDescription(IMAGE_THUMBNAILS_ATTR_NAME,
                "RenderedImage[][] of thumbnails, if available", false, Array.class, true));

        TRANSACTION_ATTRIBUTES.add(new AttributeDescription(IMAGE_THEORETICAL_SIZES_ATTR_NAME,
                "int, theoretical (no compression) size of this image(s) in bytes", true, int.class,
                true));
    }

    public void configure(Map<String, Object> configurationOptions, PluginContext context) throws
            InsufficientConfigurationException {
        //NO-OP
    }

    // Decodes every page, measures them, then writes the transaction map and message metadata; on
    // any failure it throws before the transaction map or any message metadata is set, so the
    // message keeps its earlier state.
    public void handleMessage(Message message) throws AbstractPluginException {

        // Runs before any decoding; if the payload is not an accepted image type, its exception
        // ends handling here.
        SupportedImageType inputType = this.checkImageGetType(message);

        HashMap<String, Object> imageTransactionMetadata = new HashMap<String, Object>();

        byte[] payload = message.getPayload().getBytes();
        int actualSize = payload.length;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Image size: {}", payload.length);
        }
        String colorValue = null;

        RenderedImage[] renderedImages = null;
        IIOMetadata[] imageMetadata = null;

        Double[] resolutionWidthPixelsPmm = null;
        Double[] resolutionHeightPixelsPmm = null;

        RenderedImage[][] thumbnails = null;
        int[] theoreticalSizes = null;
        int[] widthsinPixels = null;
        int[] heightsinPixels = null;
        boolean foundThumbnails = false;

        IIOMetadata streamMetadata = null;

        int imageCount;

        ImageInputStream imageinputstream = null;
        ImageReader reader = null;

        try {
            // Only the codec fallback reads this copy; the ImageIO stream below wraps payload
            // itself.
            byte[] payloadCopy = Arrays.copyOf(payload, actualSize);
            ByteArrayInputStream imageByteInputStream = new ByteArrayInputStream(payload);
            imageinputstream = ImageIO.createImageInputStream(imageByteInputStream);
            // Readers are found by probing the stream's contents; an empty iterator sends control
            // to the JAI codec branch.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageinputstream);

            if (readers.hasNext()) {
                reader = readers.next();
                boolean seekForwardOnly = false;
                // The input must not be seek-forward-only, because getNumImages(true) scans the
                // whole stream and the loop then reads earlier pages again by index.
                reader.setInput(imageinputstream, seekForwardOnly);
                imageCount = reader.getNumImages(true);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Image reader is ignoring metadata = {}", reader.isIgnoringMetadata());
                }

                streamMetadata = reader.getStreamMetadata();

                // With zero pages every array stays null, and the check after the branches throws
                // TransformFailedException.
                if (imageCount >= 1) {
                    renderedImages = new RenderedImage[imageCount];
                    thumbnails = new RenderedImage[imageCount][];
                    imageMetadata = new IIOMetadata[imageCount];

                    resolutionWidthPixelsPmm = new Double[imageCount];
                    resolutionHeightPixelsPmm = new Double[imageCount];

                    for (int i = 0; i < imageCount; i++) {
                        LOGGER.trace("Reading image {} of {}", i, imageCount);
                        imageMetadata[i] = reader.getImageMetadata(i);
                        LOGGER.trace("Image metadata {}", Arrays.toString(imageMetadata));
                        renderedImages[i] = reader.read(i, null);

                        IIOMetadataNode standardTree = (IIOMetadataNode) imageMetadata[i].getAsTree
                                ("javax_imageio_1.0");

                        NodeList dimentionList = standardTree.getElementsByTagName("Dimension");
                        if (dimentionList.getLength() != 0) {
                            IIOMetadataNode dimension = (IIOMetadataNode) dimentionList.item(0);
                            // The standard ImageIO format gives these as millimetres per pixel; a
                            // missing child element yields -1.0 from getPixelSizeMM.
                            resolutionWidthPixelsPmm[i] = getPixelSizeMM(dimension, "HorizontalPixelSize");
                            resolutionHeightPixelsPmm[i] = getPixelSizeMM(dimension, "VerticalPixelSize");

                        } else {
                            // -1.0 marks a page whose metadata has no Dimension node, so the
                            // arrays keep one entry per page.
                            resolutionWidthPixelsPmm[i] = -1.0;
                            resolutionHeightPixelsPmm[i] = -1.0;
                        }

                        // Pages without thumbnails leave a null slot in thumbnails; the array is
                        // published only if at least one page had any.
                        if (reader.hasThumbnails(i)) {
                            foundThumbnails = true;
                            int thumbnailCount = reader.getNumThumbnails(i);
                            LOGGER.trace("Found {} thumbnails", thumbnailCount);
                            thumbnails[i] = new RenderedImage[thumbnailCount];

                            for (int t = 0; t < thumbnailCount; t++) {
                                thumbnails[i][t] = reader.readThumbnail(i, t);
                            }
                        }
                    }
                }

                // Clearing reader after dispose keeps the finally block from disposing it a second
                // time.
                reader.dispose();
                reader = null;

                if (foundThumbnails) {
                    imageTransactionMetadata.put(IMAGE_THUMBNAILS_ATTR_NAME, thumbnails);
                }
            } else {
                LOGGER.info("Decoding image(s) using codec");

                ByteArrayInputStream input = new ByteArrayInputStream(payloadCopy);

                // The codec is chosen from the checked type, not from probing; any type other than
                // these three ends in an IOException that becomes TransformFailedException.
                switch (inputType) {
                    case jpeg:
                        ImageDecodeParam param = new JPEGDecodeParam();
                        ImageDecoder dec = ImageCodec.createImageDecoder(SupportedImageType.jpeg.toString(), input,
                                param);

                        assert dec != null;
                        // Codec pages carry no IIOMetadata, thumbnails or resolution, so those
                        // values stay null on this path.
                        imageCount = dec.getNumPages();

                        renderedImages = new RenderedImage[imageCount];

                        for (int i = 0; i < imageCount; i++) {
                            renderedImages[i] = dec.decodeAsRenderedImage(i);
                        }
                        break;
                    case tiff:
                        param = new TIFFDecodeParam();
                        dec = ImageCodec.createImageDecoder(SupportedImageType.tiff.toString(), input, param);

                        assert dec != null;

                        imageCount = dec.getNumPages();
                        renderedImages = new RenderedImage[imageCount];
                        theoreticalSizes = new int[imageCount];
                        widthsinPixels = new int[imageCount];
                        heightsinPixels = new int[imageCount];

                        // Sizes and colour are computed here because these pages are TIFFImage.
                        // The block below then recomputes the same values.
                        for (int i = 0; i < imageCount; i++) {
                            renderedImages[i] = dec.decodeAsRenderedImage(i);
                            TIFFImage tiffImage = (TIFFImage) renderedImages[i];
                            ColorModel cm = tiffImage.getColorModel();

                            if (i == 0) {
                                colorValue = getColorDescriptor(cm);
                            }

                            heightsinPixels[i] = tiffImage.getHeight();
                            widthsinPixels[i] = tiffImage.getWidth();
                            int bitsPerPixel = cm.getPixelSize();

                            // The long cast makes the product 64-bit before dividing. Example: a 2
                            // x 3 page at 24 bits gives 6 * 24 / 8.0 = 18 bytes.
                            theoreticalSizes[i] = (int) Math.ceil(((long) heightsinPixels[i] * widthsinPixels[i] *
                                    bitsPerPixel / 8.0));
                        }
                        break;
                    case png:
                        param = new PNGDecodeParam();
                        dec = ImageCodec.createImageDecoder(SupportedImageType.png.toString(), input, param);
                        assert dec != null;

                        imageCount = dec.getNumPages();
                        renderedImages = new RenderedImage[imageCount];
                        for (int i = 0; i < imageCount; i++) {
                            renderedImages[i] = dec.decodeAsRenderedImage(i);
                        }

                        break;
                    default:
                        LOGGER.warn("Image type: {} not currently able to be decoded", inputType);
                        throw new IOException(inputType.toString() + " not currently able to be decoded");
                }
            }
            // The stored value is the MIME type string of the detected type, not the enum name.
            imageTransactionMetadata.put(IMAGE_SupportedImageType_ATTR_NAME,
                    inputType.getMIMETypeAsString());
            imageTransactionMetadata.put(IMAGE_ALL_IMAGES_ATTR_NAME, renderedImages);

            imageTransactionMetadata.put(IMAGE_IMAGE_METADATA_ATTR_NAME, imageMetadata);

            // The puts above only fill a local map; it reaches the message later, so an empty file
            // leaves the message unchanged.
            if (imageCount < 1) {
                throw new TransformFailedException("No images found!", null);
            }

            try {
                // Works on any RenderedImage, so codec pages are measured here too. TIFF values
                // above are recomputed the same way.
                RenderedImage primaryImage = renderedImages[0];
                ColorModel cm = primaryImage.getColorModel();
                colorValue = getColorDescriptor(cm);

                // New arrays replace the ones the TIFF branch filled, so every path ends with
                // values measured the same way.
                theoreticalSizes = new int[imageCount];
                widthsinPixels = new int[imageCount];
                heightsinPixels = new int[imageCount];
                for (int i = 0; i < imageCount; i++) {
                    RenderedImage image = renderedImages[i];
                    theoreticalSizes[i] = (int) Math.ceil((long) image.getHeight() * image.getWidth()
                            * image.getColorModel().getPixelSize() / 8.0);
                    heightsinPixels[i] = image.getHeight();
                    widthsinPixels[i] = image.getWidth();
                }
            } catch (ClassCastException e) {
                // For TIFF input such an exception keeps the sizes and colour computed in the
                // codec branch; for other types it propagates unchanged.
                if (!SupportedImageType.tiff.equals(inputType)) {
                    throw e;
                }
            }

            imageTransactionMetadata.put(IMAGE_THEORETICAL_SIZES_ATTR_NAME,
                    theoreticalSizes);

            // On the codec path streamMetadata is still null and is stored as such.
            imageTransactionMetadata.put(IMAGE_STREAM_METADATA_ATTR_NAME, streamMetadata);

            message.setTransactionMetadata(imageTransactionMetadata);

            // Example: pages of 30000 and 10000 theoretical bytes in an 8000-byte payload give
            // 40000 / 8000 = 5.0.
            int totalTheoreticalSize = 0;
            for (int i = 0; i < theoreticalSizes.length; i++) {
                totalTheoreticalSize += theoreticalSizes[i];
            }

            float compression = totalTheoreticalSize / (float) actualSize;
            message.setMetadataValue(IMAGE_COMPRESSION_VAL_ATTR_NAME, compression);
            message.setMetadataValue(IMAGE_COLOR_TYPE_ATTR_NAME, colorValue);
            message.setMetadataValue("payloadSize", actualSize);
            // Whole per-page arrays are stored, indexed like the transaction map's page array.
            message.setMetadataValue(IMAGE_WIDTHS_VAL_ATTR_NAME, widthsinPixels);
            message.setMetadataValue(IMAGE_HEIGHTS_VAL_ATTR_NAME, heightsinPixels);
            message.setMetadataValue(IMAGE_COUNT_ATTR_NAME, imageCount);

            // These stay null when pages came from the JAI codecs.
            message.setMetadataValue(IMAGE_RESOLUTION_WIDTH_ATTR_NAME, resolutionWidthPixelsPmm);
            message.setMetadataValue(IMAGE_RESOLUTION_HEIGHT_ATTR_NAME, resolutionHeightPixelsPmm);

        } catch (IOException e) {
            for (StackTraceElement ele : e.getStackTrace()) {
                System.out.println(ele.toString());
            }
            // Every IOException, including the unsupported-type and unknown-colour ones, leaves as
            // TransformFailedException with the original as cause.
            throw new TransformFailedException("IO Exception in ImageClassifier", e);
        } finally {
            // Only non-null when an exception skipped the dispose call in the reader branch.
            if (reader != null) {
                reader.dispose();
            }
            if (imageinputstream != null) {
                // A close failure is only logged so that it cannot replace the result or an
                // exception already in flight.
                try {
                    imageinputstream.close();
                } catch (IOException e) {
                    LOGGER.debug("Could not close image input stream: {}", e.getMessage());
                }
            }
        }
    }

    // Reads the value attribute of the first child element with this name; returns -1.0 when there
    // is none, and Double.parseDouble throws NumberFormatException if the text is not a number.
    private static double getPixelSizeMM(IIOMetadataNode dimension, String elementName) {
        NodeList pixelSizes = dimension.getElementsByTagName(elementName);
        IIOMetadataNode pixelSize = pixelSizes.getLength() > 0 ? (IIOMetadataNode) pixelSizes.item(0) : null;
        return ((pixelSize != null) ? Double
                .parseDouble(pixelSize.getAttribute("value")) : -1.0);
    }

    // Classifies by colour component count: 3 gives RGB, 4 gives RGBA, 1 or 2 fall through to the
    // grayscale value, and any other count throws IOException, which handleMessage turns into
    // TransformFailedException.
    private String getColorDescriptor(ColorModel cm) throws IOException {
        int numChannels = cm.getNumComponents();

        switch (numChannels) {
            case 1:     //1 means grayscale found
                break;
            case 2:
                System.out.println("2 Channels in color model");
                break;
            case 3:
                return IMAGE_COLOR_VALUE_RGB;

            case 4:
                return IMAGE_COLOR_VALUE_RGBA;

            default:
                throw new IOException("unknown color scheme");
        }

        return IMAGE_COLOR_VALUE_GRAYSCALE;
    }

    // The product h * w * bitsPerPixel is long arithmetic done before the division. Example: 3 x 3
    // at 1 bit gives 9/8.0 = 1.125, rounded up to 2.
    protected static int getUncompressedSize(BufferedImage inputImage) {
        //size in bytes is height * width * bitsPerPixel / 8, rounded up
        int h = inputImage.getHeight();
        int w = inputImage.getWidth();
        int bitsPerPixel = inputImage.getColorModel().getPixelSize();

        return (int) (Math.ceil((long) h * w * bitsPerPixel / 8.0));

    }

    // Only a TransformFailedException from the type check counts as not applicable; any other
    // exception still reaches the caller.
    public boolean isApplicableTo(Message message) {
        boolean applicable;
        try {
            this.checkImageGetType(message);
            applicable = true;
        } catch (TransformFailedException e) {
            applicable = false;
            LOGGER.debug("Not applicable: {}", e.getMessage());
        }
        return applicable;
    }

    // No configuration attributes are ever added, so this returns the shared, empty static set.
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRIBUTES;
    }

    // Returns the shared static set itself, so changes a caller makes to it affect every instance.
    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return RUNTIME_INPUT_ATTRIBUTES;
    }

    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return ANNOTATION_ATTRIBUTES;
    }

    @Override
    public PluginGoal[] getGoals() {
        // A new array on each call, so callers may change it freely.
        return new PluginGoal[]{PluginGoal.ADD_METADATA, PluginGoal.TRANSFORM_DATA_TYPE};
    }

    @Override
    public Map<String, Object> estimate(Map<String, Object> metadata) throws MalformedMetadataException {
        // Returns the same map unchanged; no estimate is added.
        return metadata;
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        // A byte-array payload maps to the same payload type, since handleMessage only adds
        // metadata and never replaces the payload bytes.
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<>();
        map.put(ByteArrayPayload.class, ByteArrayPayload.class);
        return map;
    }
}
