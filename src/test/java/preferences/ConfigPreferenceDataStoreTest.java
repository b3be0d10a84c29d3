package preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welviro.preferenceui.SlnkPreferenceContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import app.restrictions.PreferencesHostActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfigPreferenceDataStoreTest {
    private PreferencesHostActivity activity;
    private SlnkPreferenceContext prefs;

    @Before
    public void setUp() throws Exception {
        activity = PreferencesHostActivity.start();
        prefs = SlnkPreferenceContext.getInstance(activity);
    }

    @Test
    public void aSetIsStoredAsOneCommaSeparatedString() {
        // With false, writes go straight to the preferences and nothing is held in the activity.
        ConfigPreferenceDataStore store = new ConfigPreferenceDataStore(activity, false);
        // LinkedHashSet keeps insertion order, so the joined string is exactly "wifi,dnd".
        store.putStringSet("tiles", new LinkedHashSet<>(Arrays.asList("wifi", "dnd")));

        assertEquals("wifi,dnd", prefs.readString("tiles"));
        assertEquals(Set.of("wifi", "dnd"), store.getStringSet("tiles", null));
        // An empty set reads back as an empty set, not as the null default.
        store.putStringSet("tiles", Set.of());
        assertEquals(Set.of(), store.getStringSet("tiles", null));
        assertTrue(activity.getValues().isEmpty());
    }

    @Test
    public void writeThroughKeepsValuesInTheScreenUntilSaved() {
        prefs.putBoolean("battery_saver", true);
        // With true, reads and writes go through the activity's pending values.
        ConfigPreferenceDataStore store = new ConfigPreferenceDataStore(activity, true);
        activity.putValue("battery_saver", "yes");

        // A pending value of another type is ignored, and the stored one becomes pending.
        assertTrue(store.getBoolean("battery_saver", false));
        assertEquals(true, activity.getValue("battery_saver"));

        store.putString("device_name", "lobby");
        assertEquals("lobby", activity.getValue("device_name"));
        // The write stays pending in the activity, so the preferences do not yet hold the name.
        assertNull(prefs.getStringOrDefault("device_name", null));
    }
}
