package preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.RestrictionEntry;

import com.welviro.preferenceui.SlnkPreferenceContext;
import com.welviro.preferenceui.SlnkPreferenceContextTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestrictionMigratorTest {
    /**
     * These are the fields of one array element. Each one is stored under "arrayKey+index+field".
     */
    private final List<RestrictionEntry> apnFields = Arrays.asList(
            new RestrictionEntry("apn_name", ""), new RestrictionEntry("apn_enabled", false));

    @Test
    public void removeRestrictionsDeletesTheValuesOfOneArrayEntry() throws Exception {
        SlnkPreferenceContext prefs = SlnkPreferenceContextTest.freshInstance();
        // Index 0 must survive the removal of index 1.
        prefs.putString("cellular_apns+0+apn_name", "first");
        prefs.putString("cellular_apns+1+apn_name", "second");
        prefs.putBoolean("cellular_apns+1+apn_enabled", true);

        RestrictionMigrator.INSTANCE.removeRestrictions(prefs, RuntimeEnvironment.getApplication(),
                "cellular_apns", apnFields, 1, "");

        assertEquals("first", prefs.getStringOrDefault("cellular_apns+0+apn_name", ""));
        assertEquals("", prefs.getStringOrDefault("cellular_apns+1+apn_name", ""));
        assertFalse(prefs.getBooleanOrDefault("cellular_apns+1+apn_enabled", false));
    }

    @Test
    public void nestedArraysAreRemovedEntryByEntryAndTheirLengthReset() throws Exception {
        SlnkPreferenceContext prefs = SlnkPreferenceContextTest.freshInstance();
        RestrictionEntry server = new RestrictionEntry("server", "");
        // Nested arrays are a bundle-array entry whose single bundle lists the fields of every
        // element.
        RestrictionEntry element = RestrictionEntry.createBundleEntry("proxy", new RestrictionEntry[]{server});
        RestrictionEntry proxies = RestrictionEntry.createBundleArrayEntry("proxies", new RestrictionEntry[]{element});
        // A nested array stores its element count under "<prefix>+<name>_length". Here there are 2
        // elements under vpn entry 0.
        prefs.putInteger("vpn+0+proxies_length", 2);
        prefs.putString("vpn+0+proxies+0+server", "a");
        prefs.putString("vpn+0+proxies+1+server", "b");

        RestrictionMigrator.INSTANCE.removeRestrictions(prefs, RuntimeEnvironment.getApplication(),
                "vpn", Arrays.asList(proxies), 0, "");

        // The length is reset to 0 rather than deleted, so it reads 0 and not the -1 default.
        assertEquals(0, prefs.getIntegerOrDefault("vpn+0+proxies_length", -1));
        assertTrue(prefs.getStringOrDefault("vpn+0+proxies+0+server", "").isEmpty());
        assertTrue(prefs.getStringOrDefault("vpn+0+proxies+1+server", "").isEmpty());
    }

    @Test
    public void movingAnEntryDownMovesEachElementOfItsArraysAndTheirNestedArrays() throws Exception {
        SlnkPreferenceContext prefs = SlnkPreferenceContextTest.freshInstance();
        RestrictionEntry port = RestrictionEntry.createBundleEntry("port", new RestrictionEntry[]{new RestrictionEntry("number", "")});
        RestrictionEntry ports = RestrictionEntry.createBundleArrayEntry("ports", new RestrictionEntry[]{port});
        RestrictionEntry proxy = RestrictionEntry.createBundleEntry("proxy", new RestrictionEntry[]{new RestrictionEntry("server", ""), ports});
        RestrictionEntry proxies = RestrictionEntry.createBundleArrayEntry("proxies", new RestrictionEntry[]{proxy});
        // Entry 1 holds two proxies. Only proxy 1 has a nested ports array with one port.
        prefs.putInteger("vpn+1+proxies_length", 2);
        prefs.putString("vpn+1+proxies+0+server", "a");
        prefs.putString("vpn+1+proxies+1+server", "b");
        prefs.putInteger("vpn+1+proxies+1+ports_length", 1);
        prefs.putString("vpn+1+proxies+1+ports+0+number", "8080");

        // Passing 0 moves the values of vpn entry 1 down to entry 0: every field, every length key
        // and every nested element is rewritten under the new prefix.
        RestrictionMigrator.INSTANCE.moveRestrictions(prefs, RuntimeEnvironment.getApplication(),
                "vpn", Arrays.asList(proxies), 0, "");

        assertEquals(2, prefs.getIntegerOrDefault("vpn+0+proxies_length", -1));
        assertEquals("a", prefs.getStringOrDefault("vpn+0+proxies+0+server", ""));
        assertEquals("b", prefs.getStringOrDefault("vpn+0+proxies+1+server", ""));
        assertEquals(1, prefs.getIntegerOrDefault("vpn+0+proxies+1+ports_length", -1));
        assertEquals("8080", prefs.getStringOrDefault("vpn+0+proxies+1+ports+0+number", ""));
        // After the move, the keys under the old index 1 no longer hold values.
        assertTrue(prefs.getStringOrDefault("vpn+1+proxies+0+server", "").isEmpty());
        assertTrue(prefs.getStringOrDefault("vpn+1+proxies+1+ports+0+number", "").isEmpty());
    }
}
