package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.ImageDecoder} (Java Advanced Imaging codecs,
 * which no registry serves): decodes the pages (images) of an encoded image stream.
 */
public interface ImageDecoder {

    /** The number of pages (images) in the stream. */
    int getNumPages() throws IOException;

    /** Decodes page {@code page}, counted from 0. */
    RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
