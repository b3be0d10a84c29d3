package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.devicesettings.DeviceSettingsStore;

/**
 * Display: display size, font size, system navigation, auto-rotate and the battery percentage.
 * Display size and rotation go to the hidden window manager service and navigation to the hidden
 * overlay manager, which Robolectric answers without keeping anything: the test records the calls
 * to the window manager. Robolectric's framework resources show no navigation bar, so the
 * navigation setting stops before the overlay manager and only that gate is tested.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;
    /**
     * Synchronized because rotation is locked on a background thread, which adds to this list
     * while the test thread reads it.
     */
    private final List<String> windowManagerCalls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void newProcess() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
        IWindowManager windows = WindowManagerGlobal.getWindowManagerService();
        // Swaps the cached window manager for a proxy that records each call as "name[args]" and
        // then forwards it to the real service, so Robolectric still answers every call.
        ReflectionHelpers.setStaticField(WindowManagerGlobal.class, "sWindowManagerService",
                Proxy.newProxyInstance(IWindowManager.class.getClassLoader(), new Class<?>[]{IWindowManager.class},
                        (proxy, method, args) -> {
                            windowManagerCalls.add(method.getName() + Arrays.toString(args));
                            return method.invoke(windows, args);
                        }));
    }

    private void startService() {
        ProcessState.startService();
        // Forgets the calls made while the service starts, so assertions see only those caused by
        // the settings put afterwards.
        windowManagerCalls.clear();
    }

    private void put(int key, String value) {
        store.putStringSetting(app.getString(key), value);
        idle();
    }

    private int secureInt(String name) {
        // -1 is returned only when the setting was never written, which tells "left alone" apart
        // from 0, "lock lifted".
        return Settings.Secure.getInt(app.getContentResolver(), name, -1);
    }

    private float fontScale() {
        return Settings.System.getFloat(app.getContentResolver(), Settings.System.FONT_SCALE, -1);
    }

    /** Rotation is locked on a background thread. */
    private void awaitWindowManagerCall(String call) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart (about 2 seconds), then fails with the recorded calls
        // as the message.
        for (int i = 0; i < 100 && !windowManagerCalls.contains(call); i++) {
            Thread.sleep(20);
        }
        assertTrue(windowManagerCalls.toString(), windowManagerCalls.contains(call));
    }

    @Test
    public void managedDisplaySettingsLockAndSetTheDisplay() throws InterruptedException {
        startService();

        put(R.string.key_display_size, "Small");
        put(R.string.key_font_size, "Large");
        put(R.string.key_battery_percentage_in_status_bar_setting, "Enable");
        put(R.string.key_auto_rotate_setting, "Disable");

        assertEquals(1, secureInt("disallow_set_display_size"));
        // Arguments follow the platform signature (display, density, user): display 0, density
        // 204, user 0.
        assertTrue(windowManagerCalls.contains("setForcedDisplayDensityForUser[0, 204, 0]"));
        assertEquals(1, secureInt("disallow_set_font_size"));
        // "Large" is written as font scale 1.15; the delta 0 asks for that exact float.
        assertEquals(1.15f, fontScale(), 0);
        assertEquals(1, secureInt("disallow_set_display_battery_percentage"));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SHOW_BATTERY_PERCENT, -1));
        assertEquals(1, secureInt("disallow_set_auto_rotate_screen"));
        awaitWindowManagerCall("freezeRotation[0, DeviceSettingsService]");

        put(R.string.key_auto_rotate_setting, "Enable");
        awaitWindowManagerCall("thawRotation[DeviceSettingsService]");
    }

    @Test
    public void userControlledLiftsTheLocksAndLeavesTheDisplayAsItIs() {
        startService();
        put(R.string.key_font_size, "Large");
        put(R.string.key_display_size, "Small");
        // Only calls caused by the "User controlled" puts below are checked.
        windowManagerCalls.clear();

        put(R.string.key_font_size, "User controlled");
        put(R.string.key_display_size, "User controlled");
        put(R.string.key_system_navigation, "Three button");

        assertEquals(0, secureInt("disallow_set_font_size"));
        // Lifting the lock keeps the last scale rather than restoring a default.
        assertEquals(1.15f, fontScale(), 0);
        assertEquals(0, secureInt("disallow_set_display_size"));
        // No window manager call at all: the forced density is not cleared.
        assertEquals("[]", windowManagerCalls.toString());
        // No navigation bar: navigation is left alone.
        assertEquals(-1, secureInt("disallow_set_system_navigation"));
    }

    @Test
    public void aLegacyDeviceKeepsItsDisplaySizeAndFont() {
        // Must be set before the service starts; with it nothing is locked or written, so every
        // read below stays at its -1 default.
        ShadowSystemProperties.override("ro.devicesettings.legacy_model", "true");
        startService();

        put(R.string.key_display_size, "Small");
        put(R.string.key_font_size, "Large");

        assertEquals(-1, secureInt("disallow_set_display_size"));
        assertEquals("[]", windowManagerCalls.toString());
        assertEquals(-1, secureInt("disallow_set_font_size"));
        assertEquals(-1f, fontScale(), 0);
    }
}
