/*
 * Lists the string keys and values that the image plugins use for metadata entries, with each
 * constant carrying its own string. Callers get that string through toString, which returns the
 * stored value instead of the constant's name.
 */
package com.bbn.roger.plugin.core.qos.image.apache;

public enum ApacheImageConstants {

    IMAGE_RESOLUTION_WIDTH_ATTR_NAME("imageResolutionWidth"),
    IMAGE_RESOLUTION_HEIGHT_ATTR_NAME("imageResolutionHeight"),
    /**
     * Theoretical size divided by actual size
     */
    IMAGE_COMPRESSION_VAL_ATTR_NAME("imageCompressionVal"),
    IMAGE_WIDTH_VAL_ATTR_NAME("imageWidthInPixelsVal"),
    IMAGE_HEIGHT_VAL_ATTR_NAME("imageHeightInPixelsVal"),
    IMAGE_COUNT_ATTR_NAME("imageNumImages"),
    IMAGE_COLOR_TYPE_ATTR_NAME("imageColorType"),
    IMAGE_ALL_IMAGES_ATTR_NAME("imageAllImageObjects"),
    IMAGE_IMAGE_METADATA_ATTR_NAME("imageAllImageMetadataObjects"),
    IMAGE_THUMBNAILS_ATTR_NAME("imageThumbnailObjects"),
    IMAGE_THEORETICAL_SIZE_ATTR_NAME("imageTheoreticalSize"),
    /**
     * These three strings are values, not keys: they are the color descriptors stored under the
     * color-type key.
     */
    IMAGE_COLOR_VALUE_GRAYSCALE("imageColorGrayscale"),
    IMAGE_COLOR_VALUE_RGB("imageColorRGB"),
    IMAGE_COLOR_VALUE_RGBA("imageColorRGBTransparent"),
    IMAGE_PNG_TEXT_CHUNKS("png image text chunks"),
    IMAGE_PHYSICAL_SCALE("image physical scale");

    /**
     * Text used as a metadata key or value; the constructor sets it once.
     */
    private final String value;

    private ApacheImageConstants(String value) {
        this.value = value;
    }

    /**
     * Return a String as the value when unparsed
     *
     * @return the attribute name
     */
    @Override
    public String toString() {
        return this.value;
    }

}
