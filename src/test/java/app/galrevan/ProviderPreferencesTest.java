package app.galrevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.ContentObserver;
import android.net.Uri;

import com.cisco.customsettings.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderPreferencesTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ProviderPreferences settings = new ProviderPreferences(context);

    @Test
    public void storesTypedValuesOverTheManifestDefaults() {
        String wifiToggle = context.getString(R.string.key_allow_wifi_toggle);
        String fontSize = context.getString(R.string.key_font_size);
        // Before anything is set, values come from the manifest defaults.
        assertTrue(settings.getBoolean(wifiToggle));
        assertEquals("User controlled", settings.getString(fontSize));

        settings.setBoolean(wifiToggle, false);
        settings.setString(fontSize, "Large");
        settings.setInt("cellular_apns_length", 2);
        // The value is above the int maximum of 2147483647, so reading it back unchanged shows it
        // is stored as a long.
        settings.setLong("reboot_command_initiated", 1234567890123L);

        assertFalse(settings.getBoolean(wifiToggle));
        assertEquals("Large", settings.getString(fontSize));
        assertEquals(2, settings.getInt("cellular_apns_length"));
        assertEquals(1234567890123L, settings.getLong("reboot_command_initiated"));
        // For a key that was never set, the given fallback is returned.
        assertEquals(7, settings.queryInt("reboot_dismisses", 7));
    }

    @Test
    public void tellsTheObserverOfTheKeyOfEachChange() {
        String key = "cellular_apns+0+cellular_apn_name";
        Uri keyUri = Uri.parse("content://" + context.getPackageName() + "/string/preferences/" + key);
        List<Uri> changes = new ArrayList<>();
        context.getContentResolver().registerContentObserver(keyUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });

        settings.setString(key, "first");
        // A change to another key, here entry 1, does not reach this observer, so only two changes
        // are recorded.
        settings.setString("cellular_apns+1+cellular_apn_name", "other");
        settings.setString(key, "second");

        assertEquals(Arrays.asList(keyUri, keyUri), changes);
        // The '+' separators stay inside one path segment, so the last segment is the whole key.
        assertEquals(key, keyUri.getLastPathSegment());
        assertEquals("second", settings.getString(key));
    }
}
