package com.welviro.slnkdevicesettings;

import static com.welviro.slnkdevicesettings.ProcessState.idle;
import static com.welviro.slnkdevicesettings.ProcessState.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.IWifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;

import com.cisco.customsettings.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.devicesettings.DeviceSettingsStore;

/** Issue group 9: Wi-Fi validation, verbose Wi-Fi logging, Wi-Fi calling and the override APNs. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceSettingsStore store = DeviceSettingsStore.INSTANCE;

    @Before
    public void newProcess() throws ReflectiveOperationException {
        ProcessState.resetFor(app);
        // Every test runs as on a device with telephony; each test sets other features itself.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    private String key(int id) {
        return app.getString(id);
    }

    private int globalInt(String name) {
        return Settings.Global.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void validationModeTurnsCaptivePortalDetectionOnAndOff() {
        // Turned off first to show the Wi-Fi gate before the feature is turned on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        PackageInfo login = new PackageInfo();
        login.packageName = "com.android.captiveportallogin";
        // Installed so that disabling validation has a login app to disable.
        shadowOf(app.getPackageManager()).installPackage(login);
        startService();

        // Without Wi-Fi on the device even "Enable" takes the disabling branch.
        store.putStringSetting(key(R.string.key_allow_set_validate_wifi), "Enable");
        idle();
        assertEquals(0, globalInt("captive_portal_detection_enabled"));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        store.putStringSetting(key(R.string.key_allow_set_validate_wifi), "Enable");
        idle();
        assertEquals(1, globalInt("captive_portal_detection_enabled"));
        // Enabling also sets the captive portal mode to prompt.
        assertEquals(Settings.Global.CAPTIVE_PORTAL_MODE_PROMPT, globalInt(Settings.Global.CAPTIVE_PORTAL_MODE));

        store.putStringSetting(key(R.string.key_allow_set_validate_wifi), "Disable");
        idle();
        assertEquals(0, globalInt("captive_portal_detection_enabled"));
        assertEquals(Settings.Global.CAPTIVE_PORTAL_MODE_IGNORE, globalInt(Settings.Global.CAPTIVE_PORTAL_MODE));
        // Disabling points the portal server at localhost and disables the login app.
        assertEquals("localhost", Settings.Global.getString(app.getContentResolver(), Settings.Global.CAPTIVE_PORTAL_SERVER));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getApplicationEnabledSetting("com.android.captiveportallogin"));
    }

    /** Robolectric leaves Wi-Fi's verbose logging unanswered; this stand-in records the level it is given. */
    public static class WifiService {
        /**
         * Integer so that null, meaning never called, differs from level 0.
         */
        public Integer verboseLevel;

        public void enableVerboseLogging(int level) {
            verboseLevel = level;
        }
    }

    @Test
    public void verboseWifiLoggingFollowsTheStore() {
        WifiService wifi = new WifiService();
        ShadowServiceManager.addBinderService(Context.WIFI_SERVICE, IWifiManager.class,
                ReflectionHelpers.createDelegatingProxy(IWifiManager.class, wifi));
        startService();

        store.putBooleanSetting(key(R.string.key_set_verbose_wifi), true);
        idle();
        assertEquals(Integer.valueOf(1), wifi.verboseLevel);

        store.putBooleanSetting(key(R.string.key_set_verbose_wifi), false);
        idle();
        assertEquals(Integer.valueOf(0), wifi.verboseLevel);
    }

    private Notification restartNotification() {
        // The service posts the restart request as notification 101.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
    }

    @Test
    public void wifiCallingSetsTheIwlanPropertyAndAsksForARestart() {
        // Voice capable with the property at "false", so the service finds the property out of
        // step with the stored setting.
        shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceCapable(true);
        ShadowSystemProperties.override("persist.data.iwlan.enable", "false");
        // Stored before the service starts, so the start itself writes the property and asks for a
        // restart.
        store.putBooleanSetting(key(R.string.key_wifi_calling), true);
        startService();

        assertEquals("true", SystemProperties.get("persist.data.iwlan.enable"));
        Notification restart = restartNotification();
        assertEquals(key(R.string.wifi_calling_notif), restart.extras.getString(Notification.EXTRA_TITLE));
        // The notification's first action must start RestartPhone.
        Intent reboot = shadowOf(restart.actions[0].actionIntent).getSavedIntent();
        assertEquals(RestartPhone.class.getName(), reboot.getComponent().getClassName());

        // The property already agrees: nothing is written and no restart is asked for.
        app.getSystemService(NotificationManager.class).cancelAll();
        // Switching off and back on before idling ends at true, a value the property already has.
        store.putBooleanSetting(key(R.string.key_wifi_calling), false);
        store.putBooleanSetting(key(R.string.key_wifi_calling), true);
        idle();
        assertEquals("true", SystemProperties.get("persist.data.iwlan.enable"));
        assertNull(restartNotification());

        store.putBooleanSetting(key(R.string.key_wifi_calling), false);
        idle();
        assertEquals("false", SystemProperties.get("persist.data.iwlan.enable"));
        assertEquals(key(R.string.wifi_calling_notif_text), restartNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Robolectric's device policy service answers no override APN call; this stand-in keeps the
     * admin's override APNs and their enabled state as the platform does.
     */
    public static class DevicePolicyService {
        public final List<ApnSetting> apns = new ArrayList<>();
        public Boolean enabled;

        public List<ApnSetting> getOverrideApns(ComponentName admin) {
            // Returns a copy, so the app cannot change the kept list through the result.
            return new ArrayList<>(apns);
        }

        public int addOverrideApn(ComponentName admin, ApnSetting apn) {
            apns.add(apn);
            // Returns the new list size as the id, so the first APN gets 1, the second 2.
            return apns.size();
        }

        public boolean removeOverrideApn(ComponentName admin, int id) {
            return apns.removeIf(apn -> apn.getId() == id);
        }

        public void setOverrideApnsEnabled(ComponentName admin, boolean on) {
            enabled = on;
        }
    }

    private static Bundle apn(String name, String mcc, String mnc, String port) {
        Bundle apn = new Bundle();
        apn.putString("cellular_apn_name", name);
        // The APN name is the entry name lower-cased plus ".example", e.g. "Work" gives
        // "work.example".
        apn.putString("cellular_apn_apn", name.toLowerCase() + ".example");
        apn.putString("cellular_apn_mcc", mcc);
        apn.putString("cellular_apn_mnc", mnc);
        apn.putString("cellular_apn_port", port);
        apn.putString("cellular_apn_apn_type", "default,supl");
        apn.putString("cellular_apn_auth_type", "CHAP");
        apn.putString("cellular_apn_apn_protocol", "IPv6");
        apn.putBoolean("cellular_apn_apn_enable", true);
        return apn;
    }

    private void manageApns(Bundle... apns) {
        Bundle network = new Bundle();
        network.putParcelableArray(key(R.string.key_cellular_apns), apns);
        Bundle device = new Bundle();
        device.putBundle(key(R.string.key_network_restrictions), network);
        Bundle config = new Bundle();
        // The app reads the nesting config, then "device_settings_bundle", then network
        // restrictions, then the APN array.
        config.putBundle("device_settings_bundle", device);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(config);
        // Tells the app its managed configuration changed, so it reads it again.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        idle();
        // Also moves the main looper's clock 500 ms on to run work posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void managedApnListBecomesTheOverrideApns() {
        DevicePolicyService policy = new DevicePolicyService();
        ShadowServiceManager.addBinderService(Context.DEVICE_POLICY_SERVICE, IDevicePolicyManager.class,
                ReflectionHelpers.createDelegatingProxy(IDevicePolicyManager.class, policy));
        // This operator is used for any APN whose mcc and mnc are empty.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("310410");
        startService();

        // The second APN takes the SIM's operator; the third, with a port that is no number, is skipped.
        manageApns(apn("Work", "310", "260", "8080"), apn("Field", "", "", ""), apn("Broken", "310", "260", "eighty"));

        assertEquals(2, policy.apns.size());
        ApnSetting work = policy.apns.get(0);
        assertEquals("Work", work.getEntryName());
        assertEquals("work.example", work.getApnName());
        // The operator is mcc then mnc: "310" and "260" give "310260".
        assertEquals("310260", work.getOperatorNumeric());
        assertEquals(8080, work.getProxyPort());
        assertEquals(ApnSetting.TYPE_SUPL | 1, work.getApnTypeBitmask());
        assertEquals(ApnSetting.AUTH_TYPE_CHAP, work.getAuthType());
        assertEquals(ApnSetting.PROTOCOL_IPV6, work.getProtocol());
        assertTrue(work.isEnabled());
        assertEquals("310410", policy.apns.get(1).getOperatorNumeric());
        assertEquals(Boolean.TRUE, policy.enabled);

        // The settings screen saves an entry and names the keys it saved.
        store.putStringSetting("cellular_apns+0+cellular_apn_name", "Office");
        app.sendBroadcast(new Intent("com.welviro.intent.action.SAVE_TASK_UPDATED_DATA")
                .setPackage(app.getPackageName()).putExtra("keys", new String[]{"cellular_apns+0+cellular_apn_name"}));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Office", policy.apns.get(0).getEntryName());

        // An empty list removes the overrides and turns overriding off.
        manageApns();
        // Removing every override leaves the kept list empty.
        assertTrue(policy.apns.isEmpty());
        assertEquals(Boolean.FALSE, policy.enabled);
    }
}
