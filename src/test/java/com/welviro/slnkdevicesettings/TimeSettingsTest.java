package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static com.welviro.slnkdevicesettings.ProcessState.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import com.cisco.customsettings.R;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import app.devicesettings.DeviceSettingsStore;

/** Group 1 of issue 5: NTP server, time zone, auto and location time zone, the allow-config locks. */
@RunWith(RobolectricTestRunner.class)
public class TimeSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;
    /**
     * The default zone is JVM-wide. It is saved here and restored after each test so no other test
     * sees a changed zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void newProcess() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
        // A UTC baseline, so an assertion of "UTC" means the service set no zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private void put(int key, String value) {
        // No idle() here: writes are batched, and either the start or a later idle() handles them.
        store.putStringSetting(app.getString(key), value);
    }

    private void put(int key, boolean value) {
        store.putBooleanSetting(app.getString(key), value);
    }

    private int secureInt(String name) {
        // -1 marks a key that was never written.
        return Settings.Secure.getInt(resolver, name, -1);
    }

    /** The platform keeps ntp_server in Global and moves a Secure write there; Robolectric's settings do not. */
    private String ntpServer() {
        return Settings.Secure.getString(resolver, Settings.Global.NTP_SERVER);
    }

    @Test
    public void storedTimeSettingsReachTheSystemAtStartAndOnChange() {
        // All stored before the start, so the start alone must apply them.
        put(R.string.key_ntp_server_address, "ntp.example.org");
        put(R.string.key_auto_timezone, false);
        put(R.string.key_use_location_for_timezone, true);
        put(R.string.key_timezone, "Asia/Tokyo");
        put(R.string.key_allow_config_timezone, false);
        startService();

        assertEquals("ntp.example.org", ntpServer());
        assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME_ZONE, -1));
        assertEquals(1, secureInt("location_time_zone_detection_enabled"));
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        assertEquals(1, secureInt("disallow_config_timezone"));
        // Never stored, yet written as 0 at start.
        assertEquals(0, secureInt("disallow_config_timeformat"));

        put(R.string.key_ntp_server_address, "time.example.org");
        put(R.string.key_timezone, "Europe/Paris");
        put(R.string.key_auto_timezone, true);
        put(R.string.key_use_location_for_timezone, false);
        put(R.string.key_allow_config_timezone, true);
        put(R.string.key_allow_config_timeformat, false);
        put(R.string.key_allow_config_auto_timezone, false);
        idle();

        assertEquals("time.example.org", ntpServer());
        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME_ZONE, -1));
        assertEquals(0, secureInt("location_time_zone_detection_enabled"));
        assertEquals(0, secureInt("disallow_config_timezone"));
        assertEquals(1, secureInt("disallow_config_timeformat"));
        assertEquals(1, secureInt("disallow_config_auto_timezone"));
    }

    @Test
    public void onlyAListedZoneIsSetWhileTimeZonesMayBeSet() {
        startService();
        // Auto time zone off, so a stored zone may apply.
        put(R.string.key_auto_timezone, false);

        // A zone that is not in the list is ignored.
        put(R.string.key_timezone, "Mars/Olympus_Mons");
        idle();
        assertEquals("UTC", TimeZone.getDefault().getID());

        // A value taken from timezone_entries is not applied either; the zone stays UTC.
        put(R.string.key_timezone, app.getResources().getStringArray(R.array.timezone_entries)[0]);
        idle();
        assertEquals("UTC", TimeZone.getDefault().getID());

        // With disable_set_timezone at 1, even a valid zone is not applied.
        Settings.Secure.putInt(resolver, "disable_set_timezone", 1);
        put(R.string.key_timezone, "Asia/Tokyo");
        idle();
        assertEquals("UTC", TimeZone.getDefault().getID());
    }

    /**
     * Auto time zone on keeps the stored zone out unless the device has no mobile network.
     * ConnectivityManager.isNetworkSupported is hidden and Robolectric answers it false, so only
     * the override is reached here: the zone is set although auto time zone is on.
     */
    @Test
    public void aDeviceWithoutMobileNetworkOverridesAutoTimeZone() {
        startService();
        // The rest of the test depends on this: the store must report no mobile network.
        assertTrue(store.isMobileNetworkUnsupported());

        put(R.string.key_auto_timezone, true);
        put(R.string.key_timezone, "America/Chicago");
        idle();

        assertEquals("America/Chicago", TimeZone.getDefault().getID());
    }

    @Test
    public void lockedTimeConfigurationLeavesTheAllowConfigLocks() {
        ShadowSystemProperties.override("ro.devicesettings.time_config_locked", "true");
        startService();
        // The value is read after start, whatever it is, so the test shows only that the locked
        // write leaves it alone.
        int before = secureInt("disallow_config_timezone");

        put(R.string.key_allow_config_timezone, false);
        idle();

        assertEquals(before, secureInt("disallow_config_timezone"));
    }

    /** Robolectric's settings do not notify observers; the test sends the notice the system sends. */
    @Test
    public void locationTimeZoneChangedInTheSystemComesBackIntoTheStore() {
        startService();
        // Stored false first, so a 1 coming back from the system is a visible change.
        put(R.string.key_use_location_for_timezone, false);
        idle();

        Settings.Secure.putInt(resolver, "location_time_zone_detection_enabled", 1);
        resolver.notifyChange(Settings.Secure.getUriFor("location_time_zone_detection_enabled"), null);
        idle();

        assertTrue(store.getBooleanSetting(app.getString(R.string.key_use_location_for_timezone)));
    }
}
