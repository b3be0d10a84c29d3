package com.welviro.preferenceui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SeekBar;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.restrictions.PreferencesHostActivity;

@RunWith(RobolectricTestRunner.class)
public class SwitchAndSeekBarPreferenceTest {
    private PreferencesHostActivity activity;
    private SlnkPreferenceContext prefs;

    @Before
    public void setUp() throws Exception {
        activity = PreferencesHostActivity.start();
        prefs = SlnkPreferenceContext.getInstance(activity);
    }

    @Test
    public void aSwitchShowsItsStateAndKeepsItPendingInTheScreen() {
        SlnkSwitchPreference preference = activity.show(new SlnkSwitchPreference(activity,
                "allow_wifi_toggle", "Wi-Fi toggle", false, true, 0, 0));
        assertEquals("Off", preference.getSummary());

        preference.performClick();

        assertTrue(preference.isChecked());
        assertEquals("On", preference.getSummary());
        // The click only records the new value as pending in the host screen. The store still
        // gives the default false until the screen saves.
        assertEquals(true, activity.getValue("allow_wifi_toggle"));
        assertFalse(prefs.getBooleanOrDefault("allow_wifi_toggle", false));
    }

    @Test
    public void aSeekBarStartsAtItsValueAndStoresAReleaseRaisedToItsOwnMinimum() {
        activity.show(new SlnkSeekBarPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "brightness")
                .addAttribute(android.R.attr.title, "Brightness")
                .addAttribute(R.attr.minProgress, "10")
                .addAttribute(R.attr.value, "50").build()));
        // This second bar, which is never shown, has its own minimum of 30. The brightness bar
        // must still snap to its own 10, not to the last one created.
        new SlnkSeekBarPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "volume")
                .addAttribute(R.attr.minProgress, "30").build());
        // Idling lets the shown preference bind its seek bar, which starts at the value 50.
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(50, seekBar.getProgress());

        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // A user move to 4 is below the minimum of 10, so on release the bar snaps to 10 and 10 is
        // stored.
        listener.onProgressChanged(seekBar, 4, true);
        listener.onStopTrackingTouch(seekBar);

        assertEquals(10, seekBar.getProgress());
        assertEquals(10, prefs.getIntegerOrDefault("brightness", -1));
    }
}
