package com.sun.media.jai.codec;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.JPEGEncodeParam} (Java Advanced Imaging codecs,
 * which no registry serves): asks {@link ImageCodec} for the JPEG encoder with default settings.
 */
public class JPEGEncodeParam implements ImageEncodeParam {

    public JPEGEncodeParam() {
    }
}
