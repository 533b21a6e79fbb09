package com.sun.media.jai.codec;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.PNGDecodeParam} (Java Advanced Imaging codecs,
 * which no registry serves): asks {@link ImageCodec} for the PNG decoder with default settings.
 */
public class PNGDecodeParam implements ImageDecodeParam {

    public PNGDecodeParam() {
    }
}
