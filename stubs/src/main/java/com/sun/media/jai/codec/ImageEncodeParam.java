package com.sun.media.jai.codec;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.ImageEncodeParam} (Java Advanced Imaging
 * codecs, which no registry serves): the settings handed to {@link ImageCodec#createImageEncoder}.
 */
public interface ImageEncodeParam {
}
