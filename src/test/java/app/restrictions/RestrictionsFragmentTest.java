package app.restrictions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.RestrictionEntry;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cisco.customsettings.R;
import com.welviro.preferenceui.SlnkEditNumberPreference;
import com.welviro.preferenceui.SlnkEditTextPreference;
import com.welviro.preferenceui.SlnkListPreference;
import com.welviro.preferenceui.SlnkMultiSelectListPreference;
import com.welviro.preferenceui.SlnkPreferenceCategory;
import com.welviro.preferenceui.SlnkPreferenceContext;
import com.welviro.preferenceui.SlnkPreferenceContextTest;
import com.welviro.preferenceui.SlnkSwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestrictionsFragmentTest {
    private ActivityController<PreferencesHostActivity> controller;
    private PreferencesHostActivity activity;
    private SlnkPreferenceContext prefs;

    private static RestrictionEntry entry(int type, String key) {
        RestrictionEntry entry = new RestrictionEntry(type, key);
        entry.setTitle(key);
        return entry;
    }

    private static RestrictionEntry bundle(String key, RestrictionEntry... children) {
        RestrictionEntry entry = RestrictionEntry.createBundleEntry(key, children);
        entry.setTitle(key);
        return entry;
    }

    @Before
    public void setUp() throws Exception {
        SlnkPreferenceContextTest.freshInstance();
        controller = Robolectric.buildActivity(PreferencesHostActivity.class).setup();
        activity = controller.get();
        prefs = SlnkPreferenceContext.getInstance(activity);
        // The save task runs at once, so leaving a screen completes within the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        RestrictionEntry mtu = entry(RestrictionEntry.TYPE_INTEGER, "mtu");
        mtu.setIntValue(1500);
        RestrictionEntry mode = entry(RestrictionEntry.TYPE_CHOICE, "mode");
        mode.setChoiceEntries(new String[] {"Auto", "Manual"});
        mode.setChoiceValues(new String[] {"auto", "manual"});
        RestrictionEntry bands = entry(RestrictionEntry.TYPE_MULTI_SELECT, "bands");
        bands.setChoiceEntries(new String[] {"LTE", "5G"});
        bands.setChoiceValues(new String[] {"lte", "nr"});
        // A bundle-array entry: each element is one APN bundle, shown as its own sub screen.
        RestrictionEntry apns = RestrictionEntry.createBundleArrayEntry("cellular_apns", new RestrictionEntry[] {
                bundle("cellular_apn", entry(RestrictionEntry.TYPE_STRING, "cellular_apn_name"),
                        entry(RestrictionEntry.TYPE_BOOLEAN, "cellular_apn_apn_enable"))});
        apns.setTitle("APNs");
        RestrictionEntry network = bundle("network", entry(RestrictionEntry.TYPE_BOOLEAN, "roaming"),
                entry(RestrictionEntry.TYPE_STRING, "proxy_host"), mtu,
                mode, bands, apns);

        // One APN is stored beforehand, so the list opens with entry 0 present.
        prefs.putInteger("cellular_apns_length", 1);
        prefs.putString("cellular_apns+0+cellular_apn_name", "internet");
        show(RestrictionsFragment.Companion.newInstance(List.of(network), "", "Network", false, ""));
    }

    /**
     * Passing true adds each screen to the back stack, so leave returns to the previous one.
     */
    private void show(Fragment fragment) {
        activity.replaceFragment(fragment, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only the screen shown now, not screens left on the back stack.
     */
    private <T extends Preference> T find(String key) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.pref_settings);
        return ((PreferenceFragmentCompat) screen).findPreference(key);
    }

    private void click(String key) {
        find(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Going back from a screen saves its changed values. The executor set above runs the save at
     * once.
     */
    private void leave() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBundleShowsItsFieldsAndAnApnEntryIsEditedThroughTheList() {
        assertTrue(find("network") instanceof SlnkPreferenceCategory);
        assertTrue(find("roaming") instanceof SlnkSwitchPreference);
        assertTrue(find("proxy_host") instanceof SlnkEditTextPreference);
        assertTrue(find("mtu") instanceof SlnkEditNumberPreference);
        assertTrue(find("mode") instanceof SlnkListPreference);
        assertTrue(find("bands") instanceof SlnkMultiSelectListPreference);

        click("cellular_apns");
        // The list shows each entry under "array+index+", with no field name after it.
        assertTrue(find("cellular_apns+0+") != null);
        // The entry's title is its cellular_apn_name value.
        assertEquals("internet", find("cellular_apns+0+").getTitle());

        click("cellular_apns+0+");
        SlnkEditTextPreference name = find("cellular_apns+0+cellular_apn_name");
        assertEquals("internet", name.getText());
        name.setText("vpn");
        leave();

        assertEquals("vpn", prefs.readString("cellular_apns+0+cellular_apn_name"));
        // Once the entry is left, the list title follows the saved name.
        assertEquals("vpn", find("cellular_apns+0+").getTitle());
        // Editing an existing entry leaves the length unchanged.
        assertEquals(1, prefs.getIntegerOrDefault("cellular_apns_length", 0));
    }

    @Test
    public void aNewEntryCountsInTheLengthWhenLeftAndClearingOneDropsItsValues() {
        click("cellular_apns");
        // Index 1 equals the stored length of 1, so this click opens a new entry.
        click("cellular_apns+1+");
        SlnkEditTextPreference name = find("cellular_apns+1+cellular_apn_name");
        name.setText("backup");
        // The app goes to the background and back before the entry is left.
        controller.pause().stop().restart().start().resume();
        leave();

        // The new entry counts in the length only after it is left with a value.
        assertEquals(2, prefs.getIntegerOrDefault("cellular_apns_length", 0));
        assertEquals("backup", find("cellular_apns+1+").getTitle());

        click("cellular_apns+2+");
        ((SlnkEditTextPreference) find("cellular_apns+2+cellular_apn_name")).setText("temp");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.clear));
        shadowOf(activity).clickMenuItem(R.id.clear);
        shadowOf(Looper.getMainLooper()).idle();

        // Clearing a new entry drops its values, so the length stays at 2.
        assertEquals(2, prefs.getIntegerOrDefault("cellular_apns_length", 0));
        assertEquals("", prefs.getStringOrDefault("cellular_apns+2+cellular_apn_name", ""));
        // The cleared entry's preference still remains on the screen.
        assertTrue(find("cellular_apns+2+") != null);
    }
}
