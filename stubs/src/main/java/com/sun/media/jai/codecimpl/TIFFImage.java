package com.sun.media.jai.codecimpl;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * Stand-in for JAI's {@code com.sun.media.jai.codecimpl.TIFFImage} (Java Advanced Imaging codecs,
 * which no registry serves): one decoded page of a TIFF file, as {@code ImageCodec}'s TIFF decoder
 * gives it. Like JAI's, it is a {@link RenderedImage} and not a {@link BufferedImage}; it answers
 * from the page that the {@code javax.imageio} TIFF reader decoded.
 */
public class TIFFImage implements RenderedImage {

    private final BufferedImage page;

    public TIFFImage(BufferedImage page) {
        this.page = page;
    }

    @Override
    public Vector<RenderedImage> getSources() {
        return null;
    }

    @Override
    public Object getProperty(String name) {
        return page.getProperty(name);
    }

    @Override
    public String[] getPropertyNames() {
        return page.getPropertyNames();
    }

    @Override
    public ColorModel getColorModel() {
        return page.getColorModel();
    }

    @Override
    public SampleModel getSampleModel() {
        return page.getSampleModel();
    }

    @Override
    public int getWidth() {
        return page.getWidth();
    }

    @Override
    public int getHeight() {
        return page.getHeight();
    }

    @Override
    public int getMinX() {
        return page.getMinX();
    }

    @Override
    public int getMinY() {
        return page.getMinY();
    }

    @Override
    public int getNumXTiles() {
        return page.getNumXTiles();
    }

    @Override
    public int getNumYTiles() {
        return page.getNumYTiles();
    }

    @Override
    public int getMinTileX() {
        return page.getMinTileX();
    }

    @Override
    public int getMinTileY() {
        return page.getMinTileY();
    }

    @Override
    public int getTileWidth() {
        return page.getTileWidth();
    }

    @Override
    public int getTileHeight() {
        return page.getTileHeight();
    }

    @Override
    public int getTileGridXOffset() {
        return page.getTileGridXOffset();
    }

    @Override
    public int getTileGridYOffset() {
        return page.getTileGridYOffset();
    }

    @Override
    public Raster getTile(int tileX, int tileY) {
        return page.getTile(tileX, tileY);
    }

    @Override
    public Raster getData() {
        return page.getData();
    }

    @Override
    public Raster getData(Rectangle rect) {
        return page.getData(rect);
    }

    @Override
    public WritableRaster copyData(WritableRaster raster) {
        return page.copyData(raster);
    }
}
