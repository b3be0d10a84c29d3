/*
 * Shows the shared info screen, with the device settings logo as its icon.
 */
package com.welviro.slnkdevicesettings;

import com.cisco.customsettings.R;

import app.restrictions.InfoActivity;

public final class About extends InfoActivity {
    @Override
    protected int getIconResId() {
        return R.drawable.device_settings_logo;
    }
}
