/*
 * Reduces the pixel dimensions of each image a message carries, using one of three modes: a fixed
 * factor, a target length for the longer side, or a target length for the shorter side. configure
 * validates the mode and its one parameter into instance fields, and isApplicableTo, handleMessage
 * and estimate read those fields to derive a per-image scale factor. handleMessage takes decoded
 * images, theoretical sizes and the payload size from metadata an earlier image-parsing step put
 * on the message, scales each image with JAI, and writes back images, dimensions, sizes and a
 * payload estimate. estimate repeats the factor arithmetic on a copied metadata map without
 * touching any image.
 */
package com.bbn.roger.plugin.core.qos.image;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.Message;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.metadata.IIOMetadata;
import javax.media.jai.Interpolation;
import javax.media.jai.InterpolationBicubic;
import javax.media.jai.InterpolationBilinear;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ScaleDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unqualified keys used in handleMessage, such as IMAGE_ALL_IMAGES_ATTR_NAME, resolve through
 * ImagePlugin's type hierarchy.
 */
@Plugin(
        author="Avery Lane",
        description="Shrinks image size, causing resolution loss. " +
                "Configuration: **imageShrinkType** (Integer) options: " +
                "\n\t\t1 (Default): Shrink by a shrink factor f such that the new " +
                    "image has f*old width, f*old height dimensions." +
                "\n\t\t2: Shrink such that the largest dimension is a specific size, in pixels." +
                "\n\t\t3: Shrink such that the smallest dimension is a specific size, in pixels. " +
                "\n\t**imageShrinkFactor** (Double): shrink factor f, must be in (0.0, 1.0)" +
                ". " +
                "\n\t**imageShrinkPixels** (Integer): target number of pixels."
)
public class ImageShrinkerPlugin extends ImagePlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageShrinkerPlugin.class);

    public static final String IMAGE_SHRINK_TYPE_ATTR_NAME = "imageShrinkType";
    /**
     * Serves as the description text of the imageShrinkType configuration attribute.
     */
    public static final String SHRINK_TYPE_OPTIONS = "Image Shrink Options\n"+
            "1 (Default): Shrink by a shrink factor f such that the new " +
            "image has f*old width, f*old height dimensions.\n" +
            "2: Shrink such that the largest dimension is a specific size, in pixels.\n" +
            "3: Shrink such that the smallest dimension is a specific size, in pixels.";
    /**
     * The only three mode codes configure accepts; any other integer makes it throw.
     */
    public static final int SHRINK_TYPE_FACTOR = 1;
    public static final int SHRINK_TYPE_MAX_PIXELS = 2;
    public static final int SHRINK_TYPE_MIN_PIXELS = 3;
    public static final String IMAGE_SHRINK_FACTOR_ATTR_NAME = "imageShrinkFactor";
    public static final String IMAGE_SHRINK_PIXELS_ATTR_NAME = "imageShrinkPixels";
    /**
     * With 0.75 each side keeps 75 percent, so the pixel area and the size estimates drop to
     * 0.5625 of the original.
     */
    public static final float default_shrink_factor = 0.75f;
    public static final int default_pixels = 150;

    /**
     * Mutable per-instance state written by configure. The field initialisers match the defaults
     * configure applies for absent keys. In factor mode targetPixels is left as it was, and in
     * pixel modes shrinkFactor is left as it was.
     */
    private float shrinkFactor = default_shrink_factor;
    private int targetPixels = default_pixels;
    private int shrinkType = SHRINK_TYPE_FACTOR; //default

    /**
     * A shared static set, returned as the same instance by getConfigurationAttributes.
     */
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES =
            new HashSet<>();
    static{
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(IMAGE_SHRINK_TYPE_ATTR_NAME,
                SHRINK_TYPE_OPTIONS,false, Integer.class, false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(IMAGE_SHRINK_FACTOR_ATTR_NAME,
                "float scale factor < 1. Default is " + default_shrink_factor,
                false, Float.class,false));
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription(IMAGE_SHRINK_PIXELS_ATTR_NAME,
                " int length of desired longest dimension in pixels. Default is " + default_pixels,
                false, Integer.class,false));

    }

    /**
     * Entries a message must carry. payloadSize and both dimension entries are overwritten by
     * handleMessage and, in the copied map, by estimate.
     */
    private static final Set<AttributeDescription> REQUIRED_MSG_ATTRIBUTES = new HashSet<>();
    static{
        REQUIRED_MSG_ATTRIBUTES.add(new AttributeDescription(
                "payloadSize",
                "Value is an int that is literally the length of the payload byte array. ", true, Integer.class, false));
        REQUIRED_MSG_ATTRIBUTES.add(new AttributeDescription(
                ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString(),
                "Value is an int representing width in pixels of the primaryImage", true, Integer.class, false));
        REQUIRED_MSG_ATTRIBUTES.add(new AttributeDescription(
                ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(),
                "Value is an int representing height in pixels of the primaryImage", true, Integer.class, false));
    }
    /**
     * Stays empty, so no generated attributes are advertised.
     */
    private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<>();

    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context)
            throws InsufficientConfigurationException {

        // A null map is rejected, while an empty map yields factor mode with the 0.75 default.
        if (configurationOptions == null){
            throw new InsufficientConfigurationException(
                    "Map<String, Object> configurationOptions is null.");
        }

        //shrinkType
        if(configurationOptions.containsKey(IMAGE_SHRINK_TYPE_ATTR_NAME)){
            int type;
            try {
                // Casting Object to int unboxes an Integer only; a Long, Double or String raises
                // ClassCastException, which is reported as a configuration error.
                type = (int) configurationOptions.get(IMAGE_SHRINK_TYPE_ATTR_NAME);
            } catch (ClassCastException e){
                throw new InsufficientConfigurationException("Value must be integer",
                        e, IMAGE_SHRINK_TYPE_ATTR_NAME);

            }
            if(type == SHRINK_TYPE_FACTOR || type == SHRINK_TYPE_MAX_PIXELS
                    || type == SHRINK_TYPE_MIN_PIXELS) {
                shrinkType = type;
            } else {
                throw new InsufficientConfigurationException("Value out of range[1, 3]",
                        IMAGE_SHRINK_TYPE_ATTR_NAME);
            }
        } else {
            // An absent type key resets the mode to factor, so reconfiguring without it undoes an
            // earlier pixel mode.
            shrinkType = SHRINK_TYPE_FACTOR;
        }

        //shrinkFactor
        if(shrinkType == SHRINK_TYPE_FACTOR){

            if(configurationOptions.containsKey(IMAGE_SHRINK_FACTOR_ATTR_NAME)){
                try {
                    Object value = configurationOptions.get(IMAGE_SHRINK_FACTOR_ATTR_NAME);
                    // Parsing the string form accepts any value whose text is a float, such as a
                    // Double 0.5, the String "0.5" or an Integer 1 (which the range check then
                    // rejects).
                    float factor = Float.parseFloat(String.valueOf(value));
                    // Both bounds are exclusive: 1 would leave the image unchanged and 0 would
                    // collapse it.
                    if(factor > 0 && factor < 1){
                        this.shrinkFactor = factor;
                    } else {
                        // Thrown inside the try but not matched by its catch clause, so it
                        // propagates with this message unchanged.
                        throw new InsufficientConfigurationException(
                                "Value must be a number greater than 0 and less than one.",
                                IMAGE_SHRINK_FACTOR_ATTR_NAME);
                    }

                } catch (ClassCastException|NumberFormatException e){
                    throw new InsufficientConfigurationException(
                            "Value must be a number greater than 0 and less than one.",
                            e, IMAGE_SHRINK_FACTOR_ATTR_NAME);
                }
            } else {
                this.shrinkFactor = default_shrink_factor;
            }
        }

        //single shrink dimension
        else if(shrinkType == SHRINK_TYPE_MIN_PIXELS || shrinkType == SHRINK_TYPE_MAX_PIXELS ){
            if(configurationOptions.containsKey(IMAGE_SHRINK_PIXELS_ATTR_NAME)){
                try {
                    // Unlike the factor, the pixel count must be a boxed Integer; the String "150"
                    // fails the cast.
                    int pixels = (int) configurationOptions.get(IMAGE_SHRINK_PIXELS_ATTR_NAME);
                    if(pixels > 0){
                        this.targetPixels = pixels;
                    } else {
                        throw new InsufficientConfigurationException(
                                "Value must be a number greater than 0",
                                IMAGE_SHRINK_PIXELS_ATTR_NAME);
                    }

                } catch (ClassCastException|NumberFormatException e){
                    throw new InsufficientConfigurationException(
                            "Value must be a number greater than 0",
                            e, IMAGE_SHRINK_PIXELS_ATTR_NAME);
                }
            } else {
                this.targetPixels = default_pixels;
            }
        }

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
        return RUNTIME_OUTPUT_ATTRIBUTES;
    }

    /**
     * Returns false when either dimension entry is missing. Both entries are expected to be int
     * arrays with one value per image.
     */
    public boolean isApplicableTo(Message message) throws MalformedMetadataException {
        if ( message.containsMetadata(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString())
                && message.containsMetadata(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString())){

            int[] heights;
            int[] widths;
            try {
                heights = (int[])message.getMetadata(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString());
                widths = (int[])message.getMetadata(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString());
            }
            catch (ClassCastException | NullPointerException e) {
                // A wrong type is reported as malformed metadata naming both dimension keys.
                throw new MalformedMetadataException("Image parser not run?",
                        e, ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(),
                        ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString());
            }
            // Iterates by heights.length and indexes widths with the same i, so widths must be at
            // least as long as heights.
            for (int i=0; i<heights.length; i++){
                int width = widths[i];
                int height = heights[i];
                if(shrinkType == SHRINK_TYPE_MAX_PIXELS){
	                float pixelFactor;
	                // Example: a 600x400 image with target 150 gives 150/600 = 0.25 from the
	                // longer side.
	                if (width > height){
		                pixelFactor =  targetPixels/((float)width);
	                } else {
		                pixelFactor =  targetPixels/((float)height);
	                }
	                if(pixelFactor < 1){
		                return true;
	                }
                } else if (shrinkType == SHRINK_TYPE_MIN_PIXELS){
	                float pixelFactor;
	                // Example: a 600x400 image with target 150 gives 150/400 = 0.375 from the
	                // shorter side.
	                if (width < height){
		                pixelFactor =  targetPixels/((float)width);
	                } else {
		                pixelFactor =  targetPixels/((float)height);
	                }
	                if(pixelFactor < 1){
		                return true;
	                }
                }
            }
            return true;
        }
        return false; // no image metadata! maybe parser wasn't run?
    }

    public void handleMessage(Message message) throws AbstractPluginException {

        // Holds decoded image objects left by the parser; it is modified in place and set back on
        // the message at the end.
        Map<String, Object> transactionMetadata = message.getTransactionMetadata();
        RenderedImage[] inputImages;
        IIOMetadata[] imageMetadata;
        int numImages, fileSize;
        SupportedImageType inputType;
        int[] oldTheoreticalSizes;
        try {
            // A missing entry causes a NullPointerException (for example on inputImages.length)
            // and a wrong type causes a ClassCastException; both become TransformFailedException.
            inputImages = (RenderedImage[])
                    transactionMetadata.get(IMAGE_ALL_IMAGES_ATTR_NAME);
            numImages = inputImages.length;
            inputType = SupportedImageType.valueFromMIMEStr((String)transactionMetadata
                    .get(IMAGE_SupportedImageType_ATTR_NAME));
            fileSize = (int)message.getMetadata("payloadSize");
            imageMetadata = (IIOMetadata[])transactionMetadata.get(IMAGE_IMAGE_METADATA_ATTR_NAME);
            oldTheoreticalSizes = (int[])transactionMetadata
                    .get(IMAGE_THEORETICAL_SIZES_ATTR_NAME);
        }
        catch (ClassCastException | NullPointerException e) {
            throw new TransformFailedException("Parser not run?",e);
        }
        LOGGER.debug("Image size: {}",fileSize);


        Interpolation interpolation;
        // wbmp images get bilinear interpolation; every other type gets bicubic with 8 subsample
        // bits.
        if(inputType == SupportedImageType.wbmp){
            interpolation = new InterpolationBilinear();
        } else {
            interpolation = new InterpolationBicubic(8);
        }

        // Output arrays run parallel to the inputs, so index i describes the same image in all of
        // them.
        int[] newHeights = new int[numImages];
        int[] newWidths = new int[numImages];
        int[] theoreticalSizes = new int[numImages];
        RenderedImage[] outputImages = new RenderedImage[numImages];


        for(int i=0; i<numImages; i++){
            RenderedImage inputImage = inputImages[i];

            // Dimensions come from the image itself rather than from message metadata, and they
            // are held as float so the divisions below are not integer division.
            float width = inputImage.getWidth();
            float height = inputImage.getHeight();

            float specificMsgShrinkFactor;
            switch(shrinkType){
                case SHRINK_TYPE_FACTOR:
                    specificMsgShrinkFactor = shrinkFactor;
                    break;
                case SHRINK_TYPE_MAX_PIXELS:
                    if (width > height){
                        // Example: 800x600 with target 150 gives 150/800 = 0.1875, so the result
                        // is 150x112.
                        specificMsgShrinkFactor =  targetPixels/width;
                    } else {
                        specificMsgShrinkFactor =  targetPixels/height;
                    }
                    break;
                case SHRINK_TYPE_MIN_PIXELS:
                    if (width < height){
                        // Example: 800x600 with target 150 gives 150/600 = 0.25, so the result is
                        // 200x150.
                        specificMsgShrinkFactor =  targetPixels/width;
                    } else {
                        specificMsgShrinkFactor =  targetPixels/height;
                    }
                    break;
                default:
                // Reached only if shrinkType holds a code configure would have rejected.
                throw new TransformFailedException("Invalid shrink operation type.",null);
            }

            // A factor of 1 or more means the target is not smaller than the image, so the image
            // passes through with its old dimensions and theoretical size.
            if(specificMsgShrinkFactor >= 1){
	            LOGGER.error("factor not less than 1");
                //Don't shrink; doesn't make sense to send larger version
                outputImages[i] = inputImage;
                newWidths[i] = (int)width;
                newHeights[i] = (int)height;
                theoreticalSizes[i] = oldTheoreticalSizes[i];
            } else {
                LOGGER.debug("Shrinking using shrinkFactor {}",specificMsgShrinkFactor);

                // Both hints ask JAI to favour speed over quality.
                Map<RenderingHints.Key,Object> renderingHintsMap = new HashMap<>();
                renderingHintsMap.put(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_SPEED);
                renderingHintsMap.put(RenderingHints.KEY_COLOR_RENDERING,
                        RenderingHints.VALUE_COLOR_RENDER_SPEED);

                RenderingHints renderingHints = new RenderingHints(renderingHintsMap);
                // Scales x and y by the same factor with no translation. The JAI operation is not
                // rendered until getAsBufferedImage is called below.
                RenderedOp scaleOp = ScaleDescriptor.create(inputImage, specificMsgShrinkFactor,
                        specificMsgShrinkFactor, 0f, 0f, interpolation, renderingHints);
                // Truncates toward zero: 0.75 times 401 is 300.75, which becomes 300.
                newWidths[i] = (int)(specificMsgShrinkFactor*width);
                newHeights[i] = (int)(specificMsgShrinkFactor*height);
                // Size scales with area, so the factor is squared; at 0.75 a theoretical size of
                // 10000 becomes 5625.
                theoreticalSizes[i] = (int)(specificMsgShrinkFactor*specificMsgShrinkFactor
                        *oldTheoreticalSizes[i]);

                //create an estimate of the new overall filesize for info to selector
                if(i == 0){
                    // Uses only the first image's factor, and only when that image actually
                    // shrinks. Example: 0.25 squared times 80000 gives 5000.
                    int filesize_est = (int)(specificMsgShrinkFactor
                            *specificMsgShrinkFactor*fileSize);
                    message.setMetadataValue("payloadSize",
                            filesize_est);
                }


                // Forces the deferred scale operation to render into a concrete image.
                outputImages[i] = scaleOp.getAsBufferedImage();
            }
        }

        if(LOGGER.isTraceEnabled()){
            LOGGER.trace("Metadata after shrinking: {}",Arrays.toString(imageMetadata));
        }

        //Update image data
        transactionMetadata.put(IMAGE_IMAGE_METADATA_ATTR_NAME, imageMetadata);
        // The metadata array is put back as read, while the image and size arrays are replaced
        // with the new ones.
        transactionMetadata.put(IMAGE_ALL_IMAGES_ATTR_NAME, outputImages);
        transactionMetadata.put(IMAGE_THEORETICAL_SIZES_ATTR_NAME, theoreticalSizes);

        // Overwrites the dimension arrays so that later readers such as isApplicableTo see the
        // shrunk sizes.
        message.setMetadataValue(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(),newHeights);
        message.setMetadataValue(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString(),newWidths);


        // Set back explicitly after the in-place puts on the retrieved map.
        message.setTransactionMetadata(transactionMetadata);
    }

    /**
     * Predicts the effect of this plugin on a metadata map without scaling anything. It returns a
     * shallow copy with payloadSize and both dimensions replaced. Here each dimension is read as a
     * single int, not as an array.
     */
    @Override
    public Map<String, Object>
    estimate(Map<String, Object> metadata) throws MalformedMetadataException{

        //estimate metadata
        Map<String, Object> metadata_est = new HashMap<>(metadata);

        //get the variables we need to estimate this plugin's effects on the metadata
        int fileSize;
        int height;
        int width;
        float shrinkFactor_est;
        try {
            // A missing entry fails the unboxing cast with a NullPointerException, and a wrong
            // type such as an int array raises ClassCastException; both become
            // MalformedMetadataException.
            fileSize = (int) metadata.get("payloadSize");
            height = (int)metadata.get(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString());
            width = (int)metadata.get(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString());
        } catch (ClassCastException|NullPointerException e) {
            throw new MalformedMetadataException(null,e,
                    ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(),
                    ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString());
        }

        //We need the real shrinkFactor
        if(shrinkType == SHRINK_TYPE_MAX_PIXELS){
            if (width > height){
                shrinkFactor_est =  targetPixels/((float)width);
            } else {
                shrinkFactor_est =  targetPixels/((float)height);
            }
        } else if (shrinkType == SHRINK_TYPE_MIN_PIXELS){
            if (width < height){
                shrinkFactor_est =  targetPixels/((float)width);
            } else {
                shrinkFactor_est =  targetPixels/((float)height);
            }
        } else {
            shrinkFactor_est = shrinkFactor;
        }
        // Clamping to 1 makes an image smaller than the target keep its size and payload in the
        // estimate, matching the pass-through in handleMessage.
        if(shrinkFactor_est > 1){
            shrinkFactor_est = 1;
        }

        //create an estimate of the new overall filesize
        int filesize_est = (int)(shrinkFactor_est * shrinkFactor_est * fileSize);
        //create an estimate of the new dimensions
        int newWidth = (int)(shrinkFactor_est*width);
        // Example: with a factor of 0.375, 600x400 becomes 225x150 and a payload of 64000 becomes
        // 9000.
        int newHeight = (int)(shrinkFactor_est*height);

        //update metadata for estimate
        metadata_est.put("payloadSize", filesize_est);
        metadata_est.put(ImageConstants.IMAGE_HEIGHTS_VAL_ATTR_NAME.toString(), newHeight);
        metadata_est.put(ImageConstants.IMAGE_WIDTHS_VAL_ATTR_NAME.toString(), newWidth);

        // The caller's map is untouched because every write went to the copy.
        return metadata_est;
    }

}
