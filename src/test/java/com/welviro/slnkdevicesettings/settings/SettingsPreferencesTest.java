package com.welviro.slnkdevicesettings.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.customsettings.R;
import com.welviro.slnkdevicesettings.ProcessState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.devicesettings.DeviceSettingsStore;
import app.restrictions.PreferencesHostActivity;

/**
 * Robolectric gives each test a fresh application, but DeviceSettingsStore.INSTANCE is a
 * singleton, so per-process state is reset in setUp and the store's enabled flag is restored in
 * tearDown.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {
    /**
     * This is shared across tests, so stored settings can carry over from one test to the next.
     */
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;
    private PreferencesHostActivity activity;

    @Before
    public void setUp() throws Exception {
        ProcessState.resetFor(RuntimeEnvironment.getApplication());
        activity = PreferencesHostActivity.start();
        // Preferences are editable only while the store is enabled, so each test starts editable.
        store.setEnabled(true);
    }

    @After
    public void tearDown() {
        // Leaves the singleton disabled so a later test does not inherit an enabled store.
        store.setEnabled(false);
    }

    /**
     * Builds the XML attributes a preference would be inflated with. Only the key differs between
     * the preferences that use it.
     */
    private static AttributeSet attributes(String key) {
        return Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, key)
                .addAttribute(android.R.attr.defaultValue, "false")
                .addAttribute(android.R.attr.entries, "@array/time_format_entries")
                .addAttribute(android.R.attr.entryValues, "@array/time_format_entries").build();
    }

    private TextView titleView(String title) {
        RecyclerView list = activity.getFragment().getListView();
        // Rows are rebound and the main looper drained so each row's enabled state matches the
        // store before it is read. Only attached children are searched.
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(android.R.id.title);
            if (title.equals(view.getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void settingsKeepTheirValuesInTheStoreAndGreyOutWhileNotEditable() {
        // Stored before the preference is shown, so the switch starts checked from the store
        // rather than from its "false" default.
        store.putBooleanSetting("allow_wifi_toggle", true);
        SlnkSwitchPreference wifi = activity.show(new SlnkSwitchPreference(activity, attributes("allow_wifi_toggle")));
        SlnkListPreference timeFormat = activity.show(new SlnkListPreference(activity, attributes("timeformat")));
        SlnkEditTextPreference name = activity.show(new SlnkEditTextPreference(activity, attributes("device_name")));
        SlnkPreference ringtones = activity.show(new SlnkPreference(activity, "enabled_ringtones"));

        assertEquals("Wi-Fi toggle", wifi.getTitle());
        assertTrue(wifi.isChecked());
        store.putBooleanSetting("allow_airplane_mode_toggle", true);
        // Has no defaultValue attribute, yet it is still checked, so the checked state comes from
        // the store.
        SlnkSwitchPreference airplane = activity.show(new SlnkSwitchPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "allow_airplane_mode_toggle").build()));
        assertTrue(airplane.isChecked());
        wifi.performClick();
        assertFalse(store.getBooleanSetting("allow_wifi_toggle"));
        timeFormat.setValue("24 Hours");
        assertEquals("24 Hours", store.getStringSetting("timeformat"));
        name.setText("Lobby phone");
        assertEquals("Lobby phone", store.getStringSetting("device_name"));
        assertTrue(titleView("Wi-Fi toggle").isEnabled());

        store.setEnabled(false);

        assertFalse(titleView("Wi-Fi toggle").isEnabled());
        assertFalse(titleView("Ringtones").isEnabled());
        // A second click while enabled would store true. The value stays false, so a click on a
        // greyed-out switch writes nothing.
        wifi.performClick();
        assertFalse(store.getBooleanSetting("allow_wifi_toggle"));
        assertFalse(timeFormat.isEnabled() || name.isEnabled());
    }

    @Test
    public void anIntervalIsStoredAsANumber() {
        SlnkIntervalListPreference interval = activity.show(new SlnkIntervalListPreference(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "reboot_dismisses").build()));

        // The choice is given as text but stored as an int; getValue turns the int back into the
        // same text.
        interval.setValue("15");

        assertEquals(15, store.getIntSetting("reboot_dismisses"));
        assertEquals("15", interval.getValue());
    }
}
