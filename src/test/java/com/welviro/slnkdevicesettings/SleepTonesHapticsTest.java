package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static com.welviro.slnkdevicesettings.ProcessState.startService;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import app.devicesettings.DeviceSettingsStore;

/** Group 7 of issue 5: screen-off timeout, dial-pad tones, touch sounds, vibrate on tap, double-tap-power camera. */
@RunWith(RobolectricTestRunner.class)
public class SleepTonesHapticsTest {
    private static final String CAMERA_DISABLED = Settings.Secure.CAMERA_DOUBLE_TAP_POWER_GESTURE_DISABLED;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
    }

    private String stored(int key) {
        return store.getStringSetting(app.getString(key));
    }

    /**
     * One idle() after all five writes, so the service has handled every one before the test
     * asserts.
     */
    private void putAll(String sleep, String dialpad, String touch, String vibrate, String camera) {
        store.putStringSetting(app.getString(R.string.key_time_to_sleep), sleep);
        store.putStringSetting(app.getString(R.string.key_dialpad_tones), dialpad);
        store.putStringSetting(app.getString(R.string.key_touch_tones), touch);
        store.putStringSetting(app.getString(R.string.key_vibrate_on_tap), vibrate);
        store.putStringSetting(app.getString(R.string.key_jump_to_camera), camera);
        idle();
    }

    private int systemInt(String name) {
        // -1 means the system value was never written.
        return Settings.System.getInt(resolver, name, -1);
    }

    /** Robolectric's settings do not notify observers; each change sends the notice the system sends. */
    private void systemSets(int timeout, int dtmf, int touch, int haptic, int cameraDisabled) {
        putSystem(Settings.System.SCREEN_OFF_TIMEOUT, timeout);
        putSystem(Settings.System.DTMF_TONE_WHEN_DIALING, dtmf);
        putSystem(Settings.System.SOUND_EFFECTS_ENABLED, touch);
        putSystem(Settings.System.HAPTIC_FEEDBACK_ENABLED, haptic);
        // The camera key lives in Secure, not System, so its notice goes to the Secure URI.
        Settings.Secure.putInt(resolver, CAMERA_DISABLED, cameraDisabled);
        changed(Settings.Secure.getUriFor(CAMERA_DISABLED));
    }

    private void putSystem(String name, int value) {
        Settings.System.putInt(resolver, name, value);
        changed(Settings.System.getUriFor(name));
    }

    private void changed(Uri uri) {
        // A null observer sends the notice to every registered observer; idle() then lets the
        // service's observer run before any assertion.
        resolver.notifyChange(uri, null);
        idle();
    }

    @Test
    public void managedValuesReachTheSystemAndSystemChangesComeBack() {
        startService();
        // The plain key names are the managed-config names, nested under "device_settings_bundle"
        // as the service reads them.
        Bundle device = new Bundle();
        device.putString("time_to_sleep", "60000");
        device.putString("dialpad_tones", "Disable");
        device.putString("touch_tones", "Disable");
        device.putString("vibrate_on_tap", "Enable");
        device.putString("jump_to_camera", "Disable");
        Bundle config = new Bundle();
        config.putBundle("device_settings_bundle", device);
        RestrictionsManager manager = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(config);
        // The broadcast makes the service read the new restrictions.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        idle();

        assertEquals(60000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT));
        // "Disable" becomes 0 for the tones, but jump_to_camera "Disable" becomes 1 in the camera
        // setting, which stores the inverse.
        assertEquals(0, systemInt(Settings.System.DTMF_TONE_WHEN_DIALING));
        assertEquals(0, systemInt(Settings.System.SOUND_EFFECTS_ENABLED));
        assertEquals(1, systemInt(Settings.System.HAPTIC_FEEDBACK_ENABLED));
        assertEquals(1, Settings.Secure.getInt(resolver, CAMERA_DISABLED, -1));

        // The system values map back the same way: 1 becomes "Enable", and camera-disabled 0 also
        // becomes "Enable".
        systemSets(120000, 1, 1, 0, 0);

        assertEquals("120000", stored(R.string.key_time_to_sleep));
        assertEquals("Enable", stored(R.string.key_dialpad_tones));
        assertEquals("Enable", stored(R.string.key_touch_tones));
        assertEquals("Disable", stored(R.string.key_vibrate_on_tap));
        assertEquals("Enable", stored(R.string.key_jump_to_camera));
    }

    @Test
    public void userControlledAndLockedSoundsLeaveBothSidesAlone() {
        startService();
        systemSets(15000, 1, 1, 1, 0);
        // "User controlled" writes nothing, so the 15000 timeout set just before stays.
        putAll("User controlled", "User controlled", "User controlled", "User controlled", "User controlled");
        assertEquals(15000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(1, systemInt(Settings.System.DTMF_TONE_WHEN_DIALING));

        // In the other direction, system changes do not replace a stored "User controlled".
        systemSets(30000, 0, 0, 0, 1);
        assertEquals("User controlled", stored(R.string.key_time_to_sleep));
        assertEquals("User controlled", stored(R.string.key_dialpad_tones));
        assertEquals("User controlled", stored(R.string.key_jump_to_camera));

        // With sounds locked, none of the five stored values reaches the system, including the
        // timeout and the camera setting.
        ShadowSystemProperties.override("ro.devicesettings.sounds_locked", "true");
        putAll("60000", "Enable", "Enable", "Enable", "Enable");
        assertEquals(30000, systemInt(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0, systemInt(Settings.System.DTMF_TONE_WHEN_DIALING));
        assertEquals(0, systemInt(Settings.System.HAPTIC_FEEDBACK_ENABLED));
        assertEquals(1, Settings.Secure.getInt(resolver, CAMERA_DISABLED, -1));
    }

    @Test
    public void theSystemValuesComeIntoTheStoreAtStart() {
        // The store already holds values before the start; the assertions show that the start
        // replaces all five with the system's values.
        store.putBooleanSetting("one_time_translation", true);
        putAll("60000", "Disable", "Disable", "Disable", "Disable");
        // These writes send no notice, so only the start can bring them into the store.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        Settings.System.putInt(resolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        Settings.System.putInt(resolver, Settings.System.SOUND_EFFECTS_ENABLED, 1);
        Settings.System.putInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        Settings.Secure.putInt(resolver, CAMERA_DISABLED, 0);

        startService();

        assertEquals("120000", stored(R.string.key_time_to_sleep));
        assertEquals("Enable", stored(R.string.key_dialpad_tones));
        assertEquals("Enable", stored(R.string.key_touch_tones));
        assertEquals("Enable", stored(R.string.key_vibrate_on_tap));
        assertEquals("Enable", stored(R.string.key_jump_to_camera));
    }
}
