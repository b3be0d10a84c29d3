package com.welviro.preferenceui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.restrictions.PreferencesHostActivity;

@RunWith(RobolectricTestRunner.class)
public class ManagedStateTest {
    private PreferencesHostActivity activity;
    private SlnkPreferenceContext prefs;

    @Before
    public void setUp() throws Exception {
        activity = PreferencesHostActivity.start();
        prefs = SlnkPreferenceContext.getInstance(activity);
    }

    /**
     * A flagAttr of 0 adds no flag. Any other value sets that boolean attribute to "true". show
     * puts the preference on the host screen so that its state is applied.
     */
    private SlnkPreference preference(String key, int flagAttr) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, key).addAttribute(android.R.attr.title, key);
        if (flagAttr != 0) {
            attrs.addAttribute(flagAttr, "true");
        }
        return activity.show(new SlnkPreference(activity, attrs.build()));
    }

    @Test
    public void theStoredStateOfAKeyDisablesOrHidesItsPreference() {
        // A key's state is stored under key + "_state". Here "0" disables its preference and "2"
        // hides it.
        prefs.putString("device_name_state", "0");
        prefs.putString("wallpaper_state", "2");

        SlnkPreference disabled = preference("device_name", 0);
        SlnkPreference hidden = preference("wallpaper", 0);
        SlnkPreference normal = preference("ntp_server", 0);

        assertFalse(disabled.isEnabled());
        // A disabled preference has "_restricted" added to its key, while a normal one keeps its
        // plain key.
        assertEquals("device_name_restricted", disabled.getKey());
        assertFalse(hidden.isVisible());
        assertTrue(normal.isEnabled() && normal.isVisible());
        assertEquals("ntp_server", normal.getKey());
    }

    @Test
    public void aSecretPreferenceIsHiddenUntilSecretSettingsAreExposed() {
        // With disableIfFlagUnset the preference stays hidden while the first-boot flag is false.
        // A new preference is built after the flag is set, and that one shows.
        assertFalse(preference("reboot_command_id", R.attr.disableIfFlagUnset).isVisible());
        prefs.setFirstBoot(true);
        assertTrue(preference("reboot_command_id", R.attr.disableIfFlagUnset).isVisible());
    }

    @Test
    public void aCustomDefaultFollowsWhetherTheDeviceIsManaged() {
        // The stored "0" would disable a plain preference. With customDefault it stays enabled
        // here, where the app counts as managed.
        prefs.putString("time_zone_state", "0");
        assertTrue(preference("time_zone", R.attr.customDefault).isEnabled());
    }

    @Test
    public void aCategoryDrawsItsTitleInTheAccentColourWithADividerAbove() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "Network").build();
        SlnkPreferenceCategory category = activity.show(new SlnkPreferenceCategory(activity, attrs));
        // Inflating the category's own layout lets onBindViewHolder run on real views without a
        // list.
        View item = View.inflate(activity, category.getLayoutResource(), null);
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(item);

        category.onBindViewHolder(holder);

        TextView title = item.findViewById(android.R.id.title);
        assertEquals("Network", title.getText().toString());
        assertEquals(activity.getColor(R.color.color_accent), title.getCurrentTextColor());
        // The divider is drawn above the category only, never below it.
        assertTrue(holder.isDividerAllowedAbove());
        assertFalse(holder.isDividerAllowedBelow());
    }
}
