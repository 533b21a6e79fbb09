package javax.media.jai;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/**
 * Stand-in for JAI's {@code javax.media.jai.RenderedOp} (Java Advanced Imaging, which no registry
 * serves), as made by {@link javax.media.jai.operator.ScaleDescriptor}: a scale of a source image,
 * drawn by Java 2D when {@link #getAsBufferedImage()} asks for it. The result keeps the source's
 * colour model and is {@code (int) (scale * size)} pixels (at least one) on each side; the
 * rendering hints the callers give are passed on to the drawing.
 */
public class RenderedOp {

    private final RenderedImage source;
    private final float xScale;
    private final float yScale;
    private final float xTrans;
    private final float yTrans;
    private final Interpolation interpolation;
    private final RenderingHints hints;

    public RenderedOp(RenderedImage source, float xScale, float yScale, float xTrans, float yTrans,
            Interpolation interpolation, RenderingHints hints) {
        this.source = source;
        this.xScale = xScale;
        this.yScale = yScale;
        this.xTrans = xTrans;
        this.yTrans = yTrans;
        this.interpolation = interpolation;
        this.hints = hints;
    }

    /** Renders the scaled image. */
    public BufferedImage getAsBufferedImage() {
        BufferedImage src = toBufferedImage(source);
        int width = Math.max(1, (int) (xScale * src.getWidth()));
        int height = Math.max(1, (int) (yScale * src.getHeight()));
        ColorModel cm = src.getColorModel();
        WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
        BufferedImage dst = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);

        AffineTransform transform = new AffineTransform();
        transform.translate(xTrans, yTrans);
        transform.scale(xScale, yScale);
        Graphics2D g = dst.createGraphics();
        if (hints != null) {
            g.addRenderingHints(hints);
        }
        // indexed (palette) pixels cannot be blended: they are picked, as the nearest neighbour
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, (cm instanceof IndexColorModel)
                ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : interpolation.renderingHint());
        // the source's pixels replace the empty ones, alpha included
        g.setComposite(AlphaComposite.Src);
        g.drawImage(src, transform, null);
        g.dispose();
        return dst;
    }

    private static BufferedImage toBufferedImage(RenderedImage image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        ColorModel cm = image.getColorModel();
        WritableRaster raster = cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        image.copyData(raster.createWritableTranslatedChild(image.getMinX(), image.getMinY()));
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }
}
