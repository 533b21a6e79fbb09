package com.sun.media.jai.codec;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.JPEGDecodeParam} (Java Advanced Imaging codecs,
 * which no registry serves): asks {@link ImageCodec} for the JPEG decoder with default settings.
 */
public class JPEGDecodeParam implements ImageDecodeParam {

    public JPEGDecodeParam() {
    }
}
