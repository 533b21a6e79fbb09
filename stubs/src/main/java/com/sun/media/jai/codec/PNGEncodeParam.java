package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.PNGEncodeParam} (Java Advanced Imaging codecs,
 * which no registry serves): asks {@link ImageCodec} for the PNG encoder. The PNG writer of
 * {@code javax.imageio} picks the PNG colour type from the image itself, so the default settings
 * for an image are the same for every image.
 */
public class PNGEncodeParam implements ImageEncodeParam {

    private PNGEncodeParam() {
    }

    /** The settings to encode the given image as PNG. */
    public static PNGEncodeParam getDefaultEncodeParam(RenderedImage image) {
        return new PNGEncodeParam();
    }
}
