package javax.media.jai;

import java.awt.RenderingHints;

/**
 * Stand-in for JAI's {@code javax.media.jai.InterpolationBilinear} (Java Advanced Imaging, which
 * no registry serves): bilinear interpolation, done by Java 2D's {@link RenderingHints#VALUE_INTERPOLATION_BILINEAR}.
 */
public class InterpolationBilinear extends Interpolation {

    public InterpolationBilinear() {
    }

    @Override
    Object renderingHint() {
        return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    }
}
