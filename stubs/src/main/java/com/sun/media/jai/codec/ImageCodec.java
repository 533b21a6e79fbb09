package com.sun.media.jai.codec;

import com.sun.media.jai.codecimpl.TIFFImage;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codec.ImageCodec} (Java Advanced Imaging codecs,
 * which no registry serves): makes decoders and encoders for a format named as JAI names it
 * ("jpeg", "png", "tiff", "bmp"). The decoding and encoding are handed on to the
 * {@code javax.imageio} readers and writers of that format. TIFF pages are decoded as
 * {@link TIFFImage}, as JAI's TIFF codec gives them.
 */
public abstract class ImageCodec {

    private ImageCodec() {
    }

    /**
     * A decoder of the named format reading {@code src}, or null if no reader knows the format.
     * The stream is read whole when the decoder is first used.
     */
    public static ImageDecoder createImageDecoder(String name, InputStream src, ImageDecodeParam param) {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
        if (!readers.hasNext()) {
            return null;
        }
        ImageReader reader = readers.next();
        boolean tiff = "tiff".equalsIgnoreCase(name);
        return new ImageDecoder() {
            private List<BufferedImage> pages;

            private List<BufferedImage> pages() throws IOException {
                if (pages == null) {
                    ImageInputStream in = ImageIO.createImageInputStream(src);
                    try {
                        reader.setInput(in, false);
                        List<BufferedImage> read = new ArrayList<>();
                        int count = reader.getNumImages(true);
                        for (int i = 0; i < count; i++) {
                            read.add(reader.read(i));
                        }
                        pages = read;
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        throw new IOException("Cannot decode " + name + ": " + e.getMessage(), e);
                    } finally {
                        reader.dispose();
                        in.close();
                    }
                }
                return pages;
            }

            @Override
            public int getNumPages() throws IOException {
                return pages().size();
            }

            @Override
            public RenderedImage decodeAsRenderedImage(int page) throws IOException {
                BufferedImage image = pages().get(page);
                return tiff ? new TIFFImage(image) : image;
            }
        };
    }

    /**
     * An encoder of the named format writing onto {@code dst}, or null if no writer knows the
     * format. Each image encoded is written as one whole image file onto the stream.
     */
    public static ImageEncoder createImageEncoder(String name, OutputStream dst, ImageEncodeParam param) {
        if (!ImageIO.getImageWritersByFormatName(name).hasNext()) {
            return null;
        }
        return image -> {
            if (!ImageIO.write(image, name, dst)) {
                throw new IOException("No " + name + " writer can encode this image");
            }
        };
    }
}
