package javax.media.jai;

import java.awt.RenderingHints;

/**
 * Stand-in for JAI's {@code javax.media.jai.InterpolationBicubic} (Java Advanced Imaging, which
 * no registry serves): bicubic interpolation, done by Java 2D's {@link RenderingHints#VALUE_INTERPOLATION_BICUBIC}. The
 * subsample precision the callers give is not needed: Java 2D interpolates exactly.
 */
public class InterpolationBicubic extends Interpolation {

    public InterpolationBicubic(int subsampleBits) {
    }

    @Override
    Object renderingHint() {
        return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
    }
}
