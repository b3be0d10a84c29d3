package preferences;

/**
 * Color resource id constants.
 */
public final class ColorIds {
    /**
     * Color resource id constants, used by value only.
     */
    public static final int colorPrimary = 2131100244;

    public static final int colorAccent = 2131100249;

    public static final int colorSurface = 2131100267;
}
