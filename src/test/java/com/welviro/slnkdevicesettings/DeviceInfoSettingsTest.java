package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static com.welviro.slnkdevicesettings.ProcessState.startService;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import app.devicesettings.DeviceSettingsStore;

/**
 * Device info: while display-device-info is on, the four device info lines show in an overlay
 * over every screen, updated when a line changes and removed when it is turned off.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
        store.putStringSetting(app.getString(R.string.key_device_info_1), "Room 12");
        store.putStringSetting(app.getString(R.string.key_device_info_3), "Ext 4410");
    }

    private void turnOn(boolean on) {
        store.putBooleanSetting(app.getString(R.string.key_display_device_info), on);
        idle();
    }

    private void putLine(int key, String line) {
        store.putStringSetting(app.getString(key), line);
        idle();
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        return windows.getViews();
    }

    private String shownText() {
        // Exactly one overlay must exist. An update replaces the shown view instead of adding a
        // second window.
        assertEquals(1, overlays().size());
        return ((TextView) overlays().get(0)).getText().toString();
    }

    @Test
    public void theLinesShowWhileTurnedOnAndFollowTheirChanges() {
        startService();
        assertEquals(0, overlays().size());

        turnOn(true);
        assertEquals("Room 12\nExt 4410", shownText());

        putLine(R.string.key_device_info_2, "Floor 3");
        assertEquals("Room 12\nFloor 3\nExt 4410", shownText());

        turnOn(false);
        assertEquals(0, overlays().size());
    }

    @Test
    public void theOverlayShowsFromStartAndNotWhileTurnedOff() {
        // This is stored before the service starts, so the overlay must come from the start
        // itself, with no change notice.
        store.putBooleanSetting(app.getString(R.string.key_display_device_info), true);
        startService();
        assertEquals("Room 12\nExt 4410", shownText());

        turnOn(false);
        // A line that changes while the setting is off must not bring the overlay back.
        putLine(R.string.key_device_info_4, "Asset 77");

        assertEquals(0, overlays().size());
    }
}
