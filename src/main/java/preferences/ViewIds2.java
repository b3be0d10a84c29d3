package preferences;

/**
 * Resource id constants.
 */
public final class ViewIds2 {
    /**
     * View resource id constants, used by value only.
     */
    public static final int viewFirst = 2131361844;
    public static final int viewSecond = 2131361845;
    public static final int viewThird = 2131361846;
}
