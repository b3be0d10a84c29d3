/*
 * Exposes a theme resource id and two further resource ids as int constants.
 */
package preferences;

import com.cisco.customsettings.R;

/**
 * Resource id constants.
 */
public final class StringIds {
    public static final int themeDeviceSettings = R.style.Theme_DeviceSettings;

    public static final int stringSecond = 2131821639;

    public static final int stringThird = 2131821640;
}
