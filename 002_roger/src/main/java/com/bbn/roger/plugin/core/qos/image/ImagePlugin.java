/*
 * Abstract base for image plugins that works out a supported image format from a message's MIME
 * metadata and converts decoded images between pixel layouts. checkImageGetType reads the MIME
 * attribute, accepting either a String or a MimeType object, and passes it to
 * findSupportedImageType, which falls back to alias subtypes when the enum lookup fails.
 * getBufferedTiffImageChangeColorFormat turns a TIFF raster into a BufferedImage, either as
 * grayscale using caller-supplied coefficients or matching the source's color component count.
 * initialize must run before subclasses use metadataUtils, because it is the only place here that
 * sets that field.
 */
package com.bbn.roger.plugin.core.qos.image;

import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.MetadataUtils;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.BasePlugin;
import com.bbn.roger.plugin.PluginEstimator;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;
import com.sun.media.jai.codecimpl.TIFFImage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.imageio.ImageIO;

/**
 * This abstract plugin defines the methods and behaviors used by
 * the image plugins.
 *
 */
public abstract class ImagePlugin implements BasePlugin, PluginEstimator
{
    /**
     * Metadata key names are taken from the string form of ImageConstants values, so they always
     * agree with that type's key names.
     */
    protected static final String MIME_TYPE_ATTR_NAME =
        ImageConstants.MIME_TYPE_ATTR_NAME.toString();

    protected static final String MIME_TYPE_PRIMARY_IMAGE_VALUE =
        ImageConstants.MIME_TYPE_PRIMARY_IMAGE_VALUE.toString();

    public static final String IMAGE_SupportedImageType_ATTR_NAME =
        ImageConstants.IMAGE_SupportedImageType_ATTR_NAME.toString();

    public static final String IMAGE_ALL_IMAGES_ATTR_NAME =
        ImageConstants.IMAGE_ALL_IMAGES_ATTR_NAME.toString();

    public static final String IMAGE_IMAGE_METADATA_ATTR_NAME =
        ImageConstants.IMAGE_IMAGE_METADATA_ATTR_NAME.toString();

    public static final String IMAGE_THUMBNAILS_ATTR_NAME =
        ImageConstants.IMAGE_THUMBNAILS_ATTR_NAME.toString();

    public static final String IMAGE_THEORETICAL_SIZES_ATTR_NAME =
        ImageConstants.IMAGE_THEORETICAL_SIZES_ATTR_NAME.toString();

    public static final String IMAGE_STREAM_METADATA_ATTR_NAME =
        ImageConstants.IMAGE_STREAM_METADATA_ATTR_NAME.toString();

    /**
     * These four keys are plain literals and are not read from ImageConstants.
     */
    public static final String IMAGE_OUTPUT_OPTION_ATTR_NAME = "imageOutputOption";

    public static final String IMAGE_TYPE_ATTR_NAME = "imageType";

    public static final String IMAGE_GRAYSCALE_COEFF_ATTR_NAME = "imageGrayScaleCoefficients";

    public static final String IMAGE_JPEG_COMPRESS_ATTR_NAME = "jpegCompress";

    /**
     * Null until initialize succeeds.
     */
    protected MetadataUtils metadataUtils;

    /**
     * Subclasses build their estimate from the message attribute map and report bad attributes
     * with MalformedMetadataException.
     */
    public abstract Map<String, Object> estimate(Map<String, Object> attributes)
        throws MalformedMetadataException;

    @Override
    public void initialize() throws RogerInstantiationException
    {
        // Makes ImageIO register reader and writer plugins found on the classpath, so that codec
        // jars added at runtime are visible to later ImageIO lookups.
        javax.imageio.ImageIO.scanForPlugins();
        try {
            // An IOException while loading the metadata utilities is wrapped, so plugin
            // instantiation fails as a whole.
            metadataUtils = MetadataUtils.getInstance();
        } catch (IOException e) {
            throw new RogerInstantiationException(e);
        }
    }

    /**
     * Returns null when the primary type is not image or when the subtype matches neither the enum
     * lookup nor any alias below; all comparisons ignore case.
     */
    protected static SupportedImageType findSupportedImageType(MimeType mimeType)
    {
        if (mimeType.getPrimaryType().equalsIgnoreCase(MIME_TYPE_PRIMARY_IMAGE_VALUE)) {
            final String imageType = mimeType.getSubType().toLowerCase();
            try {
                // The lookup gets the full MIME string. Only an IllegalArgumentException leads to
                // the alias checks; any other exception propagates to the caller.
                return SupportedImageType.valueFromMIMEStr(mimeType.toString());
            }
            catch (IllegalArgumentException e) {
                // SupportedImageType lookup didn't work so try a few patches
                if (imageType.equalsIgnoreCase("jpg") || imageType.equalsIgnoreCase("jpeg") ||
                    imageType.equalsIgnoreCase("jpe") || imageType.equalsIgnoreCase("jpg") ||
                    imageType.equalsIgnoreCase("jif") || imageType.equalsIgnoreCase("jfif"))
                {
                    return SupportedImageType.jpeg;
                }
                if (imageType.equalsIgnoreCase("tif") || imageType.equalsIgnoreCase("tiff")) {
                    return SupportedImageType.tiff;
                }
                // The wbmp alias is recognised only here, not in the string-based variant below.
                if (imageType.equalsIgnoreCase("vnd.wap.wbmp")) {
                    return SupportedImageType.wbmp;
                }
                if (imageType.equalsIgnoreCase("x-png")) {
                    return SupportedImageType.png;
                }
            }
        }
        return null;
    }

    /**
     * Returns a type or throws. It never returns null, so callers need no null check on the
     * result.
     */
    protected static SupportedImageType checkImageGetType(Message message)
        throws TransformFailedException
    {
        final boolean foundMimeAttr = message.containsMetadata(MIME_TYPE_ATTR_NAME);
        if (foundMimeAttr) {
            MimeType mimeType = null;
            try {
                // A parse failure, or a value that is not a String, falls through to trying the
                // stored value as an already-built MimeType.
                mimeType = new MimeType((String)message.getMetadata(MIME_TYPE_ATTR_NAME));
            } catch (MimeTypeParseException | ClassCastException e) {
                try {
                    mimeType = (MimeType)message.getMetadata(MIME_TYPE_ATTR_NAME);
                } catch (ClassCastException ee) {
                    // The attached cause is the first failure e, not the second cast failure.
                    throw new TransformFailedException("Could not parse Mime Type Attribute as String or MimeType", e);
                }
            }
            // findSupportedImageType repeats this primary-type test, so a null from it here can
            // only mean the subtype was not recognised.
            final boolean isPrimaryImage =
                (mimeType.getPrimaryType().equalsIgnoreCase(MIME_TYPE_PRIMARY_IMAGE_VALUE));
            if (isPrimaryImage) {
                final SupportedImageType type = findSupportedImageType(mimeType);
                if (type != null) {
                    return type;
                } else {
                    throw new TransformFailedException(
                        "Mimetype " + mimeType.toString() + " is not a supported image type", null);
                }

            } else {
                throw new TransformFailedException(
                    "Cannot parse image from message with non-image MIME Type", null);
            }
        }
        // Reached only when the message has no MIME attribute at all.
        throw new TransformFailedException(
            "Cannot parse image from message with no MIME Type", null);
    }

    /**
     * Matches enum constant names through valueOf on the lowercased text, unlike the MIME variant.
     * A null argument throws NullPointerException at toLowerCase.
     */
    private static SupportedImageType findSupportedImageTypeFromString(String imageTypeStr)
    {
            final String imageType = imageTypeStr.toLowerCase();
            try {
                return SupportedImageType.valueOf(imageType);
            }
            catch (IllegalArgumentException e) {
                // SupportedImageType valueOf didn't work so try a few patches
                if (imageType.equalsIgnoreCase("jpg") || imageType.equalsIgnoreCase("jpeg") ||
                    imageType.equalsIgnoreCase("jpe") || imageType.equalsIgnoreCase("jpg") ||
                    imageType.equalsIgnoreCase("jif") || imageType.equalsIgnoreCase("jfif"))
                {
                    return SupportedImageType.jpeg;
                }
                if (imageType.equalsIgnoreCase("tif") || imageType.equalsIgnoreCase("tiff")) {
                    return SupportedImageType.tiff;
                }
                if (imageType.equalsIgnoreCase("x-png")) {
                    return SupportedImageType.png;
                }
            }
        return null;
    }

    /**
     * Drawing onto a TYPE_BYTE_BINARY image lets Graphics2D reduce every pixel to the two-color
     * palette. Width and height are kept.
     */
    protected static java.awt.image.BufferedImage convertToBilevel(java.awt.image.BufferedImage imageWithColor)
    {
        final int height = imageWithColor.getHeight();
        final int width  = imageWithColor.getWidth();

        // Convert to black and white
        final java.awt.image.BufferedImage blackAndWhite =
                new java.awt.image.BufferedImage(
                        width, height,
                        BufferedImage.TYPE_BYTE_BINARY);

        final Graphics2D graphics = blackAndWhite.createGraphics();
        graphics.drawImage(imageWithColor, 0, 0, null);
        // Releases the graphics context once drawing is done.
        graphics.dispose();

        return blackAndWhite;
    }

    /**
     * Alpha is dropped, not blended: setRGB on a 3-byte BGR image ignores the top byte. So
     * 0x80123456 is stored as opaque 0x123456, and a fully transparent black pixel becomes opaque
     * black.
     */
    protected static BufferedImage convert4ABGR_to_3BGR(BufferedImage imageWithAlpha)
    {
        final int height = imageWithAlpha.getHeight();
        final int width  = imageWithAlpha.getWidth();

        // Convert to 3-byte BGR, dropping the alpha channel
        final BufferedImage bgr3 =
            new BufferedImage(
                    width, height,
                    BufferedImage.TYPE_3BYTE_BGR);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = imageWithAlpha.getRGB(x, y);
                // Any pixel whose RGB bits are all set is written as pure white whatever its
                // alpha. For example, 0x40FFFFFF becomes 0x00FFFFFF.
                if ((argb & 0x00FFFFFF) == 0x00FFFFFF) {
                    bgr3.setRGB(x, y, 0x00FFFFFF);
                } else {
                    bgr3.setRGB(x, y, argb);
                }
            }

        }

        return bgr3;
    }

    /**
     * A non-null grayCoeffs selects grayscale output and must hold at least three weights, for
     * red, green and blue in that order. When no branch below matches, for example a color model
     * with two color components, the method returns null.
     */
    protected static BufferedImage getBufferedTiffImageChangeColorFormat(TIFFImage tiffImage,
        float[] grayCoeffs) throws TransformFailedException
    {
        final boolean convertToGrayScale = (grayCoeffs == null) ? false : true;
        final ColorModel cm = tiffImage.getColorModel();
        // create a Raster from the TIFF Image data
        final Raster tiffData  = tiffImage.getData();

        // In grayscale mode a source with neither 3 nor 4 components returns an all-black gray
        // image, because neither loop runs.
        if (convertToGrayScale) {
            // Lets try to convert to grayscale

            final BufferedImage grayImage = new BufferedImage(tiffImage.getWidth(),
                    tiffImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);

            // This test counts all components, alpha included, while the branches after it count
            // only color components.
            if (cm.getNumComponents() == 3) {
                for (int x = 0; x < tiffImage.getWidth(); x++) {
                    for (int y = 0; y < tiffImage.getHeight(); y++) {
                        final float red   = tiffData.getSampleFloat(x, y, 0);
                        final float green = tiffData.getSampleFloat(x, y, 1);
                        final float blue  = tiffData.getSampleFloat(x, y, 2);
                        // Weighted sum truncated toward zero. With weights 0.299, 0.587, 0.114 and
                        // samples 200, 100, 50: 59.8 + 58.7 + 5.7 = 124.2, which gives 124.
                        final int gray =
                            (int)((((red * grayCoeffs[0]) + (green * grayCoeffs[1])) +
                                    (blue * grayCoeffs[2])));
                        // For gray values 0 to 255 the shifted bytes do not overlap, so XOR acts
                        // as OR and packs 0xGGGGGG. For example, 124 gives 0x7C7C7C, which setRGB
                        // then maps back to one gray byte.
                        final int graygraygray = (gray << 16 ^ (gray << 8) ^ (gray));
                        grayImage.setRGB(x, y, graygraygray);
                    }
                }
            }
            else if (cm.getNumComponents() == 4) {
                // bands 0-2 are the color bands, the last band is the transparency and is ignored
                for (int x = 0; x < tiffImage.getWidth(); x++) {
                    // Same weighting as the three-band case; band 3 is never read.
                    for (int y = 0; y < tiffImage.getHeight(); y++) {
                        final float red   = tiffData.getSampleFloat(x, y, 0);
                        final float green = tiffData.getSampleFloat(x, y, 1);
                        final float blue  = tiffData.getSampleFloat(x, y, 2);
                        final int gray =
                            (int)((((red * grayCoeffs[0]) + (green * grayCoeffs[1])) +
                                    (blue * grayCoeffs[2])));
                        final int graygraygray = (gray << 16 ^ (gray << 8) ^ (gray));
                        grayImage.setRGB(x, y, graygraygray);
                    }
                }
            }

            return grayImage;

        }
        else if (cm.getNumColorComponents() == 3) {
            // we convert to BufferedImage with no alpha channel
            final BufferedImage outImage = new BufferedImage(tiffImage.getWidth(),
                    tiffImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            for (int x = 0; x < tiffImage.getWidth(); x++) {
                for(int y = 0; y < tiffImage.getHeight(); y++) {
                    final int red = tiffData.getSample(x, y, 0);
                    final int green = tiffData.getSample(x, y, 1);
                    final int blue = tiffData.getSample(x, y, 2);
                    // Packs the three samples into 0xRRGGBB. For example, 0x12, 0x34, 0x56 gives
                    // 0x123456. This assumes each sample fits in eight bits.
                    final int rgb = (red << 16) ^ (green << 8) ^ blue;
                    outImage.setRGB(x, y, rgb);
                }
            }

            return outImage;
        }
        else if (cm.getNumColorComponents() == 4) {
            // Reached only when the color model reports four color components. The raster's bands
            // are copied unchanged into the ABGR image's storage.
            assert tiffData.getNumBands() == 4;
            // we convert to BufferedImage with an alpha channel
            final BufferedImage alphaImage = new BufferedImage(tiffImage.getWidth(),
                    tiffImage.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            alphaImage.setData(tiffData);

            return alphaImage;
        }
        else if (cm.getNumColorComponents() == 1) {
            // Greyscale
            final BufferedImage grayImage = new BufferedImage(tiffImage.getWidth(),
                    tiffImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            // The single-band raster is copied directly into the gray image's storage, with no
            // per-pixel conversion.
            grayImage.setData(tiffData);

            return grayImage;
        }
        return null;
   }

    @Override
    public PluginGoal[] getGoals()
    {
        // The only goal these plugins declare is reducing message size.
        return new PluginGoal[] {PluginGoal.SHRINK_MESSAGE_SIZE};
    }

    @Override
    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap()
    {
        final Map<Class<? extends Payload>, Class<? extends Payload>> map =
            new HashMap<Class<? extends Payload>, Class<? extends Payload>>();
        // Input and output payloads are both byte arrays, so these plugins take encoded image
        // bytes in and return encoded image bytes.
        map.put(ByteArrayPayload.class, ByteArrayPayload.class);
        return map;
    }

}
