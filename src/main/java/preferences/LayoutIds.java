package preferences;

/**
 * Resource id constant.
 */
public final class LayoutIds {
    /**
     * Layout resource id constant, used by value only.
     */
    public static final int layoutMain = 2130968916;
}
