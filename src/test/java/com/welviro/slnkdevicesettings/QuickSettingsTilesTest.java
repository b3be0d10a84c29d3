package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static com.welviro.slnkdevicesettings.ProcessState.startService;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import app.devicesettings.DeviceSettingsStore;

/** Group 3 of issue 5: each allow-*-qs-tile key hides its tile or restores it at its former place. */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTilesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        // The store is one shared instance, so each test starts from a fresh process state and
        // leaves no values to the next test.
        ProcessState.resetFor(app);
    }

    private void allow(int key, boolean value) {
        // The store write alone is not enough to assert on: idle() lets the service act on the
        // change first.
        store.putBooleanSetting(app.getString(key), value);
        idle();
    }

    private int secureInt(String name) {
        // -1 marks a key that was never written, which is distinct from 0 (shown) and 1 (hidden).
        return Settings.Secure.getInt(resolver, name, -1);
    }

    private String tiles() {
        return Settings.Secure.getString(resolver, "sysui_qs_tiles");
    }

    @Test
    public void aHiddenTileIsRestoredAtItsFormerPlace() {
        String sequence = app.getString(R.string.qs_tile_sequence);
        // Stored before the start, so the start itself applies it; wifi and hotspot show the
        // defaults it writes for keys never set.
        store.putBooleanSetting(app.getString(R.string.key_allow_high_touch_qs_tile), false);
        startService();
        assertEquals(1, secureInt("hide_tile_high_touch"));
        assertEquals(0, secureInt("hide_tile_wifi"));
        assertEquals(1, secureInt("hide_tile_hotspot"));

        allow(R.string.key_allow_flashlight_qs_tile, false);
        assertEquals(1, secureInt("hide_tile_flashlight"));

        // The system drops a hidden tile from its list.
        Settings.Secure.putString(resolver, "sysui_qs_tiles", sequence.replace("flashlight,", ""));
        // Re-allowing must put "flashlight," back where it was, so the list matches the full
        // sequence again, not the shortened one.
        allow(R.string.key_allow_flashlight_qs_tile, true);

        assertEquals(0, secureInt("hide_tile_flashlight"));
        assertEquals(sequence, tiles());
    }

    @Test
    public void lockedTilesLeaveTheListAndManageOnlyTheDndTile() {
        // With both properties set, only disallow_dnd_qs_tile is written; the hide_tile keys stay
        // unwritten at -1.
        ShadowSystemProperties.override("ro.devicesettings.qs_tiles_locked", "true");
        ShadowSystemProperties.override("ro.devicesettings.stock_quick_settings", "true");
        startService();

        allow(R.string.key_allow_dnd_qs_tile, false);
        allow(R.string.key_allow_wifi_qs_tile, false);

        assertEquals(1, secureInt("disallow_dnd_qs_tile"));
        assertEquals(-1, secureInt("hide_tile_do_not_disturb"));
        assertEquals(-1, secureInt("hide_tile_wifi"));
    }
}
