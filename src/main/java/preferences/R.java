package preferences;

/**
 * Menu and item ids of the restriction screens.
 */
public final class R {
    public static final class id {
        public static final int clear = com.cisco.customsettings.R.id.clear;
        /** The toolbar's Up button. */
        public static final int home = android.R.id.home;
    }

    public static final class menu {
        public static final int clear = com.cisco.customsettings.R.menu.clear;
    }
}
