/*
 * Converts color images held in a message's transaction metadata to grayscale, and adjusts the
 * message's color-type and payload-size metadata to match. Applicability comes from the color-type
 * attribute alone, while handleMessage reads the image array and type stored under the
 * transaction-metadata keys inherited from ImagePlugin and writes the converted array back under
 * the same key. BufferedImages go through a ColorConvertOp into an 8-bit gray image, and TIFF
 * images go to the inherited TIFF helper along with the configured RGB weights. estimate applies
 * the same size-shrink rule as handleMessage without touching any pixels, so a planner can predict
 * the result. configure must run before handleMessage for custom weights to take effect; otherwise
 * the defaults are used.
 */
package com.bbn.roger.plugin.core.qos.image;

import com.bbn.roger.annotation.Plugin;
import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.exception.AbstractPluginException;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.TransformFailedException;
import com.sun.media.jai.codecimpl.TIFFImage;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.RenderedImage;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *<pre>
 * Makes color images GrayScale. Should be run in a transaction following ImageClassifier.
 * 
 * Configuration:
 * [0] String|Float|Double imageGrayScaleCoefficients: RGB grayscale coefficients. If present, must be in an array of nonintegers with length 3. Default is:
 * {0.299, 0.587, 0.114}
 * 
 * Metadata Attributes that this plugin may read or alter:
 * 	[IN][0] IMAGE_COLOR_TYPE_ATTR_NAME : used to determine if this image is already Grayscale, so do nothing.
 *	[OUT][0] IMAGE_COLOR_TYPE_ATTR_NAME : indicates color format of image. Will be set to grayscale.
 *	[IN/OUT][1] "payloadSize" : Size of file before and after conversion. 
 *
 * WBMP images are left unchanged.
 * 
 * Conversion of buffered images is done via ColorConvertOp class.
 * 
 */
@Plugin(author = "Jordan Smith", description = "Makes color images grayscale."
                                             + " Must run in a transaction after ImageClassifierPlugin.", 
        dependencies={"com.springsource.javax.media.jai.codec-1.1.3.jar", "com.springsource.javax.media.jai.core-1.1.3.jar"})
public class ImageGrayscalePlugin extends ImagePlugin
{
    
    // String forms of the shared ImageConstants keys and values, compared with equals against
    // message metadata.
    private static final String IMAGE_COLOR_TYPE_ATTR_NAME = ImageConstants.IMAGE_COLOR_TYPE_ATTR_NAME.toString();
    private static final String IMAGE_COLOR_VALUE_GRAYSCALE = ImageConstants.IMAGE_COLOR_VALUE_GRAYSCALE.toString();
    private static final String IMAGE_COLOR_VALUE_RGB = ImageConstants.IMAGE_COLOR_VALUE_RGB.toString();
    private static final String IMAGE_COLOR_VALUE_RGBA = ImageConstants.IMAGE_COLOR_VALUE_RGBA.toString();

    // Static sets shared by every instance and returned directly by the getters below. Nothing in
    // this class adds to the output set.
    private static final Set<AttributeDescription> CONFIGURATION_ATTRIBUTES = new HashSet<AttributeDescription>();
    private static final Set<AttributeDescription> RUNTIME_INPUT_ATTRIBUTES = new HashSet<AttributeDescription>();

    private static final Set<AttributeDescription> RUNTIME_OUTPUT_ATTRIBUTES = new HashSet<AttributeDescription>();

    // Default weights are applied to red, green and blue in that order. They sum to 1.0, so a
    // white pixel stays at full intensity.
    private static final float[] defaultgrayCoeffs = new float[] { 0.2990f, 0.5870f, 0.1140f }; //grayscale coefficients for RGB
    // Starts out pointing at the shared default array. configure either points it back there or
    // replaces it with a new three-element array.
    private float[] grayCoeffs = defaultgrayCoeffs;

    static
    {
        CONFIGURATION_ATTRIBUTES.add(new AttributeDescription("imageGrayScaleCoefficients", "RGB grayscale coefficients. If present, must be in an array of non-integer numbers with length 3."
                + " Default is: " + Arrays.toString(defaultgrayCoeffs),false, null, false));

        RUNTIME_INPUT_ATTRIBUTES.add(new AttributeDescription("imageType", "Input image type, from: " + Arrays.toString(SupportedImageType.values()), true, null, false));

    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageGrayscalePlugin.class);

    /**
     * Sets initial configuration values
     * @param configurationOptions - the configuration parameters for this instance
     * of the plugin.
     * @throws InsufficientConfigurationException if there is a problem with the
     * configuration parameters that would prevent the proper configuration of
     * this plugin.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException
    {
        // A null map is rejected even though every key is optional.
        if (configurationOptions == null)
        {
            throw new InsufficientConfigurationException("Map<String, Object> configurationOptions is null.");
        }
        
        if (configurationOptions.containsKey("imageGrayScaleCoefficients"))
        {
            Object coeffs = configurationOptions.get("imageGrayScaleCoefficients");
            // A List or a two-element array fails here. Both Object[] and primitive float[] or
            // double[] pass, because Array.getLength and Array.get work on either kind.
            if (!coeffs.getClass().isArray() || Array.getLength(coeffs) != 3)
            {
                throw new InsufficientConfigurationException("imageGrayScaleCoefficients value must be a array of length 3.");
            }
            // own array so the shared defaults stay untouched
            grayCoeffs = new float[3];
            for (int i = 0; i < 3; i++)
            {
                Object value = Array.get(coeffs, i);
                // Array.get boxes primitive elements, so a double[] arrives here as Double values.
                // Matching is on the simple class name, and an Integer element falls through to
                // the final else.
                if (value.getClass().getSimpleName().equals("Float"))
                {
                    grayCoeffs[i] = (Float) value;
                }
                else if (value.getClass().getSimpleName().equals("Double"))
                {
                    double temp = (Double) value;
                    grayCoeffs[i] = (float) temp;
                }
                else if (value.getClass().getSimpleName().equals("String"))
                {
                    try
                    {
                        // String elements are parsed; for example, "0.3" becomes 0.3f. A
                        // non-numeric string is reported with the parser's message appended.
                        grayCoeffs[i] = Float.parseFloat((String) value);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new InsufficientConfigurationException("imageGrayScaleCoefficients value must be a array of numbers with length 3. " + e.getMessage());
                    }
                }
                else
                {
                    throw new InsufficientConfigurationException("imageGrayScaleCoefficients value must be a array of numbers. Array has unrecognized type.");
                }
            }
        }
        else
        { 
            //use default values
            grayCoeffs = defaultgrayCoeffs;
        }
    }

    @Override
    public Set<AttributeDescription> getConfigurationAttributes()
    {
        return CONFIGURATION_ATTRIBUTES;
    }

    @Override
    public Set<AttributeDescription> getRequiredMessageAttributes()
    {
        return RUNTIME_INPUT_ATTRIBUTES;
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes()
    {
        return RUNTIME_OUTPUT_ATTRIBUTES;
    }

    @Override
    public boolean isApplicableTo(Message message)
    {
        try
        {
            // A missing attribute makes colorType null, and the equals call then throws
            // NullPointerException. A non-String value throws ClassCastException. Both cases land
            // in the catch and make the plugin not applicable.
            String colorType = (String) message.getMetadata(IMAGE_COLOR_TYPE_ATTR_NAME);
            /*
             * not applicable if image is already grayscale.
             */
            return !colorType.equals(IMAGE_COLOR_VALUE_GRAYSCALE);
        }
        catch (ClassCastException | NullPointerException e)
        {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message message) throws AbstractPluginException
    {
        // This map is changed in place and then set back on the message at the end.
        Map<String, Object> imageMetadata = message.getTransactionMetadata();

        int fileSize;
        RenderedImage[] inputImages;
        RenderedImage[] outputImages;
        int numImages;

        String colorType;
        SupportedImageType inputType;
        try
        { 
            // The cast unboxes an Integer. A missing payloadSize throws NullPointerException here
            // and is reported as a transform failure.
            fileSize = (int) message.getMetadata("payloadSize");
            inputImages = (RenderedImage[]) imageMetadata.get(IMAGE_ALL_IMAGES_ATTR_NAME);
            numImages = inputImages.length;
            colorType = (String) message.getMetadata(IMAGE_COLOR_TYPE_ATTR_NAME);
            inputType = SupportedImageType.valueFromMIMEStr((String)imageMetadata.get(IMAGE_SupportedImageType_ATTR_NAME));
            
            // WBMP returns before any metadata is changed, so color type and payloadSize keep
            // their input values.
            if (inputType == SupportedImageType.wbmp)
            {
                //Can't turn black and white into grayscale
                LOGGER.info("Not converting to grayscale because already in black and white");
                return;
            }

        }
        catch (ClassCastException | NullPointerException e)
        {
            throw new TransformFailedException("Parser not run?", e);
        }

        // Stays 1 if the color type is neither RGB nor RGBA. It also stays 1 if there are no
        // images, because the factor is only chosen while handling index 0.
        float shrinkFactor_est = 1;

        outputImages = new RenderedImage[numImages];

        for (int i = 0; i < numImages; i++)
        {
            if (i == 0)
            {
                if (IMAGE_COLOR_VALUE_RGB.equals(colorType))
                {
                    // Assumes one channel is kept out of three. For example, an RGB payloadSize of
                    // 9000 becomes (int)(9000 * 1/3) = 3000; RGBA at 8000 becomes 2000.
                    shrinkFactor_est = 1.0f / 3;
                }
                else if (IMAGE_COLOR_VALUE_RGBA.equals(colorType))
                {
                    shrinkFactor_est = 1.0f / 4;
                }
            }

            RenderedImage inputImage = inputImages[i];
                                    
            if (inputImage instanceof BufferedImage)
            {
                BufferedImage bufferedImage = (BufferedImage) inputImage;
                // Images that are already 8- or 16-bit gray are passed through as the same object.
                if ((bufferedImage.getType() == BufferedImage.TYPE_BYTE_GRAY) 
                        || (bufferedImage.getType() == BufferedImage.TYPE_USHORT_GRAY))
                {//If input images  are already grayscale, don't change ColorSpace
                    outputImages[i] = bufferedImage;
                }
                else
                {
                    BufferedImage grayImage = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                    // The conversion maps the source image's own color space to the gray image's
                    // color space. The configured grayCoeffs are not used on this path, only on
                    // the TIFF path below.
                    ColorConvertOp colorConverter = new ColorConvertOp(bufferedImage.getColorModel().getColorSpace(), grayImage.getColorModel().getColorSpace(), null);
                    colorConverter.filter(bufferedImage, grayImage);
                    outputImages[i] = grayImage;
                }
            }
            else if (inputType.equals(SupportedImageType.tiff))
            {
                // Reaching this branch relies on the type metadata saying TIFF; the cast fails if
                // the object is not a TIFFImage.
                TIFFImage tiffImage = (TIFFImage) inputImage;
                outputImages[i] = getBufferedTiffImageChangeColorFormat(tiffImage, grayCoeffs);
            }
            else {
                /*SHOULD NOT HAPPEN*/
                LOGGER.debug("unrecognized image type (not TIFF or bufferedImage)");
            }
        }

        // This is an estimate from the shrink factor, not a measured size, because no bytes are
        // re-encoded here.
        int filesize_est = (int) (shrinkFactor_est * fileSize);

        imageMetadata.put(IMAGE_ALL_IMAGES_ATTR_NAME, outputImages);

        message.setTransactionMetadata(imageMetadata);
        message.setMetadataValue(IMAGE_COLOR_TYPE_ATTR_NAME, IMAGE_COLOR_VALUE_GRAYSCALE);
        
        message.setMetadataValue("payloadSize", filesize_est);
    }

    @Override
    public Map<String, Object> estimate(Map<String, Object> metadata) throws MalformedMetadataException
    {
        // Copying the map leaves the caller's map unchanged; only the copy gets the predicted
        // values.
        HashMap<String, Object> metadata_est = new HashMap<String, Object>(metadata);

        int fileSize;
        String colorType;
        try
        {
            fileSize = (int) metadata.get("payloadSize");
            colorType = (String) metadata.get(IMAGE_COLOR_TYPE_ATTR_NAME);
        }
        catch (ClassCastException | NullPointerException e)
        {
            // Both keys are named in the error, because either a missing or a mistyped value ends
            // up here.
            throw new MalformedMetadataException(null, e, new String[] { "payloadSize", IMAGE_COLOR_TYPE_ATTR_NAME });
        }

        float shrinkFactor_est;
        if (IMAGE_COLOR_VALUE_RGB.equals(colorType))
        {
            shrinkFactor_est = 1.0f / 3;
        }
        else if (IMAGE_COLOR_VALUE_RGBA.equals(colorType))
        {
            shrinkFactor_est = 1.0f / 4;
        }
        else
        { 
            shrinkFactor_est = 1;
        }

        int filesize_est = (int) (shrinkFactor_est * fileSize);
        metadata_est.put("payloadSize", filesize_est);

        // The copy always reports grayscale, even when the input was already grayscale and the
        // factor stayed 1.
        metadata_est.put(IMAGE_COLOR_TYPE_ATTR_NAME, IMAGE_COLOR_VALUE_GRAYSCALE);

        return metadata_est;
    }
    
    // ByteArrayPayload is the only payload type listed, and it maps to itself.
    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap()
    {
        Map<Class<? extends Payload>, Class<? extends Payload>> map = new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
        
        map.put(ByteArrayPayload.class, ByteArrayPayload.class);
        
        return map;
    }

}
