package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.cisco.customsettings.R;
import com.welviro.slnkdevicesettings.utils.BatteryBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import app.devicesettings.DeviceSettingsStore;

/**
 * The settings service: what its start applies and registers, syncing in both directions with
 * system settings, and the reboot command timer.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
    }

    private ServiceController<DeviceSettingsService> startService() {
        ServiceController<DeviceSettingsService> controller =
                Robolectric.buildService(DeviceSettingsService.class).create().startCommand(0, 1);
        idle();
        return controller;
    }

    private String key(int id) {
        return app.getString(id);
    }

    private int secureInt(String name) {
        // -1 tells an unset value apart from an explicit 0.
        return Settings.Secure.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void appStartLogsTheBuildAndStartsTheService() {
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("App")) {
            // Any one matching line is enough. The log and the service start come from the
            // application start alone.
            logged |= item.msg.startsWith("Build version: 25.0.88585-oem, built on: ");
        }
        assertTrue(logged);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeviceSettingsService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void serviceStartAppliesTheStoreAndRegistersItsParts() {
        // This is stored before the start, so the start itself must apply it, with no change
        // notice.
        store.putBooleanSetting(key(R.string.key_allow_wifi_toggle), false);
        // This clears the start that the application made, so the next started service is one the
        // service start launched.
        shadowOf(app).clearStartedServices();

        startService();

        assertEquals(1, secureInt("disallow_wifi_toggle"));
        assertEquals(app.getString(R.string.qs_tile_sequence),
                Settings.Secure.getString(app.getContentResolver(), "sysui_qs_tiles"));
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(store.getAllowWifiToggleUri()).isEmpty());
        assertTrue(hasReceiverFor(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        assertTrue(hasReceiverFor(Intent.ACTION_PACKAGE_ADDED));
        assertTrue(hasReceiverFor("com.welviro.intent.action.UPDATED_DATA"));
        assertTrue(hasReceiverFor("com.cisco.customsettings.ACTION_DISMISS_REBOOT"));
        assertEquals(BatteryBroadcastReceiver.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // This stays true while the service runs, and a boot broadcast then starts nothing.
        assertTrue(DeviceSettingsService.Companion.isActive());
    }

    private boolean hasReceiverFor(String action) {
        return !shadowOf(app).getReceiversForIntent(new Intent(action)).isEmpty();
    }

    @Test
    public void destroyedServiceNoLongerObservesTheStore() {
        startService().destroy();

        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(store.getAllowWifiToggleUri()).isEmpty());
        assertFalse(hasReceiverFor("com.cisco.customsettings.ACTION_DISMISS_REBOOT"));
    }

    @Test
    public void aStoredSettingReachesTheSystem() {
        startService();

        store.putBooleanSetting(key(R.string.key_allow_wifi_toggle), false);
        store.putStringSetting(key(R.string.key_timeformat), "24 Hours");
        idle();

        assertEquals(1, secureInt("disallow_wifi_toggle"));
        assertEquals("24", Settings.System.getString(app.getContentResolver(), Settings.System.TIME_12_24));

        store.putBooleanSetting(key(R.string.key_allow_wifi_toggle), true);
        idle();
        // Turning the switch back on writes 0. It does not remove the value.
        assertEquals(0, secureInt("disallow_wifi_toggle"));
    }

    @Test
    public void theFirstTimeFormatEntryLeavesTheSystemFormat() {
        startService();

        store.putStringSetting(key(R.string.key_timeformat), app.getResources().getStringArray(R.array.time_format_entries)[0]);
        idle();

        // The first entry writes nothing, and TIME_12_24 stays unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.TIME_12_24));
    }

    /** Robolectric's settings do not notify observers; the test sends the notice the system sends. */
    private void systemChanged(Uri uri) {
        app.getContentResolver().notifyChange(uri, null);
        idle();
    }

    @Test
    public void aChangeInSystemSettingsComesBackIntoTheStore() {
        startService();
        store.putStringSetting(key(R.string.key_timeformat), "24 Hours");
        idle();

        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        systemChanged(Settings.System.getUriFor(Settings.System.TIME_12_24));
        // "12" in the system is read back as "12 Hours". Below, AUTO_TIME_ZONE 0 becomes false.
        assertEquals("12 Hours", store.getStringSetting(key(R.string.key_timeformat)));

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        systemChanged(Settings.Global.getUriFor(Settings.Global.AUTO_TIME_ZONE));
        assertFalse(store.getBooleanSetting(key(R.string.key_auto_timezone)));
    }

    @Test
    public void aNewRebootCommandSchedulesTheAlarmAndPostsTheNotification() {
        // Values used below: first reboot after 30 minutes, at most 2 dismissals, each one adding
        // 10 minutes.
        store.putStringSetting(key(R.string.key_reboot_timer_minutes_until_first), "30");
        store.putStringSetting(key(R.string.key_reboot_timer_max_dismisses), "2");
        store.putStringSetting(key(R.string.key_reboot_timer_minutes_to_dismiss), "10");
        startService();
        long before = System.currentTimeMillis();

        store.putStringSetting(key(R.string.key_reboot_command_id), "command-1");
        idle();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        long initiated = store.getLongSetting(key(R.string.key_reboot_command_initiated));
        assertTrue(initiated >= before);
        // The alarm is set from the stored start time: initiated + 30 × 60000 ms, which is
        // 1,800,000 ms later.
        assertEquals(initiated + 30 * 60000, alarm.getTriggerAtMs());
        Notification notification = rebootNotification();
        assertNotNull(notification);
        assertEquals(2, notification.actions.length);
        assertEquals(app.getString(R.string.dismiss), notification.actions[1].title.toString());

        // Dismissing postpones: one dismissal moves the reboot ten minutes past the first time.
        app.sendBroadcast(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        idle();
        assertEquals(1, store.getIntSetting(key(R.string.key_reboot_dismisses)));
        // 40 = 30 + 1 × 10 minutes, still measured from initiated and not from when Dismiss was
        // tapped.
        assertEquals(initiated + 40 * 60000, alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(2, rebootNotification().actions.length);

        // The last allowed dismissal leaves no dismiss action.
        app.sendBroadcast(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        idle();
        // 50 = 30 + 2 × 10. The dismiss count now equals the maximum of 2, so only one action
        // remains.
        assertEquals(initiated + 50 * 60000, alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(1, rebootNotification().actions.length);

        // An empty command id cancels both the alarm and the notification.
        store.putStringSetting(key(R.string.key_reboot_command_id), "");
        idle();
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(rebootNotification());
    }

    private Notification rebootNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(102);
    }

    @Test
    public void theAlarmFiringRestartsThePhone() throws Exception {
        store.putStringSetting(key(R.string.key_reboot_timer_minutes_until_first), "30");
        startService();
        store.putStringSetting(key(R.string.key_reboot_command_id), "command-3");
        idle();
        // This clears earlier starts so the next started service is the one the alarm starts.
        shadowOf(app).clearStartedServices();

        // Firing the alarm starts RestartPhone. Running it below reboots through PowerManager.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        idle();

        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(RestartPhone.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildService(RestartPhone.class, restart).create().startCommand(0, 1);
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    @Test
    public void theRebootAlarmIsImmutableOnAndroid12AndCancelledAfterTheProcessRestarts() {
        store.putStringSetting(key(R.string.key_reboot_timer_minutes_until_first), "30");
        store.putStringSetting(key(R.string.key_reboot_timer_max_dismisses), "1");
        startService();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to S while the alarm and notification are built, so their
        // PendingIntents must be immutable. It is restored in finally because the static is shared
        // by every later test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S);
        try {
            store.putStringSetting(key(R.string.key_reboot_command_id), "command-4");
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertTrue(shadowOf(alarms.getNextScheduledAlarm().operation).isImmutable());
        for (Notification.Action action : rebootNotification().actions) {
            assertTrue(shadowOf(action.actionIntent).isImmutable());
        }

        // A new process has no pending intent in memory.
        RebootAlarm.companion.setPendingIntent(null);
        store.putStringSetting(key(R.string.key_reboot_command_id), "");
        idle();

        // Clearing the command still removes the alarm, so cancelling must not depend on the kept
        // PendingIntent.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void theSameCommandIdAgainSchedulesNothing() {
        store.putStringSetting(key(R.string.key_reboot_timer_minutes_until_first), "30");
        store.putStringSetting(key(R.string.key_reboot_command_id), "command-1");
        // The command id equals the last handled one, so it counts as done. Nothing is scheduled
        // at start or when the same id arrives again.
        store.putStringSetting(key(R.string.key_reboot_last_command_id), "command-1");
        startService();

        store.putStringSetting(key(R.string.key_reboot_command_id), "command-1");
        idle();

        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertNull(rebootNotification());
    }

    @Test
    public void aCommandWithNoDelayRestartsAtOnce() {
        startService();
        // This clears earlier starts so the next started service is the restart.
        shadowOf(app).clearStartedServices();

        // No delay is stored, so the restart starts at once and no alarm is set.
        store.putStringSetting(key(R.string.key_reboot_command_id), "command-2");
        idle();

        assertEquals(RestartPhone.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}

