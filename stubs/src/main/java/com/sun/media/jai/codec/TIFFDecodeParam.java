package com.sun.media.jai.codec;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.TIFFDecodeParam} (Java Advanced Imaging codecs,
 * which no registry serves): asks {@link ImageCodec} for the TIFF decoder with default settings.
 */
public class TIFFDecodeParam implements ImageDecodeParam {

    public TIFFDecodeParam() {
    }
}
