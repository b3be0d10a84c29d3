package com.welviro.slnkdevicesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import app.devicesettings.DeviceSettingsStore;

/**
 * Broadcasts the app receives: boot and update start the settings service, and a time-zone change
 * only updates the store.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
        // Starting the application already starts the service. Clearing that start leaves only the
        // starts that broadcasts cause.
        shadowOf(app).clearStartedServices();
    }

    private void receive(Intent intent) {
        app.sendBroadcast(intent);
        // The receiver runs on the main looper, so it only acts after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    private void soundsReadyWithRingtones(String ringtones) {
        // Both boot tests use the same conditions, so whether ringtones are applied depends only
        // on which boot action arrives.
        ShadowSystemProperties.override("sys.user.0.ce_available", "true");
        store.putBooleanSetting("one_time_sounds", true);
        store.putStringSetting(app.getString(R.string.key_enabled_ringtones), ringtones);
    }

    @Test
    public void bootStartsTheServiceAndAppliesTheSoundsAgain() {
        soundsReadyWithRingtones("Flutey Phone,Andromeda");

        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(DeviceSettingsService.class.getName(), startedService());
        assertEquals("Flutey Phone,Andromeda",
                Settings.Secure.getString(app.getContentResolver(), "enabled_ringtones"));
    }

    @Test
    public void lockedBootAndUpdateOnlyStartTheService() {
        soundsReadyWithRingtones("Flutey Phone");

        receive(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertEquals(DeviceSettingsService.class.getName(), startedService());
        receive(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        assertEquals(DeviceSettingsService.class.getName(), startedService());

        // Neither locked boot nor a package update writes the ringtones to Settings.Secure.
        assertNull(Settings.Secure.getString(app.getContentResolver(), "enabled_ringtones"));
    }

    @Test
    public void aRunningServiceIsNotStartedAgain() {
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(DeviceSettingsService.class).create().startCommand(0, 1);
        // Starting the service starts other services too, so this clears them. Only a start caused
        // by the boot broadcast would remain.
        shadowOf(app).clearStartedServices();

        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(startedService());
    }

    @Test
    public void aNewTimeZoneIsStoredOnce() {
        // This is an array so the anonymous observer can increment a count held by the test.
        int[] changes = {0};
        Uri timezoneUri = store.getTimezoneUri();
        app.getContentResolver().registerContentObserver(timezoneUri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });

        Intent changed = new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Europe/Paris");
        receive(changed);
        receive(changed);
        // The same zone a second time stores nothing new. An intent with no "time-zone" extra is
        // ignored and does not clear the stored zone.
        receive(new Intent(Intent.ACTION_TIMEZONE_CHANGED));

        assertEquals("Europe/Paris", store.getStringSetting(app.getString(R.string.key_timezone)));
        // Three broadcasts produce one change notice.
        assertEquals(1, changes[0]);
        assertNull(startedService());
    }
}
