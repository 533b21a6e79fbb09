/*
 * Image plug-in chains run in one gateway shared by every test: startGateway starts it once over
 * two temporary folders, and stopGateway closes it after the last test. Each test builds an image
 * in memory, encodes it, drops it into the input folder with put, and waits with await for the
 * named result in the output folder. The file name's prefix picks the chain, and each test needs
 * its own name because all tests share the folders. Results are checked by decoded format, size,
 * band count, pixel colour within a tolerance, PNG text and frame count.
 */
package com.bbn.roger.plugin.core.qos.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bbn.roger.plugin.core.GatewayRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A gateway reads the images a test puts in a folder (ReadFromFilePlugin), runs the chain that the
 * IFP picks by the file name's start, and writes the result to another folder
 * (WriteToFilePlugin). Each test image is 40x20 pixels, its left half red and its right half blue.
 */
public class ImagePluginsTest {

    /**
     * A class rule, so the folders exist before startGateway runs and outlive every test.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static File in;
    private static File out;
    /**
     * Static, because one gateway serves all tests and is closed once in stopGateway.
     */
    private static GatewayRunner gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        in = TMP.newFolder("in");
        out = TMP.newFolder("out");
        Map<String, String> values = new HashMap<>();
        values.put("IN", in.getAbsolutePath());
        values.put("OUT", out.getAbsolutePath());
        // The IN and OUT values are the absolute folder paths.
        gateway = new GatewayRunner("images.json", values);
    }

    @AfterClass
    public static void stopGateway() {
        gateway.close();
    }

    @Test
    public void jaiFamilyDecodesShrinksByFactorAndEncodesBackToPng() throws Exception {
        put("jai-card.png", png(redBlue(BufferedImage.TYPE_INT_RGB), null));

        File result = await("jai-card.png");
        assertEquals("png", formatOf(result));
        BufferedImage image = ImageIO.read(result);
        // imageShrinkFactor 0.5
        assertEquals(20, image.getWidth());
        assertEquals(10, image.getHeight());
        // After halving, columns 0..9 are red and 10..19 are blue. The sampled columns 2 and 17
        // sit away from the border, where resampling blends the two colours.
        assertColor(Color.RED, image.getRGB(2, 5));
        assertColor(Color.BLUE, image.getRGB(17, 5));
    }

    @Test
    public void apacheFamilyShrinksToTheMaximumSideAndKeepsPngTextChunks() throws Exception {
        // The png helper writes the title as a tEXt chunk, and pngText below checks that the chain
        // carried it through.
        put("apache-card.png", png(redBlue(BufferedImage.TYPE_INT_RGB), "a test card"));

        File result = await("apache-card.png");
        assertEquals("png", formatOf(result));
        BufferedImage image = ImageIO.read(result);
        // imageShrinkPixels 10 for the longer side
        assertEquals(10, image.getWidth());
        assertEquals(5, image.getHeight());
        assertColor(Color.RED, image.getRGB(1, 2));
        assertColor(Color.BLUE, image.getRGB(8, 2));
        assertEquals("a test card", pngText(result, "Title"));
    }

    /** An image already within imageShrinkPixels 10 is not enlarged. */
    @Test
    public void apacheShrinkerLeavesAnImageWithinTheMaximumSideAsItIs() throws Exception {
        // A fresh BufferedImage is all black; only its size matters here.
        put("apache-small.png", png(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), null));

        BufferedImage image = ImageIO.read(await("apache-small.png"));
        assertEquals(8, image.getWidth());
        assertEquals(4, image.getHeight());
    }

    @Test
    public void cropperGrayscaleAndJpegCompressorMakeACentredGrayJpeg() throws Exception {
        put("gray-card.png", png(redBlue(BufferedImage.TYPE_INT_RGB), null));

        // the compressor renames the file for its new type
        File result = await("gray-card.jpg");
        assertEquals("jpeg", formatOf(result));
        BufferedImage image = ImageIO.read(result);
        // imageCropKeepPercent 0.5 about the centre (20, 10): x 10..29, y 5..14
        assertEquals(20, image.getWidth());
        assertEquals(10, image.getHeight());
        assertEquals(1, image.getRaster().getNumBands());
        // In the crop, source columns 10..19 (red) land at 0..9 and source columns 20..29 (blue)
        // land at 10..19, so column 4 is red and column 15 is blue. Band 0 is the gray image's
        // only band.
        int red = image.getRaster().getSample(4, 5, 0);
        int blue = image.getRaster().getSample(15, 5, 0);
        // gray levels of pure red and pure blue: red is the lighter
        assertTrue("red as gray: " + red, red > 40 && red < 140);
        // The windows leave room for the common luma weights, under which pure red is about 76 and
        // pure blue about 29 of 255, plus JPEG error.
        assertTrue("blue as gray: " + blue, blue < 40);
        // The source name must be absent from the output, so the chain writes only the renamed
        // JPEG.
        assertFalse(new File(out, "gray-card.png").exists());
    }

    @Test
    public void typeConversionTurnsAPngWithAlphaIntoAJpeg() throws Exception {
        // TYPE_4BYTE_ABGR gives the PNG an alpha channel. JPEG has none, so the three bands
        // asserted below show that the alpha was dropped.
        put("convert-card.png", png(redBlue(BufferedImage.TYPE_4BYTE_ABGR), null));

        File result = await("convert-card.jpg");
        assertEquals("jpeg", formatOf(result));
        BufferedImage image = ImageIO.read(result);
        assertEquals(40, image.getWidth());
        assertEquals(20, image.getHeight());
        assertEquals(3, image.getRaster().getNumBands());
        // The size is unchanged, and columns 5 and 35 lie well inside the red and blue halves.
        assertColor(Color.RED, image.getRGB(5, 10));
        assertColor(Color.BLUE, image.getRGB(35, 10));
    }

    @Test
    public void typeConversionKeepsEveryFrameOfAnAnimatedGif() throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(stream);
            // prepareWriteSequence and writeToSequence put both frames into one GIF stream, and
            // TYPE_BYTE_INDEXED gives each frame the palette a GIF needs.
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(redBlue(BufferedImage.TYPE_BYTE_INDEXED), null, null), null);
            writer.writeToSequence(new IIOImage(redBlue(BufferedImage.TYPE_BYTE_INDEXED), null, null), null);
            writer.endWriteSequence();
        }
        writer.dispose();
        put("keep-anim.gif", bytes.toByteArray());

        File result = await("keep-anim.gif");
        try (ImageInputStream stream = ImageIO.createImageInputStream(result)) {
            ImageReader reader = ImageIO.getImageReaders(stream).next();
            reader.setInput(stream);
            // Passing true makes the reader scan the whole stream, so the count is the real number
            // of frames, here the two written.
            assertEquals(2, reader.getNumImages(true));
        }
    }

    private static BufferedImage redBlue(int type) {
        // Fills columns 0..19 red and 20..39 blue over all 20 rows; every pixel check in the tests
        // relies on this layout.
        BufferedImage image = new BufferedImage(40, 20, type);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 20, 20);
        g.setColor(Color.BLUE);
        g.fillRect(20, 0, 20, 20);
        g.dispose();
        return image;
    }

    /** PNG bytes of the image, with a tEXt chunk "Title" if a title is given. */
    private static byte[] png(BufferedImage image, String title) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        // The default metadata for the image's type is the base. mergeTree in the native PNG
        // format adds one tEXtEntry with keyword Title, and a null title leaves the default
        // metadata.
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        if (title != null) {
            IIOMetadataNode entry = new IIOMetadataNode("tEXtEntry");
            entry.setAttribute("keyword", "Title");
            entry.setAttribute("value", title);
            IIOMetadataNode text = new IIOMetadataNode("tEXt");
            text.appendChild(entry);
            IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
            root.appendChild(text);
            metadata.mergeTree("javax_imageio_png_1.0", root);
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(stream);
            writer.write(new IIOImage(image, null, metadata));
        }
        writer.dispose();
        return bytes.toByteArray();
    }

    /** Puts a file in the input folder whole, so that the reader never sees part of it. */
    private static void put(String name, byte[] bytes) throws IOException {
        // The part file is made in the temporary root, outside the input folder but on the same
        // file system, so ATOMIC_MOVE can rename it into place in one step.
        File part = TMP.newFile(name + ".part");
        Files.write(part.toPath(), bytes);
        Files.move(part.toPath(), new File(in, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Waits until the gateway has written the named file whole. */
    private static File await(String name) throws InterruptedException {
        File file = new File(out, name);
        long end = System.currentTimeMillis() + GatewayRunner.WAIT_MILLIS;
        long lastLength = -1;
        while (System.currentTimeMillis() < end) {
            long length = file.length();
            // The file counts as whole once it is non-empty and its length has not changed over
            // one 200 ms pause. A missing file has length 0 and keeps the loop waiting, and on
            // timeout the error lists what the output folder holds.
            if (length > 0 && length == lastLength) {
                return file;
            }
            lastLength = length;
            Thread.sleep(200);
        }
        throw new AssertionError("no " + name + " written; out holds " + String.join(", ", out.list()));
    }

    private static String formatOf(File file) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            assertTrue("not an image: " + file, readers.hasNext());
            // Lowercasing the reader's format name gives the "png" or "jpeg" the tests compare
            // against.
            return readers.next().getFormatName().toLowerCase();
        }
    }

    private static String pngText(File file, String keyword) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(file)) {
            ImageReader reader = ImageIO.getImageReaders(stream).next();
            reader.setInput(stream);
            // Reads the metadata of image 0 as the native PNG tree and returns the value of the
            // first tEXtEntry whose keyword matches, or null when none does.
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0");
            org.w3c.dom.NodeList entries = root.getElementsByTagName("tEXtEntry");
            for (int i = 0; i < entries.getLength(); i++) {
                IIOMetadataNode entry = (IIOMetadataNode) entries.item(i);
                if (keyword.equals(entry.getAttribute("keyword"))) {
                    return entry.getAttribute("value");
                }
            }
            return null;
        }
    }

    /** The pixel is the expected colour, give or take what JPEG and resampling change. */
    private static void assertColor(Color expected, int argb) {
        Color actual = new Color(argb);
        String message = "expected " + expected + " but was " + actual;
        // Each channel may differ by up to 39 of 255, so a JPEG pixel of (220, 25, 30) still
        // passes as red.
        assertTrue(message, Math.abs(expected.getRed() - actual.getRed()) < 40);
        assertTrue(message, Math.abs(expected.getGreen() - actual.getGreen()) < 40);
        assertTrue(message, Math.abs(expected.getBlue() - actual.getBlue()) < 40);
    }
}
