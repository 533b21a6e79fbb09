package com.sun.media.jai.codec;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.ImageDecodeParam} (Java Advanced Imaging
 * codecs, which no registry serves): the settings handed to {@link ImageCodec#createImageDecoder}.
 */
public interface ImageDecodeParam {
}
