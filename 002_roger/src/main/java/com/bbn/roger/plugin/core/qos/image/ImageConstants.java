/*
 * Enumerates the attribute keys and colour-type values that the image plugins use as string keys
 * in message and transaction metadata. Each constant carries a fixed string that toString returns
 * in place of the constant's name.
 */
package com.bbn.roger.plugin.core.qos.image;

public enum ImageConstants {

    MIME_TYPE_ATTR_NAME("MIME_Type"),
    MIME_TYPE_PRIMARY_IMAGE_VALUE("image"),

    //Image QOS Plugin attributes
    IMAGE_RESOLUTION_WIDTH_ATTR_NAME("imageResolutionWidth"),
    IMAGE_RESOLUTION_HEIGHT_ATTR_NAME("imageResolutionHeight"),
    IMAGE_COMPRESSION_VAL_ATTR_NAME("imageCompressionVal"),
    IMAGE_WIDTHS_VAL_ATTR_NAME("imageWidthInPixelsVal"),
    IMAGE_HEIGHTS_VAL_ATTR_NAME("imageHeightInPixelsVal"),
    IMAGE_COUNT_ATTR_NAME("imageNumImages"),
    IMAGE_COLOR_TYPE_ATTR_NAME("imageColorType"),

    IMAGE_SupportedImageType_ATTR_NAME("imageSupportedImageType"),
    IMAGE_ALL_IMAGES_ATTR_NAME("imageAllImageObjects"),
    IMAGE_IMAGE_METADATA_ATTR_NAME("imageAllImageMetadataObjects"),
    IMAGE_THUMBNAILS_ATTR_NAME("imageThumbnailObjects"),
    IMAGE_THEORETICAL_SIZES_ATTR_NAME("imageTheoreticalSize"),
    IMAGE_STREAM_METADATA_ATTR_NAME("imageStreamMetadata"),

    IMAGE_COLOR_VALUE_GRAYSCALE("imageColorGrayscale"),
    IMAGE_COLOR_VALUE_RGB("imageColorRGB"),
    IMAGE_COLOR_VALUE_RGBA("imageColorRGBTransparent");

    /**
     * Because toString returns this value, valueOf still expects the constant name, so
     * valueOf("imageColorRGB") fails while valueOf("IMAGE_COLOR_VALUE_RGB") works.
     */
    private final String value;

    ImageConstants(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Callers use this string as the map key, so changing it changes the stored keys and
        // values.
        return this.value;
    }
}
