package com.sun.media.jai.codec;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.BMPEncodeParam} (Java Advanced Imaging codecs,
 * which no registry serves): asks {@link ImageCodec} for the BMP encoder with default settings.
 */
public class BMPEncodeParam implements ImageEncodeParam {

    public BMPEncodeParam() {
    }
}
