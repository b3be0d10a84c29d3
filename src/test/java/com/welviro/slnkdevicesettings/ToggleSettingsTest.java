package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static com.welviro.slnkdevicesettings.ProcessState.startService;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.devicesettings.DeviceSettingsStore;

/** Group 2 of issue 5: airplane-mode toggle, shade tiles and settings gear, battery saver, emergency call button, pocket mode, long-press turn-off. */
@RunWith(RobolectricTestRunner.class)
public class ToggleSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
    }

    /**
     * No idle() here: writes are batched, and the start or a later idle() handles them.
     */
    private void put(int key, boolean value) {
        store.putBooleanSetting(app.getString(key), value);
    }

    private int secureInt(String name) {
        return Settings.Secure.getInt(resolver, name, -1);
    }

    private int systemInt(String name) {
        return Settings.System.getInt(resolver, name, -1);
    }

    private void setTelephony(boolean telephony) {
        // Both the feature flag and voice capability are set, so either check sees the same kind
        // of device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
        shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceCapable(telephony);
    }

    @Test
    public void togglesAndLocksReachTheSystemAtStartAndOnChange() {
        // A Wi-Fi-only device with a proximity sensor: pocket mode and the emergency button apply.
        setTelephony(false);
        // Pocket mode applies only with a proximity sensor, as on this device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
        put(R.string.key_allow_airplane_mode_toggle, false);
        put(R.string.key_allow_lockscreen_emergency_call_button, false);
        put(R.string.key_enable_pocket_mode, false);
        // This key maps to System disallow_notification_shade_tiles, not Secure, with the value
        // inverted.
        put(R.string.key_allow_all_qs_tiles, false);
        startService();

        assertEquals(1, secureInt("disallow_airplane_mode_toggle"));
        assertEquals(1, secureInt("hide_lockscreen_emergency_call_button"));
        assertEquals(1, secureInt("disable_pocket_mode"));
        // Keys never stored are still written at start, as 0.
        assertEquals(0, secureInt("disable_notif_longpress_turnoff"));
        assertEquals(1, systemInt("disallow_notification_shade_tiles"));
        assertEquals(0, systemInt("disallow_settings_from_notification_shade"));

        put(R.string.key_allow_airplane_mode_toggle, true);
        put(R.string.key_allow_lockscreen_emergency_call_button, true);
        put(R.string.key_enable_pocket_mode, true);
        put(R.string.key_notif_longpress_turnoff, false);
        put(R.string.key_allow_all_qs_tiles, true);
        put(R.string.key_allow_notif_shade_settings_gear, false);
        // Turning battery saver off writes disallow_battery_saver as 1.
        put(R.string.key_battery_saver, false);
        idle();

        assertEquals(0, secureInt("disallow_airplane_mode_toggle"));
        assertEquals(0, secureInt("hide_lockscreen_emergency_call_button"));
        assertEquals(0, secureInt("disable_pocket_mode"));
        assertEquals(1, secureInt("disable_notif_longpress_turnoff"));
        assertEquals(0, systemInt("disallow_notification_shade_tiles"));
        assertEquals(1, systemInt("disallow_settings_from_notification_shade"));
        assertEquals(1, secureInt("disallow_battery_saver"));
    }

    @Test
    public void aPhoneKeepsItsEmergencyCallButtonAndPocketMode() {
        setTelephony(true);
        put(R.string.key_allow_lockscreen_emergency_call_button, false);
        startService();

        put(R.string.key_allow_lockscreen_emergency_call_button, true);
        put(R.string.key_enable_pocket_mode, false);
        idle();

        // On a phone both keys stay unwritten (-1), across the start and later changes.
        assertEquals(-1, secureInt("hide_lockscreen_emergency_call_button"));
        assertEquals(-1, secureInt("disable_pocket_mode"));
    }
}
