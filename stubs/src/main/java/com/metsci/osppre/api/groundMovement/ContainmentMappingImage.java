package com.metsci.osppre.api.groundMovement;

import com.bbn.androidawtadapters.interfaces.Bitmap;
import com.bbn.landsar.searchtheory.ContainmentMap;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/**
 * Stand-in for the planning core's containment map picture (outside code that no registry
 * serves): one pixel per cell, north up, in a colour range whose strength follows the cell's
 * probability relative to the largest one; empty cells are transparent.
 */
public class ContainmentMappingImage {

    public enum ColorRange {
        REDS(0xFF0000);

        private final int rgb;

        ColorRange(int rgb) {
            this.rgb = rgb;
        }
    }

    private final ContainmentMap map;
    private final ColorRange colorRange;

    public ContainmentMappingImage(ContainmentMap map, ColorRange colorRange) {
        this.map = map;
        this.colorRange = colorRange;
    }

    public Bitmap getContainmentMapImage() {
        double[][] probs = map.getCellProbs();
        int rows = probs.length;
        int cols = rows == 0 ? 0 : probs[0].length;
        double max = 0;
        for (double[] row : probs) {
            for (double p : row) {
                max = Math.max(max, p);
            }
        }
        BufferedImage image = new BufferedImage(Math.max(cols, 1), Math.max(rows, 1), BufferedImage.TYPE_INT_ARGB);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int alpha = max > 0 ? (int) Math.round(255 * probs[r][c] / max) : 0;
                image.setRGB(c, rows - 1 - r, (alpha << 24) | colorRange.rgb);
            }
        }
        return (format, out) -> ImageIO.write(image, format, out);
    }
}
