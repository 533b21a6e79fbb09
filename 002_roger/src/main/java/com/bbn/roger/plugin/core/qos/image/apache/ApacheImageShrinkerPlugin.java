/*
 * Resizes every image held in the transaction metadata and records the new sizes for later
 * plugins. configure picks one of two modes and reads only the parameter for that mode.
 * handleMessage takes the image list, format, image info and payload size that an earlier parsing
 * step left in the transaction and message metadata. It scales each image with JAI and replaces
 * the list, but only the first image drives the updated width, height, payload size, ImageInfo and
 * physical scale. estimate predicts the same three message values from metadata alone, using the
 * same factor rules, without touching any pixels.
 */
package com.bbn.roger.plugin.core.qos.image.apache;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.core.qos.image.ImageConstants;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.jai.Interpolation;
import javax.media.jai.InterpolationBicubic;
import javax.media.jai.InterpolationBilinear;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ScaleDescriptor;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.formats.png.PhysicalScale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(description = "Shrinks images by a factor or to a longest side, in a transaction that began with ApacheImageClassifierPlugin.")
public class ApacheImageShrinkerPlugin extends AbstractApacheImagePlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheImageShrinkerPlugin.class);
    /**
     * Default attribute name for the type of shrinking to do.
     */
    public static final String IMAGE_SHRINK_TYPE_ATTR_NAME = "imageShrinkType";
    /**
     * Explains the shrink type options.
     */
    public static final String SHRINK_TYPE_OPTIONS = "Image Shrink Options\n" +
            "1 (Default): Shrink by a shrink factor f such that the new image has f*old width, f*old height dimentions.\n" +
            "2: Shrink such that the largest dimention is a specific size, in pixels.";

    /**
     * Shrink by a shrink factor f such that the new image has f*old width, f*old height dimentions.
     */
    public static final int SHRINK_TYPE_FACTOR = 1;
    /**
     * Shrink such that the largest dimention is a specific size, in pixels.
     */
    public static final int SHRINK_TYPE_MAX_PIXELS = 2;


    /**
     * Default attribute name for the amount to shrink the image to.
     */
    public static final String IMAGE_SHRINK_FACTOR_ATTR_NAME = "imageShrinkFactor";
    /**
     * Default attribute name for the amount to shrink the image to pixel-wise
     */
    public static final String IMAGE_SHRINK_PIXELS_ATTR_NAME = "imageShrinkPixels";
    /**
     * Default shrink factor to shrink to.
     */
    public static final float default_shrink_factor = (float) .75;
    /**
     * Default pixel length of the longest dimention
     */
    public static final int default_pixels = 150;
    /**
     * Configuration attributes that can be set.
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<>();
    /**
     * Required runtime properties.
     */
    private static final Set<AttributeDescription> REQUIRED_MSG_ATTRIBUTES = new HashSet<>();
    /**
     * Annotation attributes.
     */
    private static final Set<AttributeDescription> ANNOTATION_ATTRIBUTES = new HashSet<>();


    static {

        // The three options mirror the fields below: the type selects the mode, and configure
        // reads only the parameter that belongs to the selected mode.
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(IMAGE_SHRINK_TYPE_ATTR_NAME,
                SHRINK_TYPE_OPTIONS, false, Integer.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(IMAGE_SHRINK_FACTOR_ATTR_NAME,
                "float scale factor < 1. Default is " + default_shrink_factor, false, Float.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(IMAGE_SHRINK_PIXELS_ATTR_NAME,
                " int length of desired longest dimention in pixels. Default is " + default_pixels, false, Integer.class,
                false));

        // handleMessage and estimate read these message values and overwrite them. payloadSize is
        // replaced by an estimate scaled by the square of the factor, and width and height are
        // replaced by the scaled dimensions.
        REQUIRED_MSG_ATTRIBUTES.add(new AttributeDescription("payloadSize",
                "Value is an int that is literally the length of the payload byte array. ", true, Integer.class, false));
        REQUIRED_MSG_ATTRIBUTES
                .add(new AttributeDescription(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString(),
                        "Value is an int representing width in pixels of the primaryImage", true, Integer.class,
                        false));
        REQUIRED_MSG_ATTRIBUTES
                .add(new AttributeDescription(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(),
                        "Value is an int representing height in pixels of the primaryImage", true, Integer.class,
                        false));

    }

    /**
     * How much to shrink each dimension.
     */
    private float shrinkFactor = default_shrink_factor;
    /**
     * How long the longest dimension should be
     */
    private int targetPixels = default_pixels;
    /**
     * Type of shrinking to do.
     */
    private int shrinkType = SHRINK_TYPE_FACTOR;

    /**
     * Absent keys reset to the defaults, so calling this with an empty map restores factor mode at
     * 0.75. The parameter of the mode not chosen keeps whatever value it already had.
     */
    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {

        // A null map is rejected outright rather than treated as empty.
        if (configurationOptions == null) {
            throw new InsufficientConfigurationException("Map<String, Object> configurationOptions is null.",
                    new String[0]);
        }

        if (configurationOptions.containsKey(IMAGE_SHRINK_TYPE_ATTR_NAME)) {
            int type;

            try {
                // The cast goes through Integer unboxing, so a value stored as a Long or as the
                // string "2" raises ClassCastException, which is reported as a configuration error
                // naming this attribute.
                type = (int) configurationOptions.get(IMAGE_SHRINK_TYPE_ATTR_NAME);
            } catch (ClassCastException ex) {
                throw new InsufficientConfigurationException("Value must be integer", ex,
                        IMAGE_SHRINK_TYPE_ATTR_NAME);
            }
            // Only 1 and 2 pass. A value such as 0 or 3 is rejected before shrinkType is assigned,
            // so a failed call leaves the previous mode in place.
            if (type != SHRINK_TYPE_FACTOR && type != SHRINK_TYPE_MAX_PIXELS) {
                throw new InsufficientConfigurationException("Value out of range[1, 2]", IMAGE_SHRINK_TYPE_ATTR_NAME);

            }
            shrinkType = type;
        } else {
            shrinkType = SHRINK_TYPE_FACTOR;
        }
        // The parameter of the unselected mode is ignored even when it is present in the map.
        if (shrinkType == SHRINK_TYPE_FACTOR) {
            if (configurationOptions.containsKey(IMAGE_SHRINK_FACTOR_ATTR_NAME)) {

                try {
                    Object value = configurationOptions.get(IMAGE_SHRINK_FACTOR_ATTR_NAME);
                    // Going through String.valueOf lets a Float, Double, Integer or numeric string
                    // all work. For example, "0.5" gives 0.5, while "abc" raises
                    // NumberFormatException and becomes a configuration error.
                    float factor = Float.parseFloat(String.valueOf(value));
                    // Both bounds are exclusive, so 0, 1, negatives and NaN are all rejected.
                    if (factor > 0 && factor < 1) {
                        this.shrinkFactor = factor;
                    } else {
                        // This exception is not one the surrounding catch handles, so it
                        // propagates as is rather than being wrapped.
                        throw new InsufficientConfigurationException(
                                "Value must be a number greater than 0 and less than one.",
                                IMAGE_SHRINK_FACTOR_ATTR_NAME);
                    }
                } catch (ClassCastException | NumberFormatException ex) {
                    throw new InsufficientConfigurationException(
                            "Value must be a number greater than 0 and less than one.", ex,
                            IMAGE_SHRINK_FACTOR_ATTR_NAME);
                }
            } else {

                this.shrinkFactor = this.default_shrink_factor;
            }
        } else if (shrinkType == SHRINK_TYPE_MAX_PIXELS) {
            if (configurationOptions.containsKey(IMAGE_SHRINK_PIXELS_ATTR_NAME)) {

                try {
                    // Unlike the factor, the pixel count must arrive as an Integer; a string or
                    // float value raises ClassCastException.
                    int pixels = (int) configurationOptions.get(IMAGE_SHRINK_PIXELS_ATTR_NAME);
                    // Zero and negatives are rejected and there is no upper bound. A target larger
                    // than an image leaves that image unchanged, because handleMessage caps the
                    // factor at 1.
                    if (pixels > 0) {
                        this.targetPixels = pixels;
                    } else {
                        throw new InsufficientConfigurationException(
                                "Value must be a number greater than 0",
                                IMAGE_SHRINK_PIXELS_ATTR_NAME);
                    }
                } catch (ClassCastException | NumberFormatException ex) {
                    throw new InsufficientConfigurationException(
                            "Value must be a number greater than 0", ex,
                            IMAGE_SHRINK_PIXELS_ATTR_NAME);
                }
            } else {

                this.targetPixels = this.default_pixels;
            }
        }

    }

    @Override
    public void initialize() throws RogerInstantiationException {
        // nothing needed

    }

    /**
     * Replaces the image list with scaled copies in the same order. For the first image only, it
     * also updates the message size and dimensions plus the ImageInfo and physical scale held in
     * the transaction.
     */
    @Override
    public void handleMessage(Message message) throws TransformFailedException {
        Map<String, Object> transactionMetadata = message.getTransactionMetadata();
        List<BufferedImage> inputImages;
        List<BufferedImage> outputImages = new ArrayList<>();

        ImageInfo imageInfo = null;
        ImageFormat format = null;
        int fileSize;

        try {
            /*
             * Get all the relevant inputs - inputImages, imageInfo, imageFormat and
             * filesize
             */
            inputImages = (List<BufferedImage>) (transactionMetadata.get(IMAGE_ALL_IMAGES_ATTR_NAME));
            // A missing or non-int payloadSize, or a value of the wrong type under any of these
            // keys, becomes a TransformFailedException. Absent image info or format simply stay
            // null.
            imageInfo = (ImageInfo) transactionMetadata.get("image info");
            format = (ImageFormat) transactionMetadata.get("imageFormat");
            fileSize = (int) message.getMetadata("payloadSize");
        } catch (ClassCastException | NullPointerException e) {
            throw new TransformFailedException("Parser not run?", e);
        }

        Interpolation interpolation;
        // WBMP uses bilinear interpolation; every other format, including a null format, uses
        // bicubic with 8 subsample bits. One interpolation object is shared by all images.
        if (format == ImageFormats.WBMP) {
            interpolation = new InterpolationBilinear();

        } else {
            interpolation = new InterpolationBicubic(8);
        }

        // In pixel mode each image gets its own factor, since images in the list may differ in
        // size.
        for (int i = 0; i < inputImages.size(); i++) {

            BufferedImage inputImage = inputImages.get(i);
            float width = inputImage.getWidth();
            float height = inputImage.getHeight();
            float specificMsgShrinkFactor;
            // In factor mode every image uses the same factor; for example, 400x300 at 0.75 scales
            // to about 300x225.
            if (SHRINK_TYPE_FACTOR == this.shrinkType) {
                specificMsgShrinkFactor = this.shrinkFactor;
            } else {
                // A square image is measured by its height. In this mode an image smaller than the
                // target gives a factor above 1, e.g. 150 / 100 = 1.5, which is capped at 1 below.
                if (width > height) {
                    // width and height are floats, so this division does not truncate. A 600x400
                    // image with target 150 gives 150 / 600 = 0.25 and scales to about 150x100.
                    specificMsgShrinkFactor = this.targetPixels / width;
                } else {
                    specificMsgShrinkFactor = this.targetPixels / height;
                }
                if (specificMsgShrinkFactor > 1) {
                    specificMsgShrinkFactor = 1;
                }

            }
            // These hints favour speed over quality for both rendering and colour conversion.
            Map<RenderingHints.Key, Object> renderingHintsMap = new HashMap<>();
            renderingHintsMap.put(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_SPEED);
            renderingHintsMap.put(RenderingHints.KEY_COLOR_RENDERING,
                    RenderingHints.VALUE_COLOR_RENDER_SPEED);

            RenderingHints renderingHints = new RenderingHints(renderingHintsMap);
            // Equal x and y factors keep the aspect ratio, and zero translation keeps the origin
            // at the top-left.
            RenderedOp scaleOp = ScaleDescriptor.create(inputImage,
                    specificMsgShrinkFactor,
                    specificMsgShrinkFactor,
                    0.0f,
                    0.0f,
                    interpolation,
                    renderingHints
            );
            // Converting to a BufferedImage makes the JAI operation compute its pixels now, before
            // the result is stored.
            BufferedImage scaledImage = scaleOp.getAsBufferedImage();
            outputImages.add(scaledImage);
            // Only the first image updates message and transaction metadata, so for multi-image
            // inputs the reported width, height and size describe that image alone.
            if (i == 0) {
                // Size is estimated from area: the factor squared times the original bytes,
                // truncated. For example, 0.75 on 10000 bytes gives 5625, and 0.25 on 40000 gives
                // 2500.
                int filesize_est = (int) (specificMsgShrinkFactor * specificMsgShrinkFactor * fileSize);
                int newWidth = scaledImage.getWidth();
                int newHeight = scaledImage.getHeight();
                double usedScaleFactorHeight = newHeight / height;
                double usedScaleFactorWidth = newWidth / width;

                message.setMetadataValue("payloadSize", filesize_est);

                // The stored dimensions are the ones JAI actually produced, not the factor times
                // the old size.
                message.setMetadataValue(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(), newHeight);

                message.setMetadataValue(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString(), newWidth);
                LOGGER.debug("\n\nImageInfo (in shrinker)\n{}", imageInfo);
                if (imageInfo != null) {

                    // DPI is scaled by the ratio of new to old pixels and truncated, while the
                    // physical inches are copied unchanged. For example, 300 dpi with height going
                    // from 400 to 100 pixels becomes 75 dpi.
                    int physicalHeightDpi = (int) ((newHeight / height) * imageInfo.getPhysicalHeightDpi());

                    float physicalHeightInch = imageInfo.getPhysicalHeightInch();

                    int physicalWidthDpi = (int) ((newWidth / width) * imageInfo.getPhysicalWidthDpi());
                    float physicalWidthInch = imageInfo.getPhysicalWidthInch();

                    // Format, dimensions, image count and DPI take new values; every other field
                    // is copied from the old info. The format passed is the one read from the
                    // transaction.
                    ImageInfo newImageInfo = new ImageInfo(imageInfo.getFormatDetails(),
                            imageInfo.getBitsPerPixel(),
                            imageInfo.getComments(),
                            format,
                            imageInfo.getFormatName(),
                            newHeight,
                            imageInfo.getMimeType(),
                            inputImages.size(),
                            physicalHeightDpi,
                            physicalHeightInch,
                            physicalWidthDpi,
                            physicalWidthInch,
                            newWidth,
                            imageInfo.isProgressive(),
                            imageInfo.isTransparent(),
                            imageInfo.usesPalette(),
                            imageInfo.getColorType(),
                            imageInfo.getCompressionAlgorithm()
                    );

                    // This replaces the shared entry, so later plugins such as the unparser see
                    // the new values.
                    transactionMetadata.put("image info", newImageInfo);

                    // If a PhysicalScale is present, it is updated, too.
                    if (transactionMetadata.containsKey(ApacheImageConstants.IMAGE_PHYSICAL_SCALE.toString())) {
                        // Units per pixel are recomputed so the total extent stays the same. For
                        // example, 0.001 m per pixel across 400 px is 0.4 m; spread over 300 new
                        // pixels that is about 0.00133 m per pixel.
                        PhysicalScale oldScale =
                                (PhysicalScale) transactionMetadata.get(ApacheImageConstants.IMAGE_PHYSICAL_SCALE.toString());
                        // We handle meters and radians.
                        double totalHorizontalUnits = oldScale.getHorizontalUnitsPerPixel() * width;
                        double totalVerticalUnits = oldScale.getVerticalUnitsPerPixel() * height;

                        PhysicalScale physicalScale;
                        // The new scale keeps the unit kind of the old one.
                        if (oldScale.isInMeters()) {
                            physicalScale =
                                    PhysicalScale.createFromMeters(totalHorizontalUnits / newWidth,
                                            totalVerticalUnits / newHeight);
                        } else {
                            physicalScale =
                                    PhysicalScale.createFromRadians(totalHorizontalUnits / newWidth,
                                            totalVerticalUnits / newHeight);
                        }
                        transactionMetadata.put(ApacheImageConstants.IMAGE_PHYSICAL_SCALE.toString(), physicalScale);
                    }
                }

            }
        }

        // The new list is stored only after every image has been scaled, under the same key the
        // input came from.
        transactionMetadata.put(IMAGE_ALL_IMAGES_ATTR_NAME, outputImages);
        message.setTransactionMetadata(transactionMetadata);

    }

    /**
     * Predicts the result without scaling pixels. It copies the given map, so the caller's map is
     * left untouched, and then overwrites the three values.
     */
    @Override
    public Map<String, Object> estimate(Map<String, Object> metadata) throws MalformedMetadataException {

        HashMap<String, Object> metadata_est = new HashMap<>(metadata);

        int fileSize = 0;
        int height = 0;
        int width = 0;

        try {
            // All three values must be Integers. A missing key fails on unboxing and a wrong type
            // fails on the cast; both become MalformedMetadataException naming height and width.
            fileSize = (int) (metadata.get("payloadSize"));
            height = (int) (metadata.get(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString()));
            width = (int) (metadata.get(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString()));
        } catch (ClassCastException | NullPointerException e) {
            throw new MalformedMetadataException(null, e, ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(),
                    ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString()
            );
        }

        float shrinkFactor_est = 0;

        // The cast to float avoids integer division, which would give 0 for 150 / 600. As in
        // handleMessage, a square image is measured by its height.
        if (this.shrinkType == SHRINK_TYPE_MAX_PIXELS) {
            if (width > height) {
                shrinkFactor_est = (float) this.targetPixels / width;
            } else {
                shrinkFactor_est = (float) this.targetPixels / height;
            }
        } else {
            shrinkFactor_est = this.shrinkFactor;
        }

        // Factor mode never exceeds 1 because configure bounds it, so this cap only matters in
        // pixel mode, for images smaller than the target.
        if (shrinkFactor_est > 1) {
            shrinkFactor_est = 1;
        }

        int filesize_est = (int) (shrinkFactor_est * shrinkFactor_est * fileSize);
        // Dimensions are truncated toward zero, for example 0.75 * 301 = 225.75 gives 225.
        // handleMessage instead stores the size JAI produced, so the two may not match exactly.
        int newWidth = (int) (shrinkFactor_est * width);
        int newHeight = (int) (shrinkFactor_est * height);

        metadata_est.put("payloadSize", filesize_est);
        metadata_est.put(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(), newHeight);
        metadata_est.put(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString(), newWidth);

        return metadata_est;
    }

    /**
     * Returns true only when the transaction holds a non-null image list. A wrong type under the
     * image info or format key also yields false. The list cast is unchecked, so element types are
     * not verified here.
     */
    @Override
    public boolean isApplicableTo(Message message) {

        Map<String, Object> transactionMetadata = message.getTransactionMetadata();
        List<BufferedImage> inputImages;

        ImageInfo imageInfo = null;
        ImageFormat format = null;

        try {
            /*
             * Get all the relevant inputs - inputImages, imageInfo, and imageFormat
             */
            inputImages = (List<BufferedImage>) (transactionMetadata.get(IMAGE_ALL_IMAGES_ATTR_NAME));
            imageInfo = (ImageInfo) transactionMetadata.get("image info");
            format = (ImageFormat) transactionMetadata.get("imageFormat");
        } catch (ClassCastException | NullPointerException e) {
            return false;
        }

        if (inputImages != null) {
            return true;
        }

        return false;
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
        // Returns an empty set, since nothing is added to it in the static block.
        return ANNOTATION_ATTRIBUTES;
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
