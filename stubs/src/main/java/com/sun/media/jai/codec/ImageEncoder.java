package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.ImageEncoder} (Java Advanced Imaging codecs,
 * which no registry serves): encodes images onto an output stream.
 */
public interface ImageEncoder {

    /** Encodes the image onto the encoder's stream. */
    void encode(RenderedImage image) throws IOException;
}
