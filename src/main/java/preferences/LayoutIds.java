package preferences;

import com.cisco.customsettings.R;

/**
 * Resource id constant.
 */
public final class LayoutIds {
    /**
     * Layout resource id constant, used by value only.
     */
    public static final int activityMain = R.layout.activity_main;
}
