/*
 * Shared base for the image plugins: it supplies metadata key names, an initialize step that
 * fetches the MetadataUtils instance, a default goal of shrinking message size, and static helpers
 * that copy pixel data between BufferedImage layouts. The helpers hold no state and can be called
 * in any order. The only instance state is metadataUtils, which initialize sets; a subclass that
 * overrides initialize without calling it leaves that field null. Subclasses must supply estimate
 * and the plugin methods this class does not implement.
 */
package com.bbn.roger.plugin.core.qos.image.apache;

import com.bbn.roger.message.MetadataUtils;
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
import java.util.Map;

abstract public class AbstractApacheImagePlugin implements BasePlugin, PluginEstimator {
    
    /**
     * Three key names come from ApacheImageConstants through toString, so they match the strings
     * the classifier writes; the other keys below are string literals defined only here.
     */
    public static final String IMAGE_ALL_IMAGES_ATTR_NAME =
            ApacheImageConstants.IMAGE_ALL_IMAGES_ATTR_NAME.toString();


    public static final String IMAGE_IMAGE_METADATA_ATTR_NAME =
            ApacheImageConstants.IMAGE_IMAGE_METADATA_ATTR_NAME.toString();
    
    public static final String IMAGE_THEORETICAL_SIZE_ATTR_NAME =
            ApacheImageConstants.IMAGE_THEORETICAL_SIZE_ATTR_NAME.toString();

    public static final String IMAGE_FORMAT_ATTR_NAME =
            "imageFormat";

    public static final String IMAGE_INFO_ATTR_NAME =
            "image info";

    public static final String IMAGE_GRAYSCALE_COEFF_ATTR_NAME =
            "imageGrayScaleCoefficients";
    
    public static final String IMAGE_JPEG_COMPRESS_ATTR_NAME =
            "jpegCompress";

    /**
     * Set by initialize and null until it runs.
     */
    protected MetadataUtils metadataUtils;


    @Override
    public abstract Map<String, Object> estimate(Map<String, Object> metadata)
            throws MalformedMetadataException;


    @Override
    public void initialize() throws RogerInstantiationException {
        try {
            // MetadataUtils.getInstance can fail with IOException, which is rethrown wrapped in
            // RogerInstantiationException so that plugin setup reports it as an instantiation
            // failure.
            this.metadataUtils = MetadataUtils.getInstance();
        } catch (IOException e) {
            throw new RogerInstantiationException(e);
        }
    }

    /**
     * Returns a BufferedImage in TYPE_BYTE_BINARY format.
     *
     * @param imageWithColor Input buffered image
     * @return Input image converted to TYPE_BYTE_BINARY
     */
    protected static BufferedImage convertToBilevel(BufferedImage imageWithColor) {
        int height = imageWithColor.getHeight();
        int width = imageWithColor.getWidth();

        // Drawing onto a TYPE_BYTE_BINARY image makes Graphics2D map every source pixel into the
        // target's two-entry black-and-white palette; the result keeps the source width and
        // height.
        BufferedImage blackAndWhite = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        final Graphics2D graphics = blackAndWhite.createGraphics();
        graphics.drawImage(imageWithColor, 0, 0, null);
        // Releases the graphics context; the drawn image stays valid.
        graphics.dispose();

        return blackAndWhite;

    }

    /**
     * Copies the image pixel by pixel into TYPE_3BYTE_BGR, which has no alpha band, so alpha
     * values read with getRGB are not kept. For example, half-transparent white 0x80FFFFFF passes
     * the mask test and is written as 0xFFFFFF.
     */
    protected static BufferedImage convert4ABGR_to_3BGR(final BufferedImage imageWithAlpha) {
        int height = imageWithAlpha.getHeight();
        int width = imageWithAlpha.getWidth();

        BufferedImage bgr3 = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);

        int rgba;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rgba = imageWithAlpha.getRGB(x, y);
                if ((rgba & 0xFFFFFF) == 0xFFFFFF) {
                    // White pixels become plain white regardless of alpha
                    bgr3.setRGB(x, y, 0xFFFFFF);
                } else {
                    // Other pixels keep their red, green and blue bytes; the target has no band in
                    // which to store the top alpha byte.
                    bgr3.setRGB(x, y, rgba);
                }
            }
        }
        return bgr3;
    }

    /**
     * Converts TIFF image to BufferedImage. If grayCoeffs not null, converts to grayscale.
     *
     * @param tiffImage input TIFF
     * @param grayCoeffs red, green, blue coefficients to convert RGB to grayscale. 
     *                   If null, do not convert to gray scale
     * @return the converted image, or null if the color model is not supported
     */
    protected static BufferedImage getBufferedTiffImageChangeColorFormat(final TIFFImage tiffImage, 
            final float[] grayCoeffs) throws TransformFailedException {

        // When grayCoeffs is given it must hold at least three weights: index 0 for red, 1 for
        // green and 2 for blue.
        boolean convertToGrayScale;
        if (grayCoeffs == null) {
            convertToGrayScale = false;
        } else {
            convertToGrayScale = true;
        }

        // The color model picks the branch: the grayscale path counts all components including
        // alpha, while the color path counts only color components.
        ColorModel cm = tiffImage.getColorModel();
        Raster tiffData = tiffImage.getData();
        float red;
        float blue;
        float green;

        if (convertToGrayScale) {
            // Pixels are written with setRGB, so the gray image's color model reduces each packed
            // value to one gray byte.
            BufferedImage grayImage = new BufferedImage(tiffImage.getWidth(), tiffImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            // Colors are RGB (not ARGB)
            if (cm.getNumComponents() == 3) {
                for (int x = 0; x < tiffImage.getWidth(); x++) {
                    for (int y = 0; y < tiffImage.getHeight(); y++) {                       
                        red = tiffData.getSampleFloat(x, y, 0);
                        green = tiffData.getSampleFloat(x, y, 1);
                        blue = tiffData.getSampleFloat(x, y, 2);
                        // Example: samples 200, 100 and 50 with weights 0.3, 0.59 and 0.11 give 60
                        // + 59 + 5.5 = 124.5, which is truncated to 124.
                        int gray = (int) (red * grayCoeffs[0] + green * grayCoeffs[1] + blue * grayCoeffs[2]);
                        // Same gray value in the red, green and blue bytes
                        int graygraygray = gray ^ (gray << 8) ^ (gray << 16);
                        // The shifted copies sit in separate bytes only while gray is within
                        // 0..255, so there XOR acts as OR; for example, 124 packs to 0x7C7C7C.
                        grayImage.setRGB(x, y, graygraygray);
                    }
                }
            } else if (cm.getNumComponents() == 4) {
                // Actual image was RGBA
                for (int x = 0; x < tiffImage.getWidth(); x++) {
                    for (int y = 0; y < tiffImage.getHeight(); y++) {
                        // The fourth band is never read, so alpha plays no part in the gray value.
                        red = tiffData.getSampleFloat(x, y, 0);
                        green = tiffData.getSampleFloat(x, y, 1);
                        blue = tiffData.getSampleFloat(x, y, 2);
                        final int gray = (int) (red * grayCoeffs[0] + green * grayCoeffs[1] + blue * grayCoeffs[2]);
                        final int graygraygray = gray ^ (gray << 8) ^ (gray << 16);
                        grayImage.setRGB(x, y, graygraygray);

                    }
                }
            }

            // If the model has neither 3 nor 4 components, no pixel is written and the gray image
            // is returned all zero.
            return grayImage;

        } else {
            // Convert to full color 
            if (cm.getNumColorComponents() == 3) {
                BufferedImage outImage
                        = new BufferedImage(tiffImage.getWidth(), tiffImage.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                int rgb;
                for (int x = 0; x < tiffImage.getWidth(); x++) {
                    for (int y = 0; y < tiffImage.getHeight(); y++) {
                        // R, G, B components supplied with Raster
                        int red2 = tiffData.getSample(x, y, 0);
                        int green2 = tiffData.getSample(x, y, 1);
                        int blue2 = tiffData.getSample(x, y, 2);
                        // Packs the samples as 0xRRGGBB for setRGB; for example, samples 255, 128
                        // and 0 give 0xFF8000. The shifts stay in separate bytes only for samples
                        // within 0..255.
                        rgb = (red2 << 16) ^ (green2 << 8) ^ (blue2);
                        outImage.setRGB(x, y, rgb);
                    }
                }

                return outImage;
            } else if (cm.getNumColorComponents() == 4) {
                // The raster must have four bands to match the ABGR image; the assert is checked
                // only when assertions are enabled.
                assert tiffData.getNumBands() == 4;
                BufferedImage alphaImage = new BufferedImage(tiffImage.getWidth(), tiffImage.getHeight(),
                        BufferedImage.TYPE_4BYTE_ABGR);
                // setData copies the raster samples into the new image by band index, with no
                // color conversion.
                alphaImage.setData(tiffData);

                return alphaImage;
            } else if (cm.getNumColorComponents() == 1) {
                // Grayscale
                final BufferedImage grayImage
                    = new BufferedImage(tiffImage.getWidth(), tiffImage.getHeight(), 
                            BufferedImage.TYPE_BYTE_GRAY);
                // The single-band raster is copied straight into the gray image.
                grayImage.setData(tiffData);
                
                return grayImage;
            }
        }
        // Reached only on the color path, when the model reports a color component count other
        // than 1, 3 or 4.
        return null;
    }


    @Override
    public PluginGoal[] getGoals() {
        // Default goal for subclasses; the classifier replaces it with its own goals.
        return new PluginGoal[]{PluginGoal.SHRINK_MESSAGE_SIZE};
    }

}
