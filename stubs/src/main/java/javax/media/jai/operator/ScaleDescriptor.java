package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;

import javax.media.jai.Interpolation;
import javax.media.jai.RenderedOp;

/**
 * Stand-in for JAI's {@code javax.media.jai.operator.ScaleDescriptor} (Java Advanced Imaging,
 * which no registry serves): the "Scale" operation, scaling a source image by a factor on each
 * axis and then moving it by a translation. The work is done by {@link RenderedOp} with Java 2D.
 */
public class ScaleDescriptor {

    private ScaleDescriptor() {
    }

    public static RenderedOp create(RenderedImage source0, Float xScale, Float yScale, Float xTrans,
            Float yTrans, Interpolation interpolation, RenderingHints hints) {
        return new RenderedOp(source0, xScale, yScale, xTrans, yTrans, interpolation, hints);
    }
}
