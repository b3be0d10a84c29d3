package app.galrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalreVanHelperTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ProviderPreferences settings = new ProviderPreferences(context);
    private final Bundle network = new Bundle();

    /**
     * An APN entry as a bundle-array element, with its name field and an enable switch set on.
     */
    private static Bundle apn(String name) {
        Bundle apn = new Bundle();
        apn.putString("cellular_apn_name", name);
        apn.putBoolean("cellular_apn_apn_enable", true);
        return apn;
    }

    /**
     * The broadcast only queues the receiver on the main looper. Idling runs it, so the stored
     * values are mirrored before the asserts read them.
     */
    private void manage(Bundle config) {
        RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(config);
        context.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String apnName(int index) {
        // Array fields are stored under "array+index+field". The "none" fallback shows that no
        // value is stored under that key.
        return settings.queryString("cellular_apns+" + index + "+cellular_apn_name", "none");
    }

    @Test
    public void mirrorsManagedConfigurationWithItsApnList() {
        new GalreVanHelper(context).initializeManagedConfiguration();
        // With no managed configuration present, the UI starts editable.
        assertTrue(settings.getBoolean("uiEditable"));

        Bundle device = new Bundle();
        device.putBoolean("allow_wifi_toggle", false);
        // A hex string is stored as its decimal value, so "0x1F" becomes "31". A value that does
        // not parse as hex, as in device_info_2, is kept as given.
        device.putString("device_info_1", "0x1F");
        device.putString("device_info_2", "0xZZ");
        device.putBundle("network_restrictions", network);
        Bundle config = new Bundle();
        config.putBundle("device_settings_bundle", device);
        network.putParcelableArray("cellular_apns", new Bundle[]{apn("Work"), apn("Home")});
        manage(config);

        assertFalse(settings.getBoolean("allow_wifi_toggle"));
        assertEquals("31", settings.getString("device_info_1"));
        assertEquals("0xZZ", settings.getString("device_info_2"));
        // The length follows the size of the managed array.
        assertEquals(2, settings.getInt("cellular_apns_length"));
        assertEquals("Work", apnName(0));
        assertEquals("Home", apnName(1));
        assertTrue(settings.queryBoolean("cellular_apns+1+cellular_apn_apn_enable", false));
        // Any managed configuration locks the UI.
        assertFalse(settings.getBoolean("uiEditable"));

        network.putParcelableArray("cellular_apns", new Bundle[]{apn("Work")});
        manage(config);
        assertEquals(1, settings.getInt("cellular_apns_length"));
        // Shrinking the array removes the values of the dropped entries, not only the length.
        assertEquals("none", apnName(1));

        network.remove("cellular_apns");
        manage(config);
        // With the array gone, the length falls to 0 and entry 0 is cleared as well.
        assertEquals(0, settings.getInt("cellular_apns_length"));
        assertEquals("none", apnName(0));
    }

    @Test
    public void aPlainRestrictionIsFoundByItsKey() {
        RestrictionEntry found = RestrictionUtils.findRestriction("allow_wifi_toggle",
                RestrictionUtils.getManifestRestrictionsArray(context));

        assertEquals(RestrictionEntry.TYPE_BOOLEAN, found.getType());
    }

    @Test
    public void samEnabledLocksTheUiWithoutManagedConfiguration() {
        new GalreVanHelper(context).initializeManagedConfiguration();

        settings.setBoolean("sam_enabled", true);
        // The change is handled through the main looper, so it is idled before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.getBoolean("uiEditable"));

        settings.setBoolean("sam_enabled", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getBoolean("uiEditable"));
    }
}
