/*
 * Exposes three color resource ids as int constants so code can refer to them here.
 */
package preferences;

import com.cisco.customsettings.R;

/**
 * Color resource id constants.
 */
public final class ColorIds {
    public static final int colorPrimary = 2131100244;

    public static final int colorAccent = R.color.color_accent;

    public static final int colorSurface = R.color.color_surface;
}
