package cardview;

/**
 * Content insets of a card with rounded corners.
 */
final class RoundRectHelper {
    /** How far a rounded corner's arc lies inside the corner of its square, per unit of radius. */
    private static final double CORNER_INSET = 1 - Math.cos(Math.toRadians(45));

    private RoundRectHelper() {
    }

    /**
     * The padding, plus the corner's inset when content must not overlap the rounded corners.
     */
    static float calculateHorizontalPadding(float radius, float padding, boolean preventCornerOverlap) {
        return preventCornerOverlap ? (float) (padding + CORNER_INSET * radius) : padding;
    }

    /** The same inset as the sides get. */
    static float calculateVerticalPadding(float radius, float padding, boolean preventCornerOverlap) {
        return calculateHorizontalPadding(radius, padding, preventCornerOverlap);
    }
}
