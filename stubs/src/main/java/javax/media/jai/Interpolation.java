package javax.media.jai;

/**
 * Stand-in for JAI's {@code javax.media.jai.Interpolation} (Java Advanced Imaging, which no
 * registry serves). The image shrinkers only pick a kind of interpolation and hand it to
 * {@link javax.media.jai.operator.ScaleDescriptor}; the scaling itself is done by Java 2D, with the
 * interpolation rendering hint that each kind names.
 */
public abstract class Interpolation {

    /** The value of {@link java.awt.RenderingHints#KEY_INTERPOLATION} that does this kind. */
    abstract Object renderingHint();
}
