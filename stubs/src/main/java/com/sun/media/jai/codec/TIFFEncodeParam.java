package com.sun.media.jai.codec;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.TIFFEncodeParam} (Java Advanced Imaging codecs,
 * which no registry serves): asks {@link ImageCodec} for the TIFF encoder with default settings.
 */
public class TIFFEncodeParam implements ImageEncodeParam {

    public TIFFEncodeParam() {
    }
}
