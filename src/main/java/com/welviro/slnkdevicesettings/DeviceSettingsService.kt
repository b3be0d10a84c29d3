/*
 * Keeps the device's system, secure and global settings in step with the managed settings store,
 * and back again. onCreate first pushes every stored value into the system through applySettings
 * and the apply helpers, then registers one content observer for the store URIs and selected
 * system URIs. SoundObserver.onChange handles each change: a store change is written to the
 * system, and a system change is copied into the store only when the two differ, so the round trip
 * stops after one pass. Broadcast receivers cover package installs (battery allow list), APN data
 * updates (debounced through the shared handler) and reboot-notification dismissals. Reboot
 * commands, wallpapers, input methods, sounds and the device name each have helpers, many in the
 * companion object so they can run without an instance.
 */
package com.welviro.slnkdevicesettings

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.om.IOverlayManager
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Icon
import android.media.RingtoneManager
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.IDeviceIdleController
import android.os.RemoteException
import android.os.ServiceManager
import android.os.SystemProperties
import android.os.UserHandle
import android.provider.MediaStore
import android.provider.Settings
import android.provider.Telephony
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.telephony.data.ApnSetting
import android.text.TextUtils
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.WindowManagerGlobal
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cisco.customsettings.R
import com.welviro.slnkdevicesettings.utils.BatteryBroadcastReceiver

import app.devicesettings.PowerReboot
import app.devicesettings.DeviceInfoHelper
import app.devicesettings.DeviceInfoOverlay
import app.devicesettings.DeviceSettingsStore
import app.galrevan.GalreVanHelper
import devicesettings.DeviceInfoService
import utils.NotificationHelper

import device.DeviceCapabilities
import device.DeviceFeatureFlags

import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class DeviceSettingsService : Service() {
    /**
     * Holds the two callbacks that the companion's device-name helpers pass to Wi-Fi Direct and to
     * a Handler. Each class keeps only its constructor arguments, so a new instance is made for
     * each rename.
     */
    internal object NameSetter {
        /**
         * Receives the result of the reflective setDeviceName call in setWifiDirectName. Both
         * outcomes are only logged. A failure leaves the Wi-Fi Direct name as it was and nothing
         * retries it.
         */
        class WifiDirectNameListener internal constructor() : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                App.logDebug("DeviceSettingsService", "setWifiDirectDeviceName succeeded")
            }

            /**
             * The reason code is not used, so every failure cause gets the same log line.
             */
            override fun onFailure(reason: Int) {
                App.logDebug(App.companion.tag, "setWifiDirectDeviceName failed")
            }

        }

        /**
         * Sets the bluetooth device name and, while the name has not taken and the deadline
         * has not passed, tries again every half second.
         */
        class BluetoothNameRetryTask internal constructor(
            private val adapter: BluetoothAdapter,
            private val name: String?,
            private val deadline: Long,
            private val handler: Handler) : Runnable {
            /**
             * Names are compared without regard to case, so "Desk" and "DESK" count as already
             * set. setBluetoothName posts this task only after it has switched on a disabled
             * adapter, and the success path switches the adapter off again. While the adapter is
             * still off, no name is written and only the retry check below runs.
             */
            override fun run() {
                if (adapter.isEnabled) {
                    adapter.name = name
                    if(adapter.name.equals(name, ignoreCase = true)) {
                        App.logDebug("DeviceSettingsService", "setBluetoothDeviceName succeeded")
                        adapter.disable()
                    }
                }

                if (!adapter.name.equals(name, ignoreCase = true) && System.currentTimeMillis() < deadline) { //it didn't take, but we're not out of time. Try again in half a second.
                    // The same instance is reposted, so the deadline stays fixed. With the 10
                    // second deadline from setBluetoothName and a 500 ms step, that allows about
                    // twenty attempts.
                    handler.postDelayed(this, 500)
                    val message = if (adapter.isEnabled) "setBluetoothDeviceName: waiting for bluetooth enable" else "setBluetoothDeviceName: will attempt to set device name again"
                    App.logDebug("DeviceSettingsService", message)
                }
            }

        }
    }

    /**
     * Created and initialised first thing in onCreate. It is lateinit, so any use before onCreate
     * throws.
     */
    private lateinit var mConfig: GalreVanHelper
    /**
     * Replaced by a new helper each time the display-device-info switch or one of the four info
     * lines changes while display is enabled. Only the latest instance is kept.
     */
    private var deviceInfoHelper: DeviceInfoHelper? = null

    // Stores the positions of quick settings tiles. Used if we're re-adding a tile so
    // we can try to put it back in the position we found it in.
    private val counts = HashMap<String, Int>()

    /**
     * Rebuilds the override APNs only when the broadcast's "keys" string array contains at least
     * one key with "cellular_apn" in it. Intents with no extras, or with only other keys, do
     * nothing. onCreate registers it as not exported for the two updated-data actions.
     */
    private val cellularApnReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            var cellularKeyUpdated = false
            if (intent?.extras != null) {
                intent.extras!!.getStringArray("keys")
                    ?.forEach { s ->
                        if (s.contains("cellular_apn")) {
                            cellularKeyUpdated = true
                            // This label ends only the current lambda call, so the other keys are
                            // still visited. That changes nothing, because the flag can only stay
                            // true.
                            return@forEach
                        }
                    }
            }
            if (cellularKeyUpdated) {
                // rescheduleTask debounces the rebuild: a burst of updates leads to one APN apply
                // 500 ms after the last one.
                rescheduleTask()
            }
        }
    }
    /**
     * Created while the service is being built, so it runs on the main looper. It runs
     * periodicTask, and the content observer also dispatches its onChange calls through it.
     */
    private val handler = Handler()
    /**
     * One observer instance is registered for every watched URI, so all changes go through the
     * single if/else chain in onChange. applyNetworkSettings and applyCarrierSettings also call
     * its onChange directly to reuse the same rules.
     */
    private val settingsObserver = SoundObserver(handler)

    /**
     * The same Runnable instance is posted by every rescheduleTask call. When it runs, it applies
     * the stored APN list as override APNs.
     */
    @SuppressLint("NewApi")
    private val periodicTask: Runnable = Runnable { applyOverrideApns() }
    /**
     * Both receivers are kept in fields so that onDestroy can unregister the exact objects
     * onCreate registered.
     */
    private val packageAddedReceiver : PackageAddedReceiver = PackageAddedReceiver()
    private val dismissRebootReceiver : DismissRebootReceiver = DismissRebootReceiver()

    /**
     * Watches the store and system settings URIs that registerSettingsObservers names.
     */
    inner class SoundObserver(handler: Handler?) : ContentObserver(handler) {
        // Each branch compares the changed URI with one watched URI. Store URIs cause writes into
        // system, secure or global settings. System URIs (time format, auto time zone, location
        // time zone, screen timeout, dialpad, touch and haptic flags, the camera gesture, the
        // device name, the default sounds) are copied back into the store, and only when the value
        // differs, which ends the round trip. Unless a branch returns early, every call ends with
        // a local config-changed broadcast that carries the URI.
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            val settings = DeviceSettingsStore
            // An empty stored address leaves the current NTP server as it is. The value is written
            // for user 0.
            if (uri == settings.ntpServerAddressUri) {
                App.logInfo(TAG, "Update NTP Server called")
                val NTP_SETTING_KEY =
                    getString(R.string.key_ntp_server_address)
                val ntp: String =
                    DeviceSettingsStore.getStringSetting(NTP_SETTING_KEY)
                if (!TextUtils.isEmpty(ntp)
                ) {
                    Settings.Secure.putStringForUser(
                        contentResolver,
                        Settings.Global.NTP_SERVER,
                        ntp, 0
                    )
                }
            } else if (uri == settings.allowWifiToggleUri) {
                App.logInfo(TAG, "Update Wifi Toggle called")
                val DISALLOW_WIFI_SETTING_KEY =
                    getString(R.string.key_allow_wifi_toggle)
                val allowSetting: Boolean =
                    DeviceSettingsStore.getBooleanSetting(DISALLOW_WIFI_SETTING_KEY)
                // The store keeps "allow" flags but the system keeps "disallow" flags, so true
                // becomes 0 and false becomes 1. The same inversion is used by every
                // allow-to-disallow branch below.
                Settings.Secure.putIntForUser(
                    contentResolver,
                    "disallow_wifi_toggle",
                    if (allowSetting) 0 else 1, 0
                )
            } else if (uri == settings.allowAirplaneModeToggleUri) {
                App.logInfo(TAG, "Update Airplane Toggle called")
                val DISALLOW_AIRPLANE_MODE_SETTING_KEY =
                    getString(R.string.key_allow_airplane_mode_toggle)
                val allowSetting: Boolean =
                    DeviceSettingsStore.getBooleanSetting(
                        DISALLOW_AIRPLANE_MODE_SETTING_KEY
                    )
                Settings.Secure.putIntForUser(
                    contentResolver,
                    "disallow_airplane_mode_toggle",
                    if (allowSetting) 0 else 1, 0
                )
            } else if (uri == settings.allowAllQsTilesUri) {
                App.logInfo(TAG, "Update all notification shade tiles called")
                val DISALLOW_ALL_QS_TILES_KEY =
                    getString(R.string.key_allow_all_qs_tiles)
                val allowSetting: Boolean =
                    DeviceSettingsStore.getBooleanSetting(DISALLOW_ALL_QS_TILES_KEY)
                // These two shade restrictions are written to Settings.System, not Settings.Secure
                // like the toggles above, and they are read back from the same table.
                Settings.System.putIntForUser(
                    contentResolver,
                    "disallow_notification_shade_tiles",
                    if (allowSetting) 0 else 1, 0
                )
            } else if (uri == settings.allowNotifShadeSettingsGearUri) {
                App.logInfo(TAG, "Update notification shade settings gear called")
                val NOTIF_SHADE_SETTINGS_GEAR_KEY =
                    getString(R.string.key_allow_notif_shade_settings_gear)
                val allowSetting: Boolean =
                    DeviceSettingsStore.getBooleanSetting(NOTIF_SHADE_SETTINGS_GEAR_KEY)
                Settings.System.putIntForUser(
                    contentResolver,
                    "disallow_settings_from_notification_shade",
                    if (allowSetting) 0 else 1, 0
                )
            } else if (uri == settings.autoTimezoneUri) {
                App.logInfo(TAG, "Update auto timezone")
                val AUTO_TIMEZONE_SETTING_KEY =
                    getString(R.string.key_auto_timezone)
                val enableAutoTimezone: Boolean =
                    DeviceSettingsStore.getBooleanSetting(AUTO_TIMEZONE_SETTING_KEY)
                // Written as 1 or 0. The resulting change to Settings.Global AUTO_TIME_ZONE
                // reaches the reverse branch further down, which finds the store already equal and
                // writes nothing.
                Settings.Global.putInt(
                    contentResolver,
                    Settings.Global.AUTO_TIME_ZONE,
                    if (enableAutoTimezone) 1 else 0
                )
            } else if (uri == settings.locationTimezoneUri) {
                App.logInfo(TAG, "Update use location to set timezone")
                val USE_LOCATION_TO_SET_TIMEZONE_KEY =
                    getString(R.string.key_use_location_for_timezone)
                val enableUseLocationTimezone: Boolean =
                    DeviceSettingsStore.getBooleanSetting(USE_LOCATION_TO_SET_TIMEZONE_KEY)
                Settings.Secure.putInt(
                    contentResolver,
                    "location_time_zone_detection_enabled",
                    if (enableUseLocationTimezone) 1 else 0
                )
            } else if (uri == settings.allowConfigAutoTimezoneUri) {
                // While time configuration is locked, this branch and the two after it write
                // nothing, so the system keeps its earlier disallow values.
                if (!DeviceFeatureFlags.isTimeConfigLocked) {
                    App.logInfo(TAG, "Update allow config auto timezone")
                    val ALLOW_CONFIG_AUTO_TIMEZONE_KEY =
                        getString(R.string.key_allow_config_auto_timezone)
                    val allowConfigAutoTimezone: Boolean =
                        DeviceSettingsStore.getBooleanSetting(ALLOW_CONFIG_AUTO_TIMEZONE_KEY)
                    Settings.Secure.putIntForUser(
                        contentResolver,
                        "disallow_config_auto_timezone",
                        if (allowConfigAutoTimezone) 0 else 1, 0
                    )
                }
            } else if (uri == settings.allowConfigTimezoneUri) {
                if (!DeviceFeatureFlags.isTimeConfigLocked) {
                    App.logInfo(TAG, "Update allow config timezone")
                    val ALLOW_CONFIG_TIMEZONE_KEY =
                        getString(R.string.key_allow_config_timezone)
                    val allowConfigTimezone: Boolean =
                        DeviceSettingsStore.getBooleanSetting(ALLOW_CONFIG_TIMEZONE_KEY)
                    Settings.Secure.putIntForUser(
                        contentResolver,
                        "disallow_config_timezone",
                        if (allowConfigTimezone) 0 else 1, 0
                    )
                }
            } else if (uri == settings.allowConfigTimeformatUri) {
                if (!DeviceFeatureFlags.isTimeConfigLocked) {
                    App.logInfo(TAG, "Update allow config time format")
                    val ALLOW_CONFIG_TIMEFORMAT_KEY =
                        getString(R.string.key_allow_config_timeformat)
                    val allowConfigTimeFormat: Boolean =
                        DeviceSettingsStore.getBooleanSetting(ALLOW_CONFIG_TIMEFORMAT_KEY)
                    Settings.Secure.putIntForUser(
                        contentResolver,
                        "disallow_config_timeformat",
                        if (allowConfigTimeFormat) 0 else 1, 0
                    )
                }
            } else if (uri == settings.timezoneUri) {
                App.logInfo(TAG, "Update timezone called")
                // Returning here also skips the local config-changed broadcast at the end of
                // onChange.
                if (Settings.Secure.getInt(App.appContext.contentResolver, "disable_set_timezone", 0) == 1) {
                    // If timezones are disabled, disregard this change.
                    return
                }
                val TIMEZONE_KEY = getString(R.string.key_timezone)
                val timezone: String = DeviceSettingsStore.getStringSetting(TIMEZONE_KEY)
                val timezones = resources.getStringArray(R.array.timezone_entries)
                val AUTO_TIMEZONE_SETTING_KEY =
                    getString(R.string.key_auto_timezone)
                val enableAutoTimezone: Boolean =
                    DeviceSettingsStore.getBooleanSetting(AUTO_TIMEZONE_SETTING_KEY)

                // The condition reduces to this: a non-empty zone that is not the first entry of
                // timezone_entries, applied when the mobile network is unsupported or auto time
                // zone is off. Example: a listed zone on a device with a supported network and
                // auto time zone on sets nothing.
                if (!TextUtils.isEmpty(timezone) && timezone != resources.getStringArray(
                        R.array.timezone_entries
                    )[0] && (settings.isMobileNetworkUnsupported() || (!settings.isMobileNetworkUnsupported() && !enableAutoTimezone))
                ) {
                    // Only a zone that exactly matches an entry of timezone_entries reaches
                    // AlarmManager.setTimeZone. Any other text is ignored without a log line.
                    for (i in timezones.indices) {
                        if (timezone == timezones[i]) {
                            val alarmManager =
                                getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            alarmManager.setTimeZone(timezone)
                        }
                    }
                }
            } else if (uri == settings.timeformatUri) {
                App.logInfo(TAG, "Update to 24-hour format called")
                val TIME_FORMAT_KEY =
                    getString(R.string.key_timeformat)
                val timeFormat: String =
                    DeviceSettingsStore.getStringSetting(TIME_FORMAT_KEY)
                val currentFormat = Settings.System.getString(
                    contentResolver,
                    Settings.System.TIME_12_24
                )

                // Example: stored "24 Hours" with system "12" writes "24"; stored "12 Hours" with
                // system "12" writes nothing. If the system value is null, any stored value other
                // than the first entry writes "24" for "24 Hours" and "12" for anything else.
                if (timeFormat != resources.getStringArray(
                        R.array.time_format_entries
                    )[0]
                ) {
                    // If there is no time format in settings update the time format there
                    // or if there is a change in them (i.e. change in setting from
                    // 24 Hours to 12 Hours or vice versa)
                    if (currentFormat == null ||
                        (timeFormat == "24 Hours" && currentFormat == "12") ||
                        (timeFormat == "12 Hours" && currentFormat == "24")
                    ) {
                        Settings.System.putString(
                            contentResolver,
                            Settings.System.TIME_12_24, if (timeFormat == "24 Hours") "24" else "12"
                        )
                    }
                }
            } else if (uri == Settings.System.getUriFor(Settings.System.TIME_12_24)) {
                // The reverse direction: a system value of "24" maps to "24 Hours" and any other
                // value maps to "12 Hours". Example: system "24" with store "12 Hours" sets the
                // store to "24 Hours". The store branch above then finds the values matching and
                // stops.
                App.logInfo(TAG, "Time format system setting changed")
                val timeFormatInSettings = Settings.System.getString(
                    contentResolver,
                    Settings.System.TIME_12_24
                )
                val timeFormatKey = getString(R.string.key_timeformat)
                val format: String =
                    DeviceSettingsStore.getStringSetting(timeFormatKey)
                // If the stored value is the first entry of time_format_entries, the store is
                // never overwritten from the system side.
                if (format != resources.getStringArray(
                        R.array.time_format_entries
                    )[0] && format != (if (timeFormatInSettings == "24") "24 Hours" else "12 Hours")
                ) {
                    App.logDebug(
                        TAG,
                        "Updating time format in slnkcontentprovider"
                    )
                    DeviceSettingsStore.putStringSetting(
                        timeFormatKey,
                        if (timeFormatInSettings == "24") "24 Hours" else "12 Hours"
                    )
                }
            } else if (uri == Settings.Global.getUriFor(Settings.Global.AUTO_TIME_ZONE)) {
                App.logInfo(TAG, "Auto time zone system setting changed")
                // getInt without a default throws SettingNotFoundException when the value is
                // missing. The catch below logs it and leaves the store unchanged.
                try {
                    val enableAutoTimezone: Boolean =
                        Settings.Global.getInt(
                            contentResolver,
                            Settings.Global.AUTO_TIME_ZONE
                        ) == 1
                    val AUTO_TIMEZONE_SETTING_KEY =
                        getString(R.string.key_auto_timezone)
                    // The store is written only on a real difference. Without this check, the
                    // write would fire the store observer, which would rewrite the global value in
                    // an endless loop.
                    if (enableAutoTimezone != DeviceSettingsStore.getBooleanSetting(
                            AUTO_TIMEZONE_SETTING_KEY
                        )
                    ) {
                        App.logInfo(
                            TAG,
                            "Update auto timezone in slnkcontentprovider"
                        )
                        DeviceSettingsStore.putBooleanSetting(
                            getString(R.string.key_auto_timezone),
                            enableAutoTimezone
                        )
                    }
                } catch (SNFE: Settings.SettingNotFoundException) {
                    App.logError(
                        TAG,
                        "SettingNotFoundException on AUTO_TIME_ZONE",
                        SNFE
                    )
                    SNFE.printStackTrace()
                }
            } else if (uri ==
                Settings.Secure.getUriFor(
                    "location_time_zone_detection_enabled"
                )
            ) {
                App.logInfo(TAG, "Use location to set time zone system setting changed")
                try {
                    // Same pattern as the auto time zone branch: read the secure value, compare it
                    // with the store, and write only when they differ.
                    val enableUseLocationTimezone: Boolean = Settings.Secure.getInt(
                        contentResolver,
                        "location_time_zone_detection_enabled"
                    ) == 1
                    val USE_LOCATION_TO_SET_TIMEZONE_KEY =
                        getString(R.string.key_use_location_for_timezone)
                    if (enableUseLocationTimezone != DeviceSettingsStore.getBooleanSetting(
                            USE_LOCATION_TO_SET_TIMEZONE_KEY
                        )
                    ) {
                        App.logInfo(
                            TAG,
                            "Update Use location to set time zone in slnkcontentprovider"
                        )
                        DeviceSettingsStore.putBooleanSetting(
                            getString(R.string.key_use_location_for_timezone),
                            enableUseLocationTimezone
                        )
                    }
                } catch (SNFE: Settings.SettingNotFoundException) {
                    App.logError(
                        TAG,
                        "SettingNotFoundException on KEY_SETTINGS_SECURE_LOCATION_TIMEZONE",
                        SNFE
                    )
                    SNFE.printStackTrace()
                }
            } else if (uri == settings.displayDeviceInfoUri) {
                App.logInfo(TAG, "Update display device info called")
                val DISPLAY_DEVINFO_KEY =
                    getString(R.string.key_display_device_info)
                val enableDeviceInfo: Boolean =
                    DeviceSettingsStore.getBooleanSetting(DISPLAY_DEVINFO_KEY)

                // Turning display off only hides the overlay and keeps the old helper. Turning it
                // on builds a new helper and refreshes it.
                if (!enableDeviceInfo) {
                    DeviceInfoOverlay.hide(100)
                } else {
                    deviceInfoHelper = DeviceInfoHelper(App.appContext)
                    deviceInfoHelper?.update()
                }
            } else if (uri == settings.deviceInfo1Uri ||
                uri == settings.deviceInfo2Uri ||
                uri == settings.deviceInfo3Uri ||
                uri == settings.deviceInfo4Uri
            ) {
                // The four info lines refresh the overlay only while display is enabled. Changes
                // made while it is off take effect when display is turned on, because a new helper
                // is built then.
                App.logInfo(TAG, "Update device info called")
                val DISPLAY_DEVINFO_KEY =
                    getString(R.string.key_display_device_info)
                val enableDeviceInfo =
                    DeviceSettingsStore.getBooleanSetting(DISPLAY_DEVINFO_KEY)
                if (enableDeviceInfo) {
                    deviceInfoHelper = DeviceInfoHelper(App.appContext)
                    deviceInfoHelper?.update()
                }
            } else if (uri == settings.deviceNameUri) {
                val DEVICE_NAME_KEY = getString(R.string.key_device_name)
                val deviceName: String = DeviceSettingsStore.getStringSetting(DEVICE_NAME_KEY)
                val settingsDeviceName = Settings.Global.getString(
                    contentResolver,
                    Settings.Global.DEVICE_NAME
                )

                // An empty stored name takes the system name, which fires this branch again. That
                // time the two names are equal and nothing more happens. A differing non-empty
                // stored name is pushed out through setDeviceName.
                if (TextUtils.isEmpty(deviceName)) {
                    if (settingsDeviceName != null) {
                        DeviceSettingsStore.putStringSetting(
                            DEVICE_NAME_KEY,
                            settingsDeviceName
                        )
                    }
                } else {
                    if (settingsDeviceName == null || deviceName != settingsDeviceName) {
                        setDeviceName(deviceName)
                    }
                }
                App.logInfo(
                    TAG,
                    "Update device name called from Device Setting application"
                )
            } else if (uri == Settings.Global.getUriFor(Settings.Global.DEVICE_NAME)) {
                val deviceNameFromSettings = Settings.Global.getString(
                    contentResolver,
                    Settings.Global.DEVICE_NAME
                )
                val DEVICE_NAME_KEY =
                    getString(R.string.key_device_name)
                // Example on API 33 or later: a 25-character stored name is cut to 22 when written
                // to DEVICE_NAME. This branch then sees a system value that differs from the
                // store, stores the 22-character name and sets it again. The next pass finds the
                // two equal.
                if (deviceNameFromSettings != null &&
                    DeviceSettingsStore.getStringSetting(DEVICE_NAME_KEY) !=
                    deviceNameFromSettings
                ) {
                    DeviceSettingsStore.putStringSetting(DEVICE_NAME_KEY, deviceNameFromSettings)
                    setDeviceName(deviceNameFromSettings)
                }
                App.logInfo(TAG, "Update device name called from elsewhere")
            } else if (uri == settings.appBatteryOptWhitelistUri) {
                App.logInfo(TAG, "Update battery optimization allow list")
                // The same sync runs after each package install, through PackageAddedReceiver.
                syncBatteryOptWhitelist()
            } else if (uri == settings.batterySaverUri) {
                // While battery saver is locked, the stored switch is ignored and
                // disallow_battery_saver keeps its earlier value.
                if (!DeviceFeatureFlags.isBatterySaverLocked) {
                    App.logInfo(TAG, "Update battery saver enablement")
                    val BATTERY_SAVER_KEY = getString(R.string.key_battery_saver)
                    val batterySaverEnabled: Boolean =
                        DeviceSettingsStore.getBooleanSetting(BATTERY_SAVER_KEY)
                    Settings.Secure.putIntForUser(
                        contentResolver, "disallow_battery_saver",
                        if (batterySaverEnabled) 0 else 1, 0
                    )
                }
            } else if (uri == settings.skeyboardUri) {
                App.logInfo(TAG, "Update SKeyboard")
                val SKEYBOARD_KEY = getString(R.string.key_skeyboard)

                // On: the secure keyboard replaces the enabled input list and becomes the default.
                // Off: updateInputMethods rebuilds the list without it.
                if (DeviceSettingsStore.getBooleanSetting(SKEYBOARD_KEY)) {
                    enableSecureKeyboard()
                } else {
                    updateInputMethods()
                }
            } else if (uri == settings.googleVoiceTypingUri) {
                App.logInfo(TAG, "Update Google voice typing")
                val GOOGLE_VOICE_TYPING_KEY =
                    getString(R.string.key_google_voice_typing)

                if (DeviceSettingsStore.getBooleanSetting(GOOGLE_VOICE_TYPING_KEY)) {
                    enableVoiceTyping()
                } else {
                    disableGoogleVoiceTyping()
                }
            } else if (uri == settings.wallpaperLockScreenUri) {
                // Wallpapers are decoded and hashed in an AsyncTask. Each key gets its own task,
                // and an unchanged file is detected by its MD5.
                runSettingsWriteTask(getString(R.string.key_wallpaper_lock_screen))
            } else if (uri == settings.wallpaperHomeScreenUri) {
                runSettingsWriteTask(getString(R.string.key_wallpaper_home_screen))
            } else if (uri == settings.rebootCommandIdUri) {
                val rebootCommandId: String = DeviceSettingsStore.getStringSetting(
                    getString(R.string.key_reboot_command_id)
                )
                // A reboot runs only for a command id that is new and non-empty. Rewriting the
                // same id does nothing, because it equals the last stored id.
                if (rebootCommandId.isNotEmpty()) {
                    if (DeviceSettingsStore.getStringSetting(
                            getString(R.string.key_reboot_last_command_id)
                        ) != rebootCommandId
                    ) {
                        //reboot command Id is valid and different than the last one
                        DeviceSettingsStore.putStringSetting(
                            getString(R.string.key_reboot_last_command_id),
                            rebootCommandId
                        )
                        applyRebootSettings()
                    }
                }
                // Clearing the command id cancels any scheduled timer reboot, disables the
                // power-connected reboot and removes the reboot notification.
                if (rebootCommandId.isEmpty()) {
                    clearAlarms()
                }
            } else if (uri == settings.cellularApnsLengthUri) {
                // A change in the APN count goes through the same 500 ms debounce as the APN data
                // broadcast.
                rescheduleTask()
            } else if (uri == settings.wifiCallingUri) {
                // All three checks must pass: telephony is present, Wi-Fi calling is not locked,
                // and calling is supported.
                if (DeviceCapabilities.isTelephonyAvailable
                ) {
                    if (!DeviceFeatureFlags.isWifiCallingLocked &&
                        DeviceFeatureFlags.isCallingSupported
                    ) {
                        App.logInfo(TAG, "Update Wi-Fi calling")
                        val WIFI_CALLING_TOGGLE =
                            getString(R.string.key_wifi_calling)
                        val enableWifiCalling: Boolean =
                            DeviceSettingsStore.getBooleanSetting(WIFI_CALLING_TOGGLE)

                        try {
                            // The property is written only when it would flip. If it is neither
                            // "true" nor "false" (for example empty), neither branch matches and
                            // nothing is written or posted.
                            if (enableWifiCalling &&
                                SystemProperties.get("persist.data.iwlan.enable")
                                    .equals("false", ignoreCase = true)
                            ) {
                                App.logInfo(
                                    TAG,
                                    "Setting persist.data.iwlan.enable to true"
                                )
                                SystemProperties.set(
                                    "persist.data.iwlan.enable",
                                    "true"
                                )
                                // Notification 101 tells the user a reboot is needed for the
                                // change, and it offers a reboot action.
                                postRebootNotification()
                            } else if (!enableWifiCalling &&
                                SystemProperties.get("persist.data.iwlan.enable")
                                    .equals("true", ignoreCase = true)
                            ) {
                                App.logInfo(
                                    TAG,
                                    "Setting persist.data.iwlan.enable to false"
                                )
                                SystemProperties.set(
                                    "persist.data.iwlan.enable",
                                    "false"
                                )
                                postRebootNotification()
                            }
                        } catch (e: java.lang.Exception) {
                            App.logError(
                                TAG,
                                "Error setting persist.data.iwlan.enable",
                                e
                            )
                        }
                    }
                }
            } else if (uri == settings.displaySizeUri) {
                // The display, font, navigation, rotation and battery-percent branches pass the
                // raw stored string to companion helpers, which also handle the "user controlled"
                // value.
                setDisplaySize(
                    DeviceSettingsStore.getStringSetting(
                        getString(R.string.key_display_size)
                    )
                )
            } else if (uri == settings.fontSizeUri) {
                setFontSize(
                    DeviceSettingsStore.getStringSetting(
                        getString(R.string.key_font_size)
                    )
                )
            } else if (uri == settings.systemNavigationUri) {
                applySystemNavigation(
                    DeviceSettingsStore.getStringSetting(
                        getString(
                            R.string.key_system_navigation
                        )
                    )
                )
            } else if (uri == settings.autoRotateSettingUri) {
                setAutoRotate(
                    DeviceSettingsStore.getStringSetting(
                        getString(R.string.key_auto_rotate_setting)
                    )
                )
            } else if (uri == settings.batteryPercentageUri) {
                setShowBatteryPercent(
                    DeviceSettingsStore.getStringSetting(
                        getString(
                            R.string.key_battery_percentage_in_status_bar_setting
                        )
                    )
                )
            } else if (uri == settings.allowSetValidateWifiUri) {
                // Wi-Fi validation is only changed on devices that have telephony.
                if (DeviceCapabilities.isTelephonyAvailable) {
                    updateWifiValidation(DeviceSettingsStore.getStringSetting(getString(R.string.key_allow_set_validate_wifi)))
                }
            } else if (uri == settings.setVerboseWifiUri) {
                // The stored boolean is passed straight to WifiManager as the verbose logging
                // switch.
                onFlagChanged(
                    DeviceSettingsStore.getBooleanSetting(
                        getString(R.string.key_set_verbose_wifi)
                    )
                )
            } else if (uri == settings.timeToSleepUri) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val TIME_TO_SLEEP_KEY = getString(R.string.key_time_to_sleep)
                    val timeToSleep: String = DeviceSettingsStore.getStringSetting(TIME_TO_SLEEP_KEY)
                    // The stored value is milliseconds. For example, "30000" sets a 30 second
                    // screen timeout. Empty, "User controlled" and non-numeric values leave the
                    // system timeout unchanged; a non-numeric value is only logged.
                    if (timeToSleep != "User controlled" && !TextUtils.isEmpty(timeToSleep)) {
                        try {
                            val millisecondsToSleep = timeToSleep.toInt()
                            App.logInfo(TAG, "Update Sleep after inactivity")
                            Settings.System.putInt(
                                contentResolver,
                                Settings.System.SCREEN_OFF_TIMEOUT, millisecondsToSleep
                            )
                        } catch (e: java.lang.Exception) {
                            App.logDebug(TAG, "Invalid time to sleep value ... ignoring")
                        }
                    }
                }
            } else if (uri == settings.dialpadTonesUri) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val DIALPAD_TONES_KEY = getString(R.string.key_dialpad_tones)
                    val dialpadTones: String = DeviceSettingsStore.getStringSetting(DIALPAD_TONES_KEY)
                    // The tone, touch and haptic settings are three-way strings: "User controlled"
                    // writes nothing, "Enable" writes 1, and any other value writes 0.
                    if (dialpadTones != "User controlled") {
                        val enableDialpad = dialpadTones == "Enable"
                        Settings.System.putInt(
                            contentResolver, Settings.System.DTMF_TONE_WHEN_DIALING,
                            if (enableDialpad) 1 else 0
                        )
                    }
                }
            } else if (uri == settings.touchTonesUri) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val TOUCH_TONES_KEY = getString(R.string.key_touch_tones)
                    val touchTones: String = DeviceSettingsStore.getStringSetting(TOUCH_TONES_KEY)
                    if (touchTones != "User controlled") {
                        val enableTouch = touchTones == "Enable"
                        Settings.System.putInt(
                            contentResolver, Settings.System.SOUND_EFFECTS_ENABLED,
                            if (enableTouch) 1 else 0
                        )
                    }
                }
            } else if (uri == settings.vibrateOnTapUri) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val VIBRATE_ON_TAP_KEY = getString(R.string.key_vibrate_on_tap)
                    val vibrateOnTap: String = DeviceSettingsStore.getStringSetting(VIBRATE_ON_TAP_KEY)
                    if (vibrateOnTap != "User controlled") {
                        val enableVibeOnTap = vibrateOnTap == "Enable"
                        Settings.System.putInt(
                            contentResolver,
                            Settings.System.HAPTIC_FEEDBACK_ENABLED, if (enableVibeOnTap) 1 else 0
                        )
                    }
                }
            } else if (uri == settings.amberAlertsUri) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val AMBER_ALERT_KEY = getString(R.string.key_amber_alerts)
                    val amberAlert: String = DeviceSettingsStore.getStringSetting(AMBER_ALERT_KEY)
                    if (amberAlert != "User controlled") {
                        val enableAlert = amberAlert == "Enable"
                        // The alert state goes to the cell broadcast receiver as an
                        // explicit-component broadcast, with the alert type and an enable flag as
                        // extras. No system setting is written here.
                        val intent = Intent("com.android.cellbroadcastreceiver.EMERGENCY_ALERT")
                        intent.putExtra(
                            "emergency_alert_type",
                            "amber"
                        )
                        intent.putExtra("enable_emergency_amber_alert", enableAlert)
                        intent.component = ComponentName("com.android.cellbroadcastreceiver",
                            "com.android.cellbroadcastreceiver.CellBroadcastReceiver")
                        App.appContext.sendBroadcast(intent)
                    }
                }
            } else if (uri == settings.extremeThreatsUri) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val EXTREME_THREATS_KEY = getString(R.string.key_extreme_threats)
                    val extremeAlert: String = DeviceSettingsStore.getStringSetting(EXTREME_THREATS_KEY)
                    if (extremeAlert != "User controlled") {
                        val enableExtreme = extremeAlert == "Enable"
                        val intent = Intent("com.android.cellbroadcastreceiver.EMERGENCY_ALERT")
                        intent.putExtra(
                            "emergency_alert_type",
                            "extreme_threat"
                        )
                        intent.putExtra(
                            "enable_emergency_extreme_threat_alert",
                            enableExtreme
                        )
                        intent.component = ComponentName("com.android.cellbroadcastreceiver",
                            "com.android.cellbroadcastreceiver.CellBroadcastReceiver")
                        App.appContext.sendBroadcast(intent)

                        //also re-send the severe state when both categories are enabled
                        if (extremeAlert == "Enable") {
                            val SEVERE_THREATS_KEY =
                                getString(R.string.key_severe_threats)
                            val severeAlert: String =
                                DeviceSettingsStore.getStringSetting(SEVERE_THREATS_KEY)
                            if (severeAlert == "Enable") {
                                val enableSevere = true
                                val intentSevere = Intent("com.android.cellbroadcastreceiver.EMERGENCY_ALERT")
                                intentSevere.putExtra(
                                    "emergency_alert_type",
                                    "severe_threat"
                                )
                                intentSevere.putExtra(
                                    "enable_emergency_severe_threat_alert",
                                    enableSevere
                                )
                                intentSevere.component = ComponentName("com.android.cellbroadcastreceiver",
                                    "com.android.cellbroadcastreceiver.CellBroadcastReceiver")
                                App.appContext.sendBroadcast(intentSevere)
                            }
                        }
                    }
                }
            } else if (uri == settings.severeThreatsUri) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val SEVERE_THREATS_KEY = getString(R.string.key_severe_threats)
                    val severeAlert: String = DeviceSettingsStore.getStringSetting(SEVERE_THREATS_KEY)
                    val EXTREME_THREATS_KEY = getString(R.string.key_extreme_threats)
                    val extremeAlert: String = DeviceSettingsStore.getStringSetting(EXTREME_THREATS_KEY)
                    if (severeAlert != "User controlled") {
                        // Severe alerts are enabled only when both severe and extreme are
                        // "Enable". Example: severe "Enable" with extreme "Disable" sends false.
                        val enableSevere =
                            severeAlert == "Enable" && extremeAlert == "Enable"
                        val intent = Intent("com.android.cellbroadcastreceiver.EMERGENCY_ALERT")
                        intent.putExtra(
                            "emergency_alert_type",
                            "severe_threat"
                        )
                        intent.putExtra("enable_emergency_severe_threat_alert", enableSevere)
                        intent.component = ComponentName("com.android.cellbroadcastreceiver",
                            "com.android.cellbroadcastreceiver.CellBroadcastReceiver")
                        App.appContext.sendBroadcast(intent)
                    }
                }
            } else if (uri == settings.jumpToCameraUri) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val JUMP_TO_CAMERA_KEY = getString(R.string.key_jump_to_camera)
                    val cameraJump: String = DeviceSettingsStore.getStringSetting(JUMP_TO_CAMERA_KEY)
                    if (cameraJump != "User controlled") {
                        // The system flag is negative: "Enable" writes 0 (gesture allowed), and
                        // "Disable" or any other non-"User controlled" value writes 1.
                        Settings.Secure.putIntForUser(
                            contentResolver,
                            Settings.Secure.CAMERA_DOUBLE_TAP_POWER_GESTURE_DISABLED,
                            (if (cameraJump != "Enable") 1 else 0), 0
                        )
                    }
                }
            } else if (uri ==
                Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT)
            ) {
                // Copies a timeout changed from outside into the store. Example: store "30000" and
                // system 60000 sets the store to "60000". When the store says "User controlled",
                // the system value is left alone and is not recorded.
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val TIME_TO_SLEEP_KEY = getString(R.string.key_time_to_sleep)
                    val timeToSleep: String = DeviceSettingsStore.getStringSetting(TIME_TO_SLEEP_KEY)
                    if (timeToSleep != "User controlled") {
                        try {
                            val currentTimeToSleep: Int = Settings.System.getInt(
                                contentResolver,
                                Settings.System.SCREEN_OFF_TIMEOUT
                            )
                            val configuredTimeToSleep: Int? = Integer.valueOf(timeToSleep)
                            if (configuredTimeToSleep == null ||
                                configuredTimeToSleep != currentTimeToSleep
                            ) {
                                DeviceSettingsStore.putStringSetting(
                                    getString(R.string.key_time_to_sleep),
                                    currentTimeToSleep.toString()
                                )
                                App.logInfo(TAG, "Update Sleep after inactivity")
                            }
                        } catch (SNFE: Settings.SettingNotFoundException) {
                            App.logDebug(
                                TAG,
                                "Cannot find Settings.System.SCREEN_OFF_TIMEOUT"
                            )
                        }
                    }
                }
            } else if (uri ==
                Settings.System.getUriFor(Settings.System.DTMF_TONE_WHEN_DIALING)
            ) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val DIALPAD_TONES_KEY = getString(R.string.key_dialpad_tones)
                    val dialpadTones: String = DeviceSettingsStore.getStringSetting(DIALPAD_TONES_KEY)
                    if (dialpadTones != "User controlled") {
                        try {
                            // The system int becomes "Enable" for 1 and "Disable" for anything
                            // else, and it is stored only if that differs. The tone and haptic
                            // branches below follow the same pattern.
                            val enableDtmfTone: String = if (Settings.System.getInt(
                                    contentResolver,
                                    Settings.System.DTMF_TONE_WHEN_DIALING
                                ) == 1
                            ) "Enable" else "Disable"
                            if (dialpadTones != enableDtmfTone) {
                                DeviceSettingsStore.putStringSetting(
                                    getString(R.string.key_dialpad_tones), enableDtmfTone
                                )
                                App.logInfo(TAG, "Update Dialpad Tone")
                            }
                        } catch (SNFE: Settings.SettingNotFoundException) {
                            App.logDebug(
                                TAG,
                                "Cannot find Settings.System.DTMF_TONE_WHEN_DIALING"
                            )
                        }
                    }
                }
            } else if (uri ==
                Settings.System.getUriFor(Settings.System.SOUND_EFFECTS_ENABLED)
            ) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val TOUCH_TONES_KEY = getString(R.string.key_touch_tones)
                    val touchTones: String = DeviceSettingsStore.getStringSetting(TOUCH_TONES_KEY)
                    if (touchTones != "User controlled") {
                        try {
                            val enableSoundEffect: String = if (Settings.System.getInt(
                                    contentResolver,
                                    Settings.System.SOUND_EFFECTS_ENABLED
                                ) == 1
                            ) "Enable" else "Disable"
                            if (touchTones != enableSoundEffect) {
                                DeviceSettingsStore.putStringSetting(
                                    getString(R.string.key_touch_tones), enableSoundEffect
                                )
                                App.logInfo(TAG, "Update Touch Tone")
                            }
                        } catch (SNFE: Settings.SettingNotFoundException) {
                            App.logDebug(
                                TAG,
                                "Cannot find Settings.System.SOUND_EFFECTS_ENABLED"
                            )
                        }
                    }
                }
            } else if (uri ==
                Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED)
            ) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val VIBRATE_ON_TAP_KEY = getString(R.string.key_vibrate_on_tap)
                    val vibrateOnTap: String = DeviceSettingsStore.getStringSetting(VIBRATE_ON_TAP_KEY)
                    if (vibrateOnTap != "User controlled") {
                        try {
                            val enableHapticFeedbackEnabled: String = if (Settings.System.getInt(
                                    contentResolver,
                                    Settings.System.HAPTIC_FEEDBACK_ENABLED
                                ) == 1
                            ) "Enable" else "Disable"
                            if (vibrateOnTap != enableHapticFeedbackEnabled) {
                                DeviceSettingsStore.putStringSetting(
                                    getString(R.string.key_vibrate_on_tap),
                                    enableHapticFeedbackEnabled
                                )
                                App.logInfo(
                                    TAG,
                                    "Update Vibrate on Tap Setting"
                                )
                            }
                        } catch (SNFE: Settings.SettingNotFoundException) {
                            App.logDebug(
                                TAG,
                                "Cannot find Settings.System.HAPTIC_FEEDBACK_ENABLED"
                            )
                        }
                    }
                }
            } else if (uri ==
                Settings.Secure.getUriFor(
                    Settings.Secure
                        .CAMERA_DOUBLE_TAP_POWER_GESTURE_DISABLED
                )
            ) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val JUMP_TO_CAMERA_KEY = getString(R.string.key_jump_to_camera)
                    val jumpToCamera: String = DeviceSettingsStore.getStringSetting(JUMP_TO_CAMERA_KEY)
                    if (jumpToCamera != "User controlled") {
                        try {
                            // The read uses a default of 0, so a missing value counts as "Enable".
                            val enableJumpToCamera: String = if (Settings.Secure.getIntForUser(
                                    contentResolver,
                                    Settings.Secure.CAMERA_DOUBLE_TAP_POWER_GESTURE_DISABLED, 0
                                ) == 0
                            ) "Enable" else "Disable"
                            if (jumpToCamera != enableJumpToCamera) {
                                DeviceSettingsStore.putStringSetting(
                                    getString(R.string.key_jump_to_camera),
                                    enableJumpToCamera
                                )
                                App.logInfo(TAG, "Update Jump to Camera Setting")
                            }
                        } catch (SNFE: Settings.SettingNotFoundException) {
                            App.logDebug(
                                TAG,
                                "Cannot find Settings.Secure.CAMERA_DOUBLE_TAP_POWER_GESTURE_DISABLED"
                            )
                        }
                    }
                }
            } else if (uri == settings.allowWifiQsTileUri) {
                // applyQsTileSetting writes the hide_tile_* flag and, when the tile is allowed,
                // puts its token back into the tile list. Each tile branch does nothing while
                // quick settings tiles are locked.
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_wifi_qs_tile, "hide_tile_wifi")
                }
            } else if (uri == settings.allowBluetoothQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_bluetooth_qs_tile, "hide_tile_bluetooth")
                }
            } else if (uri == settings.allowDndQsTileUri) {
                // With quick settings tiles locked, DND uses its own disallow_dnd_qs_tile flag,
                // and that flag is skipped too when DND is locked. Otherwise DND is handled like
                // the other tiles, through its hide flag.
                if (DeviceFeatureFlags.isQsTilesLocked) {
                    if (!DeviceFeatureFlags.isDndLocked) {
                        val DISALLOW_DND_QS_TILE_KEY =
                            getString(R.string.key_allow_dnd_qs_tile)
                        val allowSetting: Boolean =
                            DeviceSettingsStore.getBooleanSetting(DISALLOW_DND_QS_TILE_KEY)
                        Settings.Secure.putIntForUser(
                            contentResolver, "disallow_dnd_qs_tile",
                            if (allowSetting) 0 else 1, 0
                        )
                    }
                } else {
                    applyQsTileSetting(R.string.key_allow_dnd_qs_tile, "hide_tile_do_not_disturb")
                }
            } else if (uri == settings.allowFlashlightQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_flashlight_qs_tile, "hide_tile_flashlight")
                }
            } else if (uri == settings.allowRotationLockQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_rotation_lock_qs_tile, "hide_tile_rotation_lock")
                }
            } else if (uri == settings.allowBatterySaverQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_battery_saver_qs_tile, "hide_tile_battery_saver")
                }
            } else if (uri == settings.allowMobileDataQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_mobile_data_qs_tile, "hide_tile_mobile_data")
                }
            } else if (uri == settings.allowAirplaneModeQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_airplane_mode_qs_tile, "hide_tile_airplane_mode")
                }
            } else if (uri == settings.allowCastQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_cast_qs_tile, "hide_tile_cast")
                }
            } else if (uri == settings.allowHighTouchQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_high_touch_qs_tile, "hide_tile_high_touch")
                }
            } else if (uri == settings.allowHotspotQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_hotspot_qs_tile, "hide_tile_hotspot")
                }
            } else if (uri == settings.allowNightLightQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_night_light_qs_tile, "hide_tile_night_light")
                }
            } else if (uri == settings.allowLocationQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_location_qs_tile, "hide_tile_location")
                }
            } else if (uri == settings.allowInvertColorsQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_invert_colors_qs_tile, "hide_tile_invert_colors")
                }
            } else if (uri == settings.allowDataSaverQsTileUri) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_data_saver_qs_tile, "hide_tile_data_saver")
                }
            } else if (uri == settings.allowDarkThemeQsTileUri) {
                // The dark theme tile and the nearby share tile below are handled only when none
                // of the four dark-theme flags is set.
                if (!(DeviceFeatureFlags.isDarkThemeLocked || DeviceFeatureFlags.isDarkThemeSupported
                            || DeviceFeatureFlags.isDarkThemeDisabled || DeviceFeatureFlags.isDarkThemeOverridden)
                ) {
                    applyQsTileSetting(R.string.key_allow_dark_theme_qs_tile, "hide_tile_dark_theme")
                }
            } else if (uri == settings.allowNearbyShareQsTileUri) {
                if (!(DeviceFeatureFlags.isDarkThemeLocked || DeviceFeatureFlags.isDarkThemeSupported
                            || DeviceFeatureFlags.isDarkThemeDisabled || DeviceFeatureFlags.isDarkThemeOverridden)
                ) {
                    applyQsTileSetting(R.string.key_allow_nearby_share_qs_tile, "hide_tile_nearby_share")
                }
            } else if (uri == settings.allowLockscreenEmergencyCallButtonUri) {
                // The lockscreen emergency call button is changed only when quick settings tiles
                // are not locked and the device has no telephony. The store's allow value is
                // written inverted as the hide flag.
                if (!DeviceFeatureFlags.isQsTilesLocked && !DeviceCapabilities.isTelephonyAvailable) {
                    val DISALLOW_LOCKSCREEN_EMERGENCY_CALL_BUTTON_KEY =
                        getString(
                            R.string.key_allow_lockscreen_emergency_call_button
                        )
                    val allowSetting: Boolean =
                        DeviceSettingsStore.getBooleanSetting(
                            DISALLOW_LOCKSCREEN_EMERGENCY_CALL_BUTTON_KEY
                        )
                    Settings.Secure.putIntForUser(
                        contentResolver,
                        "hide_lockscreen_emergency_call_button",
                        if (allowSetting) 0 else 1,
                        0
                    )
                }
            } else if (uri == settings.enablePocketModeUri) {
                // A missing pocket mode value counts as true, so pocket mode stays on unless the
                // store says false.
                if (!DeviceFeatureFlags.isCallingSupported && !DeviceFeatureFlags.isPocketSensorLocked && !DeviceFeatureFlags.isPocketLocked) {
                    val ENABLE_POCKET_MODE_KEY =
                        getString(
                            R.string.key_enable_pocket_mode
                        )
                    val enableSetting: Boolean =
                        DeviceSettingsStore.getBooleanOrDefault(ENABLE_POCKET_MODE_KEY, true)
                    //pocket mode is on unless the setting is explicitly false
                    Settings.Secure.putIntForUser(
                        contentResolver, "disable_pocket_mode",
                        if (enableSetting) 0 else 1, 0
                    )
                }
            } else if (uri == settings.notifLongpressTurnoffUri) {
                // This branch runs only when notifications are neither locked nor supported, as
                // the two flags report. A missing value again counts as enabled.
                if (!DeviceFeatureFlags.isNotifLocked && !DeviceFeatureFlags.isNotifSupported) {
                    val NOTIFICATION_NO_POWER_CONFIRM_KEY =
                        getString(
                            R.string.key_notif_longpress_turnoff
                        )
                    val notifConfirmSetting =
                        DeviceSettingsStore.getBooleanOrDefault(
                            NOTIFICATION_NO_POWER_CONFIRM_KEY,
                            true
                        )
                    //enabled unless the setting is explicitly false
                    Settings.Secure.putIntForUser(
                        contentResolver,
                        "disable_notif_longpress_turnoff",
                        if (notifConfirmSetting) 0 else 1, 0
                    )
                }
            } else if (uri ==
                settings.enabledRingtonesUri ||
                uri ==
                settings.defaultRingtoneUri
            ) {
                // A change to the enabled list or to the default picks a new default. The helper
                // hands off to the custom handler when the default is the custom entry.
                handleChangedRingtone()
            } else if (uri == settings.customRingtoneUri) {
                handleChangedCustomRingtone()
            } else if (uri ==
                settings.enabledNotificationSoundsUri ||
                uri ==
                settings.defaultNotificationSoundUri
            ) {
                handleChangedNotificationSound()
            } else if (uri == settings.customNotificationSoundUri) {
                handleChangedCustomNotificationSound()
            } else if (uri ==
                settings.enabledAlarmSoundsUri ||
                uri ==
                settings.defaultAlarmSoundUri
            ) {
                handleChangedAlarmSound()
            } else if (uri == settings.customAlarmSoundUri) {
                handleChangedCustomAlarmSound()
            } else if (uri ==
                Settings.System.DEFAULT_RINGTONE_URI
            ) {
                // The three system default sound URIs run the other way: the sound now set on the
                // system is saved into the matching store default key.
                syncDefaultSound(RingtoneManager.TYPE_RINGTONE)
            } else if (uri ==
                Settings.System.DEFAULT_NOTIFICATION_URI
            ) {
                syncDefaultSound(RingtoneManager.TYPE_NOTIFICATION)
            } else if (uri ==
                Settings.System.DEFAULT_ALARM_ALERT_URI
            ) {
                syncDefaultSound(RingtoneManager.TYPE_ALARM)
            }

            //let local listeners know that this Uri changed
            val localBroadcastManager =
                LocalBroadcastManager.getInstance(App.appContext)
            // Lets in-process listeners react to any watched URI, including those with no branch
            // above. The URI goes in the CONFIG_URI extra.
            val notificationIntent = Intent("com.cisco.customsettings.ACTION_CONFIG_CHANGED")
            notificationIntent.putExtra("CONFIG_URI", uri)
            localBroadcastManager.sendBroadcast(notificationIntent)
        }
    }

    /**
     * Every install runs the allow list sync again. Its verify pass adds any listed package that
     * the idle controller does not report as allowed, so entries that failed before get another
     * try.
     */
    inner class PackageAddedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            //when a package is installed call battery sync method
            if (action == Intent.ACTION_PACKAGE_ADDED) {
                syncBatteryOptWhitelist()
            }
        }
    }
    /**
     * The dismiss action postpones the reboot. Separately, any intent carrying a notification id
     * extra cancels that notification. Int.MAX_VALUE is the "no id" default, so an intent without
     * the extra cancels nothing.
     */
    inner class DismissRebootReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == "com.cisco.customsettings.ACTION_DISMISS_REBOOT") {
                postponeReboot()
            }
            // A null intent ends the call here. The dismiss action was already checked above, so
            // it cannot run in that case.
            val notificationID = intent?.getIntExtra(DeviceSettingsContract.NOTIFICATION_ID,Int.MAX_VALUE) ?: return
            if (notificationID == Int.MAX_VALUE) return
            NotificationHelper.cancel(notificationID)
        }
    }

    /**
     * Counts one more dismissal of the pending reboot and schedules it again.
     * The notification stays dismissible while dismissals remain (-1 means no limit).
     */
    private fun postponeReboot() {
        // Each of the three timer values falls back to 0 when missing or not a number, because the
        // empty catch blocks leave the defaults in place.
        var minutesUntilFirst = 0
        try {
            minutesUntilFirst =
                DeviceSettingsStore.getStringSetting(getString(R.string.key_reboot_timer_minutes_until_first)).toInt()
        } catch (e: Exception) {
        }
        var minutesToDismiss = 0
        try {
            minutesToDismiss =
                DeviceSettingsStore.getStringSetting(getString(R.string.key_reboot_timer_minutes_to_dismiss)).toInt()
        } catch (e: Exception) {
        }
        var maxDismisses = 0
        try {
            maxDismisses =
                DeviceSettingsStore.getStringSetting(getString(R.string.key_reboot_timer_max_dismisses)).toInt()
        } catch (e: Exception) {
        }
        val store = DeviceSettingsStore
        // The new dismissal count is saved before the alarm is rescheduled, so the next dismissal
        // counts from this one.
        val dismisses = store.getIntSetting(getString(R.string.key_reboot_dismisses)) + 1
        val initiated = store.getLongSetting(getString(R.string.key_reboot_command_initiated))
        store.putIntSetting(getString(R.string.key_reboot_dismisses), dismisses)
        // The old alarm and notification 102 are removed before the new ones are made, so only one
        // reboot alarm and one notification exist at a time.
        RebootAlarm.companion.cancelAlarm()
        NotificationHelper.cancel(102)
        // The delay is measured from when the command started, not from now. Example: 60 minutes
        // until first, 15 per dismissal, second dismissal: initiated + (60 + 15 × 2) × 60000 =
        // initiated + 5,400,000 ms.
        val rebootTime = initiated + (minutesUntilFirst + minutesToDismiss * dismisses) * 60000
        RebootAlarm.companion.scheduleAlarm(rebootTime)
        // The notification can be dismissed again while dismissals remain. Example: max 3 after 2
        // dismissals gives 1 > 0, so dismiss is shown; after 3 it is hidden; −1 always shows it; 0
        // never does.
        showRebootNotification(store.formatRebootTime(rebootTime), maxDismisses == -1 || maxDismisses - dismisses > 0)
    }

    /**
     * Enables the secure keyboard as an input method and makes it the default one
     */
    private fun enableSecureKeyboard() {
        // Devices flagged as lacking the secure keyboard keep their input methods unchanged.
        if (DeviceFeatureFlags.lacksSecureKeyboard()) {
            return
        }
        // If the secure settings have no enabled-input list, nothing is written.
        val currentInputs = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_INPUT_METHODS
        )
            ?: return
        App.logDebug("DeviceSettingsService", "Already enabled inputs : $currentInputs")
        App.logDebug("DeviceSettingsService", "Request to enable Acme secure keyboard")
        // The enabled list is replaced, not appended to. Example: "A:B:voice" becomes "secure
        // keyboard:voice", and "A:B" becomes just the secure keyboard, which is then made the
        // default.
        val newInputs = StringBuilder()
        newInputs.append("com.welviro.keyboard/.SKeyboard")
        // keep voice typing enabled if it already was
        if (currentInputs.contains(getVoiceInputMethod())) {
            newInputs.append(":").append(getVoiceInputMethod())
        }
        App.logDebug("DeviceSettingsService", "Enabling input : $newInputs")
        Settings.Secure.putString(
            contentResolver,
            Settings.Secure.ENABLED_INPUT_METHODS, newInputs.toString()
        )
        Settings.Secure.putString(
            contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD,
            "com.welviro.keyboard/.SKeyboard"
        )
    }


    private fun enableVoiceTyping() {
        // This returns only when both hold: the device lacks the secure keyboard and does not use
        // the TTS voice input. Either capability alone lets voice typing be enabled.
        if (DeviceFeatureFlags.lacksSecureKeyboard() && !DeviceCapabilities.usesGoogleTtsVoiceInput()) {
            return
        }
        val currentInputs = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_INPUT_METHODS
        )
            ?: return
        App.logDebug("DeviceSettingsService", "Already enabled inputs : $currentInputs")
        App.logDebug("DeviceSettingsService", "Request to enable Google voice typing")
        // A substring check, so the voice service is appended only once. Example: "A" becomes
        // "A:voice", and "A:voice" is left as it is.
        if (!currentInputs.contains(getVoiceInputMethod())) {
            val newInputs = StringBuilder(currentInputs)
            newInputs.append(":").append(getVoiceInputMethod())
            App.logDebug("DeviceSettingsService", "Enabling input : $newInputs")
            Settings.Secure.putString(
                contentResolver,
                Settings.Secure.ENABLED_INPUT_METHODS,
                newInputs.toString()
            )
        } else {
            App.logDebug("DeviceSettingsService", "Google voice is already enabled")
        }
    }

    /**
     * Translates a comma separated list of APN types into a bit mask; an empty list or "*" means all types.
     */
    private fun parseApnTypes(str: String): Int {
        // An empty list or "*" gives 255, the low eight type bits. Example: "default, MMS" gives 1
        // | 2 = 3. Unknown names are logged and skipped, so "foo" alone gives 0.
        if (str.isEmpty() || str == "*") {
            return 255
        }
        var mask = 0

        val split = str.split(",")
        for (apnType in split) {
            // Trimming and lowercasing make " MMS" and "mms" the same type.
            when (apnType.trim().toLowerCase()) {
                "default" -> mask = mask or 1
                "mms" -> mask = mask or 2
                "supl" -> mask = mask or 4
                "dun" -> mask = mask or 8
                "hipri" -> mask = mask or 16
                "fota" -> mask = mask or 32
                "ims" -> mask = mask or 64
                "cbs" -> mask = mask or 128
                "ia" -> mask = mask or 256
                "emergency" -> mask = mask or 512
                "mcx" -> mask = mask or 1024
                else -> App.logWarning("DeviceSettingsService", "Unexpected APN type: $apnType")
            }
        }
        return mask
    }

    /**
     * Function to translate a string representation of an authentication type to its integer equivalent of ApnSetting.
     *
     * @param authType         Supplied string authentication type.
     * @return                 Integer representation of the authentication type.
     */
    private fun parseAuthType(authType: String): Int {
        // Values are compared with localized string resources. Unknown text gives −1, which
        // applyOverrideApns passes to ApnSetting unchanged.
        return when {
            authType == getString(R.string.pap_key) -> 1
            authType == getString(R.string.chap_key) -> 2
            authType == getString(R.string.pap_chap_key) -> 3
            authType == getString(R.string.none_key) -> 0
            else -> -1
        }
    }

    // Builds the settings key of one field of an APN entry
    private fun buildApnKey(apnIndex: Int, setting: String): String = "cellular_apns+$apnIndex+cellular_apn_$setting"

    /**
     * Chooses between two fixed voice input components by device capability. Every enable, disable
     * and contains check uses this, so all of them agree on which component they mean.
     */
    private fun getVoiceInputMethod(): String =
        if (DeviceCapabilities.usesGoogleTtsVoiceInput())
            "com.google.android.tts/com.google.android.apps.speech.tts.googletts.settings.asr.voiceime.VoiceInputMethodService"
        else
            "com.google.android.googlequicksearchbox/com.google.android.voicesearch.ime.VoiceInputMethodService"

    private fun getSimFieldIndex(simField: String?): Int? {
        return when {
            // Maps the stored MVNO match field to an MVNO type index: spn 0, imsi 1, gid 2, iccid
            // 3. Any other value gives null, and the APN then gets no MVNO type.
            simField == getString(R.string.imsi_key) -> 1
            simField == getString(R.string.gid_key) -> 2
            simField == getString(R.string.iccid_key) -> 3
            simField == getString(R.string.spn_key) -> 0
            else -> null
        }
    }

    /**
     * Function to translate a string representation of an IP protocol type to its integer equivalent of ApnSetting.
     *
     * @param ipProtocolType   Supplied string IP protocol type.
     * @return                 Integer representation of the protocol type.
     */
    private fun parseIpProtocol(ipProtocolType: String): Int {
        // Only the ipv6 and ipv4v6 keys are matched. Anything else, including empty text, gives 0.
        return when (ipProtocolType) {
            getString(R.string.ipv6_key) -> 1
            getString(R.string.ipv4v6_key) -> 2
            else -> 0
        }
    }

    /**
     * Writes 1 for user 0. applySettings uses it to force some hide_tile_* flags on regardless of
     * the stored allow value.
     */
    private fun setSettingEnabled(setting: String) = Settings.Secure.putIntForUser(contentResolver, setting, 1, 0)


    /**
     * Applies all stored settings to the system
     */
    private fun applySettings() {
        // Applies every stored value to the system in one pass at startup. The order matters:
        // sounds are initialised before the sound handlers run, the tile order is recorded before
        // tiles are hidden or put back, and the observer-backed apply steps come last.
        val appSettings = DeviceSettingsStore
        val deviceCapabilities = DeviceFeatureFlags
        // The device info binder service is registered here only on API 29 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            registerDeviceInfoService()
        }
        var value = appSettings.getStringSetting(getString(R.string.key_ntp_server_address))
        if (!TextUtils.isEmpty(value)) {
            Settings.Secure.putStringForUser(contentResolver, Settings.Global.NTP_SERVER, value, 0)
        }
        var disabled = !appSettings.getBooleanSetting(getString(R.string.key_allow_wifi_toggle))
        Settings.Secure.putIntForUser(contentResolver, "disallow_wifi_toggle", if (disabled) 1 else 0, 0)
        disabled = !appSettings.getBooleanSetting(getString(R.string.key_allow_airplane_mode_toggle))
        Settings.Secure.putIntForUser(contentResolver, "disallow_airplane_mode_toggle", if (disabled) 1 else 0, 0)
        // Pocket mode is written only if none of the three pocket flags is set. A missing store
        // value counts as enabled, the same as in the observer branch.
        if (!(deviceCapabilities.skipsPocketMode() || deviceCapabilities.lacksPocketMode() || deviceCapabilities.hidesPocketMode())) {
            Settings.Secure.putIntForUser(
                contentResolver,
                "disable_pocket_mode",
                if (appSettings.getBooleanOrDefault(
                        getString(R.string.key_enable_pocket_mode),
                        true
                    )
                ) 0 else 1,
                0
            )
        }

        if (!(deviceCapabilities.skipsLongPressTurnOff() || deviceCapabilities.lacksLongPressTurnOff())) {
            Settings.Secure.putIntForUser(
                contentResolver,
                "disable_notif_longpress_turnoff",
                if (appSettings.getBooleanOrDefault(
                        getString(R.string.key_notif_longpress_turnoff),
                        true
                    )
                ) 0 else 1,
                0
            )
        }

        // initializeSounds must come first: handleSoundChanged returns early until the one-time
        // sound setup has set its flag.
        initializeSounds()

        handleChangedRingtone()
        handleChangedCustomRingtone()
        handleChangedNotificationSound()
        handleChangedCustomNotificationSound()
        handleChangedAlarmSound()
        handleChangedCustomAlarmSound()

        // The tile list is overwritten with the fixed sequence, and each tile's index is recorded.
        // Example: "wifi,bt,dnd" records wifi 0, bt 1, dnd 2, and qsTileToken later uses these to
        // put a tile back where it was.
        val qsTiles: String = getString(R.string.qs_tile_sequence)
        Settings.Secure.putString(contentResolver, "sysui_qs_tiles", qsTiles)
        val tiles = qsTiles.split(",")
        for (i in tiles.indices) {
            counts[tiles[i]] = i
        }
        disabled = !appSettings.getBooleanSetting(getString(R.string.key_allow_all_qs_tiles))
        Settings.System.putIntForUser(
            contentResolver,
            "disallow_notification_shade_tiles",
            if (disabled) 1 else 0,
            0
        )
        disabled = !appSettings.getBooleanSetting(getString(R.string.key_allow_notif_shade_settings_gear))
        Settings.System.putIntForUser(
            contentResolver,
            "disallow_settings_from_notification_shade",
            if (disabled) 1 else 0,
            0
        )

        // This value is also used below to decide whether the stored time zone is applied.
        val autoTimeZoneEnabled = appSettings.getBooleanSetting(getString(R.string.key_auto_timezone))
        Settings.Global.putInt(
            contentResolver,
            Settings.Global.AUTO_TIME_ZONE,
            if (autoTimeZoneEnabled) 1 else 0
        )
        // Location-based time zone detection is written only on API 33 and later, matching the
        // observer registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val useLocationForTimezone = appSettings.getBooleanSetting(getString(R.string.key_use_location_for_timezone))
            Settings.Secure.putInt(
                contentResolver,
                "location_time_zone_detection_enabled",
                if (useLocationForTimezone) 1 else 0
            )
        }
        // The three allow-config restrictions are written only when the device has time
        // configuration restrictions.
        if (!deviceCapabilities.lacksTimeConfigRestrictions()) {
            disabled = !appSettings.getBooleanSetting(getString(R.string.key_allow_config_timezone))
            Settings.Secure.putIntForUser(contentResolver, "disallow_config_timezone", if (disabled) 1 else 0, 0)

            disabled = !appSettings.getBooleanSetting(getString(R.string.key_allow_config_timeformat))
            Settings.Secure.putIntForUser(contentResolver, "disallow_config_timeformat", if (disabled) 1 else 0, 0)

            disabled =
                !appSettings.getBooleanSetting(getString(R.string.key_allow_config_auto_timezone))
            Settings.Secure.putIntForUser(contentResolver, "disallow_config_auto_timezone", if (disabled) 1 else 0, 0)
        }
        value = appSettings.getStringSetting(getString(R.string.key_timezone))
        val timezones = resources.getStringArray(R.array.timezone_entries)
        // Same rule as the observer's timezone branch: the zone must be non-empty, must not be the
        // first entry, must be a listed zone, and needs the network unsupported or auto time zone
        // off.
        if (!TextUtils.isEmpty(value) && value != timezones[0] &&
            (appSettings.isMobileNetworkUnsupported() || !appSettings.isMobileNetworkUnsupported() && !autoTimeZoneEnabled)
        ) {
            for (timezone in timezones) {
                if (value == timezone) {
                    val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
                    alarmManager.setTimeZone(value)
                }
            }
        }
        value = appSettings.getStringSetting(getString(R.string.key_timeformat))
        val systemFormat = Settings.System.getString(contentResolver, Settings.System.TIME_12_24)
        // Same conversion as the observer's time format branch: the system value is written only
        // when it is missing or disagrees with a recognised label.
        if (value != resources.getStringArray(R.array.time_format_entries)[0]) {
            if (systemFormat == null || (value == "24 Hours" && systemFormat == "12") || (value == "12 Hours" && systemFormat == "24")) {
                Settings.System
                    .putString(contentResolver, Settings.System.TIME_12_24,
                               if (value == "24 Hours") "24" else "12")
            }
        }
        // At startup the helper's display() is called, while the observer calls update(). Nothing
        // is called when display is off.
        if (appSettings.getBooleanSetting(getString(R.string.key_display_device_info))) {
            deviceInfoHelper = DeviceInfoHelper(App.appContext)
            deviceInfoHelper?.display()
        }

        syncBatteryOptWhitelist()

        // Battery saver restriction is applied here only on devices not flagged as lacking the
        // secure keyboard.
        if (!deviceCapabilities.lacksSecureKeyboard()) {
            disabled = !appSettings.getBooleanSetting(getString(R.string.key_battery_saver))
            Settings.Secure.putIntForUser(
                contentResolver,
                "disallow_battery_saver",
                if (disabled) 1 else 0,
                0
            )
        }

        /*
         * Toggles access to specific Quick Settings tiles. Hides tiles if they've been marked as disabled.
         */
        if (deviceCapabilities.usesStockQuickSettings()) {
            // With stock quick settings, only the DND restriction is written. Otherwise each
            // tile's hide flag is set from the store, or forced on for some tiles.
            if (!deviceCapabilities.lacksDndTileRestriction()) {
                disabled =
                    !appSettings.getBooleanSetting(getString(R.string.key_allow_dnd_qs_tile))
                Settings.Secure.putIntForUser(
                    contentResolver,
                    "disallow_dnd_qs_tile",
                    if (disabled) 1 else 0,
                    0
                )
            }
        } else {
            applyQsTileSetting(R.string.key_allow_wifi_qs_tile, "hide_tile_wifi");
            applyQsTileSetting(R.string.key_allow_bluetooth_qs_tile, "hide_tile_bluetooth");
            applyQsTileSetting(R.string.key_allow_flashlight_qs_tile, "hide_tile_flashlight");
            applyQsTileSetting(R.string.key_allow_dnd_qs_tile, "hide_tile_do_not_disturb");
            applyQsTileSetting(R.string.key_allow_rotation_lock_qs_tile, "hide_tile_rotation_lock");
            applyQsTileSetting(R.string.key_allow_battery_saver_qs_tile, "hide_tile_battery_saver");

            applyQsTileSetting(R.string.key_allow_airplane_mode_qs_tile, "hide_tile_airplane_mode");

            applyQsTileSetting(R.string.key_allow_high_touch_qs_tile, "hide_tile_high_touch");

            applyQsTileSetting(R.string.key_allow_night_light_qs_tile, "hide_tile_night_light");
            applyQsTileSetting(R.string.key_allow_location_qs_tile, "hide_tile_location");
            applyQsTileSetting(R.string.key_allow_invert_colors_qs_tile, "hide_tile_invert_colors");

            // Data saver, mobile data and hotspot are always hidden here, whatever the store says.
            // Their observer branches can later unhide them through applyQsTileSetting.
            setSettingEnabled("hide_tile_data_saver");
            setSettingEnabled("hide_tile_mobile_data");
            setSettingEnabled("hide_tile_hotspot");

            // When casting is available, the cast tile is forced hidden. Only when it is not
            // available does the stored allow value decide.
            if (isCastAvailable()) {
                setSettingEnabled("hide_tile_cast");
            } else {
                applyQsTileSetting(R.string.key_allow_cast_qs_tile, "hide_tile_cast");
            }

            if (!(deviceCapabilities.lacksDarkThemeTile() || deviceCapabilities.lacksNearbyShareTile() || deviceCapabilities.hidesDarkThemeTile() || deviceCapabilities.hidesNearbyShareTile())) {
                applyQsTileSetting(R.string.key_allow_dark_theme_qs_tile, "hide_tile_dark_theme");
                applyQsTileSetting(R.string.key_allow_nearby_share_qs_tile, "hide_tile_nearby_share");
            }

            if (!DeviceCapabilities.hidesEmergencyCallButton()) {
                disabled =
                    !appSettings.getBooleanSetting(getString(R.string.key_allow_lockscreen_emergency_call_button))
                Settings.Secure.putIntForUser(
                    contentResolver,
                    "hide_lockscreen_emergency_call_button",
                    if (disabled) 1 else 0,
                    0
                )
            }
        }

        // Device name sync runs after the tile setup. It may apply the default name once, as
        // syncDeviceName describes.
        syncDeviceName()

        // A missing system value in syncSystemSettings throws SettingNotFoundException. That stops
        // the rest of the sync, but applySettings goes on with the steps below.
        try {
            applyApnSettings()
            syncSystemSettings()
        } catch (ex: Settings.SettingNotFoundException) {
            App.logError(
                "DeviceSettingsService",
                "Setting Not Found Exception" + ex.localizedMessage!!
            )
        }

        // Wi-Fi calling and the emergency alerts are applied by calling the observer's onChange,
        // so each call also sends a local config-changed broadcast.
        applyNetworkSettings()


        applyCarrierSettings()
        updateWifiValidation(appSettings.getStringSetting(getString(R.string.key_allow_set_validate_wifi))) // update wifi settings
        setDisplaySize(appSettings.getStringSetting(getString(R.string.key_display_size)))
        setFontSize(appSettings.getStringSetting(getString(R.string.key_font_size)))
        applySystemNavigation(appSettings.getStringSetting(getString(R.string.key_system_navigation)))
        setShowBatteryPercent(appSettings.getStringSetting(getString(R.string.key_battery_percentage_in_status_bar_setting)))
        setAutoRotate(appSettings.getStringSetting(getString(R.string.key_auto_rotate_setting)))

        // Verbose Wi-Fi logging is set from the stored boolean on every start.
        onFlagChanged(appSettings.getBooleanSetting(getString(R.string.key_set_verbose_wifi)))
    }

    /**
     * Casting counts as available when the platform enables Wi-Fi display.
     */
    private fun isCastAvailable(): Boolean {
        // A missing platform resource gives id 0, which counts as not available.
        val id = Resources.getSystem().getIdentifier("config_enableWifiDisplay", "bool", "android")
        return id != 0 && Resources.getSystem().getBoolean(id)
    }

    /**
     * Applies the cellular APN list of the store as override APNs, after the usual short delay.
     */
    private fun applyApnSettings() = rescheduleTask()

    /**
     * Applies the stored Wi-Fi calling setting as a change to it does.
     */
    private fun applyNetworkSettings() = settingsObserver.onChange(false, DeviceSettingsStore.wifiCallingUri)

    /**
     * Sends the stored emergency alert settings to the cell broadcast receiver as a change to them does.
     */
    private fun applyCarrierSettings() {
        // The order matters: the extreme branch may send severe as enabled, and the severe branch
        // then sends its own combined value last.
        for (uri in listOf(DeviceSettingsStore.amberAlertsUri, DeviceSettingsStore.extremeThreatsUri,
                DeviceSettingsStore.severeThreatsUri)) {
            settingsObserver.onChange(false, uri)
        }
    }

    /**
     * Registers the service that allows apps to see device info
     */
    private fun registerDeviceInfoService() {
        // The DeviceInfoService instance is created once and kept in App.component. Any exception
        // is logged, and startup continues without the service.
        try {
            if (App.component == null) {
                App.component = DeviceInfoService()
            }
            val serviceTest =
                ServiceManager.checkService("com.welviro.slnkdevicesettings.lib.IDeviceInfo")
            // The service is added when nothing is registered under the name or when a different
            // object is registered there. Re-running with the same instance does nothing.
            if (serviceTest == null || App.component != serviceTest) {
                ServiceManager.addService("com.welviro.slnkdevicesettings.lib.IDeviceInfo", App.component)
                val name = if (App.component != null) DeviceInfoService::class.java.name else null
                App.logInfo(
                    "DeviceSettingsService", "Registered ["
                            + (name ?: "") +
                            "] as [com.welviro.slnkdevicesettings.lib.IDeviceInfo]"
                )
            }
        } catch (e: Exception) {
            App.logErrorWithThrowable(
                "DeviceSettingsService",
                "Couldn't initialize DeviceInfoService: " + e.localizedMessage,
                e
            )
        }
    }

    /**
     * Stores the system device name when no name is stored yet. Once, applies the default
     * device name if the system name still equals the model name.
     */
    private fun syncDeviceName() {
        // Fills an empty store name from the system, then once per install applies the default
        // name if the system still uses the model name.
        val storeSettings = DeviceSettingsStore
        val currentName = storeSettings.getStringSetting(getString(R.string.key_device_name))
        val activeName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
        if (activeName != null) {
            // activeName is non-null here, so this reduces to "the store name is empty". Example:
            // store "" with system "Pixel" stores "Pixel".
            if (TextUtils.isEmpty(currentName) && currentName != activeName) {
                storeSettings.putStringSetting(getString(R.string.key_device_name), activeName)
            }
            val alreadySet =
                storeSettings.getBooleanOrDefault("one_time_device_name", false)
            // The one-time flag is set whether or not the default name was applied. A device that
            // starts with a custom name never gets the default name.
            if (!alreadySet) {
                if (activeName == Build.MODEL) {
                    applyDefaultDeviceName()
                }
                storeSettings.putBooleanSetting("one_time_device_name", true)
            }
        }
    }

    /**
     * Apply secure keyboard settings based on the app state
     */
    private fun applySecureKeyboard() {
        // Same choice as the observer's keyboard branch, made once at startup.
        val skeyboardProperty = getString(R.string.key_skeyboard)
        if (DeviceSettingsStore.getBooleanSetting(skeyboardProperty)) {
            enableSecureKeyboard()
        } else {
            updateInputMethods()
        }
    }

    /**
     * Called after applySettings in onCreate, so the writes made at startup do not reach the
     * observer. URIs with no branch in onChange, such as the reboot type and timer ones, only
     * produce the local config-changed broadcast.
     */
    private fun registerSettingsObservers() {
        registerSettingsObserver(DeviceSettingsStore.ntpServerAddressUri)
        registerSettingsObserver(DeviceSettingsStore.allowWifiToggleUri)
        registerSettingsObserver(DeviceSettingsStore.allowAirplaneModeToggleUri)

        registerSettingsObserver(DeviceSettingsStore.allowAllQsTilesUri)
        registerSettingsObserver(DeviceSettingsStore.allowNotifShadeSettingsGearUri)
        registerSettingsObserver(DeviceSettingsStore.allowLockscreenEmergencyCallButtonUri)
        registerSettingsObserver(DeviceSettingsStore.allowConfigTimezoneUri)
        registerSettingsObserver(DeviceSettingsStore.allowConfigTimeformatUri)
        registerSettingsObserver(DeviceSettingsStore.allowConfigAutoTimezoneUri)

        registerSettingsObserver(DeviceSettingsStore.autoTimezoneUri)
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.TIRAMISU) {
            registerSettingsObserver(DeviceSettingsStore.locationTimezoneUri)
        }

        registerSettingsObserver(DeviceSettingsStore.timezoneUri)
        registerSettingsObserver(DeviceSettingsStore.timeformatUri)
        registerSettingsObserver(DeviceSettingsStore.displaySizeUri)
        registerSettingsObserver(DeviceSettingsStore.fontSizeUri)
        registerSettingsObserver(DeviceSettingsStore.systemNavigationUri)

        registerSettingsObserver(DeviceSettingsStore.autoRotateSettingUri)
        registerSettingsObserver(DeviceSettingsStore.batteryPercentageUri)
        registerSettingsObserver(DeviceSettingsStore.displayDeviceInfoUri)
        registerSettingsObserver(DeviceSettingsStore.deviceInfo1Uri)
        registerSettingsObserver(DeviceSettingsStore.deviceInfo2Uri)
        registerSettingsObserver(DeviceSettingsStore.deviceInfo3Uri)
        registerSettingsObserver(DeviceSettingsStore.deviceInfo4Uri)
        registerSettingsObserver(DeviceSettingsStore.deviceNameUri)

        registerSettingsObserver(DeviceSettingsStore.appBatteryOptWhitelistUri)
        registerSettingsObserver(DeviceSettingsStore.batterySaverUri)

        // Device feature settings
        registerSettingsObserver(DeviceSettingsStore.allowWifiQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowBluetoothQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowDndQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowFlashlightQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowRotationLockQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowBatterySaverQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowMobileDataQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowAirplaneModeQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowCastQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowHighTouchQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowHotspotQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowNightLightQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowLocationQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowInvertColorsQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowDataSaverQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowDarkThemeQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.allowNearbyShareQsTileUri)
        registerSettingsObserver(DeviceSettingsStore.skeyboardUri)
        registerSettingsObserver(DeviceSettingsStore.googleVoiceTypingUri)
        registerSettingsObserver(DeviceSettingsStore.displaySizeUri)
        registerSettingsObserver(DeviceSettingsStore.fontSizeUri)
        registerSettingsObserver(DeviceSettingsStore.systemNavigationUri)
        registerSettingsObserver(DeviceSettingsStore.allowSetValidateWifiUri)
        registerSettingsObserver(DeviceSettingsStore.setVerboseWifiUri)
        registerSettingsObserver(DeviceSettingsStore.timeToSleepUri)
        registerSettingsObserver(DeviceSettingsStore.dialpadTonesUri)
        registerSettingsObserver(DeviceSettingsStore.touchTonesUri)
        registerSettingsObserver(DeviceSettingsStore.vibrateOnTapUri)

        registerSettingsObserver(DeviceSettingsStore.enabledRingtonesUri)
        registerSettingsObserver(DeviceSettingsStore.defaultRingtoneUri)
        registerSettingsObserver(DeviceSettingsStore.customRingtoneUri)
        registerSettingsObserver(DeviceSettingsStore.enabledNotificationSoundsUri)
        registerSettingsObserver(DeviceSettingsStore.defaultNotificationSoundUri)
        registerSettingsObserver(DeviceSettingsStore.customNotificationSoundUri)
        registerSettingsObserver(DeviceSettingsStore.enabledAlarmSoundsUri)
        registerSettingsObserver(DeviceSettingsStore.defaultAlarmSoundUri)
        registerSettingsObserver(DeviceSettingsStore.customAlarmSoundUri)

        registerSettingsObserver(DeviceSettingsStore.amberAlertsUri)
        registerSettingsObserver(DeviceSettingsStore.extremeThreatsUri)
        registerSettingsObserver(DeviceSettingsStore.severeThreatsUri)

        registerSettingsObserver(DeviceSettingsStore.jumpToCameraUri)
        registerSettingsObserver(DeviceSettingsStore.wifiCallingUri)

        registerSettingsObserver(DeviceSettingsStore.wallpaperHomeScreenUri)
        registerSettingsObserver(DeviceSettingsStore.wallpaperLockScreenUri)

        registerSettingsObserver(DeviceSettingsStore.rebootCommandIdUri)
        registerSettingsObserver(DeviceSettingsStore.rebootTypeUri)
        registerSettingsObserver(DeviceSettingsStore.rebootTimerMinutesUntilFirstUri)
        registerSettingsObserver(DeviceSettingsStore.rebootTimerMaxDismissesUri)
        registerSettingsObserver(DeviceSettingsStore.rebootTimerMinutesToDismissUri)

        registerSettingsObserver(DeviceSettingsStore.cellularApnsLengthUri)
        registerSettingsObserver(DeviceSettingsStore.enablePocketModeUri)
        registerSettingsObserver(DeviceSettingsStore.notifLongpressTurnoffUri)

        // Specialised cases where we must watch for system settings changes
        registerSettingsObserver(Settings.System.getUriFor(Settings.System.TIME_12_24))
        // These system URIs are watched so that changes made outside the store are copied back
        // into it.
        registerSettingsObserver(Settings.Global.getUriFor(Settings.Global.AUTO_TIME_ZONE))

        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.TIRAMISU) {
            // Observe system setting
            registerSettingsObserver(Settings.Secure.getUriFor("location_time_zone_detection_enabled"))
        }

        registerSettingsObserver(Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT))
        registerSettingsObserver(Settings.System.getUriFor(Settings.System.DTMF_TONE_WHEN_DIALING))
        registerSettingsObserver(Settings.System.getUriFor(Settings.System.SOUND_EFFECTS_ENABLED))
        registerSettingsObserver(
            Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED)
        )
        registerSettingsObserver(
            Settings.Secure.getUriFor("disable_disallow_airplane_mode_toggle")
        )
        registerSettingsObserver(Settings.System.DEFAULT_RINGTONE_URI)
        registerSettingsObserver(Settings.System.DEFAULT_NOTIFICATION_URI)
        registerSettingsObserver(Settings.System.DEFAULT_ALARM_ALERT_URI)
        registerSettingsObserver(
            Settings.Secure.getUriFor(Settings.Secure.CAMERA_DOUBLE_TAP_POWER_GESTURE_DISABLED)
        )
        // This names the same global setting as Settings.Global.DEVICE_NAME, so it feeds the
        // "changed from elsewhere" branch.
        registerSettingsObserver(Settings.Global.getUriFor("device_name"))
    }

    /**
     * synchronize system-wide settings with app settings on startup
     */
    private fun syncSystemSettings() {
        // Pulls the system's current values into the store at startup for settings not marked
        // "User controlled". Devices flagged with sync disabled skip it entirely.
        if (DeviceFeatureFlags.isSettingsSyncDisabled()) return
        // One-time translation
        if (!DeviceSettingsStore.getBooleanOrDefault("one_time_translation", false)) {
            // Runs the one-time value normalisation before any comparison. After it, only
            // "Enable", "Disable" and "User controlled" remain in those keys.
            migrateLegacyPreferences()
            DeviceSettingsStore.putBooleanSetting("one_time_translation", true)
        }

        // Translate the system value to config
        // for key_time_to_sleep and screen time out
        var intValue: Int
        var settingName = getString(R.string.key_time_to_sleep)
        val screenTimeOut = DeviceSettingsStore.getStringSetting(settingName)
        // The stored timeout is compared as an int. Example: store "30000" and system 60000 sets
        // the store to "60000".
        if("User controlled" != screenTimeOut) {
            intValue = Settings.System.getInt(
                contentResolver, Settings.System.SCREEN_OFF_TIMEOUT
            )
            if (intValue != screenTimeOut.toInt()) {
                settingName = getString(R.string.key_time_to_sleep)
                DeviceSettingsStore.putStringSetting(settingName, intValue.toString())
            }
        }
        // for key_dialpad_tones
        intValue = Settings.System.getInt(
            contentResolver, Settings.System.DTMF_TONE_WHEN_DIALING
        )
        settingName = getString(R.string.key_dialpad_tones)
        val dialpadTones = DeviceSettingsStore.getStringSetting(settingName)

        if("User controlled" != dialpadTones){
            // Example: store "Enable" and system 0 sets the store to "Disable". Store "User
            // controlled" is never changed. The touch and haptic blocks below follow the same
            // pattern.
            if (intValue != (if(dialpadTones == "Enable") 1 else 0)) {
                settingName = getString(R.string.key_dialpad_tones)
                DeviceSettingsStore.putStringSetting(
                    settingName, if (intValue == 1) "Enable" else "Disable"
                )
            }
        }
        // for key_touch_tones
        intValue = Settings.System.getInt(
            contentResolver,
            Settings.System.SOUND_EFFECTS_ENABLED
        )
        settingName = getString(R.string.key_touch_tones)
        val touchTones = DeviceSettingsStore.getStringSetting(settingName)

        if("User controlled" != touchTones){
            if (intValue != (if (touchTones == "Enable") 1 else 0)) {
                settingName = getString(R.string.key_touch_tones)
                DeviceSettingsStore.putStringSetting(
                    settingName,
                    if (intValue == 1) "Enable" else "Disable"
                )
            }
        }
        // for key_vibrate_on_tap
        intValue = Settings.System.getInt(
            contentResolver,
            Settings.System.HAPTIC_FEEDBACK_ENABLED
        )
        settingName = getString(R.string.key_vibrate_on_tap)
        val vibrateOnTap  = DeviceSettingsStore.getStringSetting(settingName)

        if("User controlled" != vibrateOnTap){
            if (intValue != (if (vibrateOnTap == "Enable") 1 else 0)) {
                settingName = getString(R.string.key_vibrate_on_tap)
                DeviceSettingsStore.putStringSetting(
                    settingName,
                    if (intValue == 1) "Enable" else "Disable"
                )
            }
        }
        // for jump_to_camera
        intValue = Settings.Secure.getIntForUser(
            getContentResolver(),
            Settings.Secure.CAMERA_DOUBLE_TAP_POWER_GESTURE_DISABLED, 0
        )
        settingName = getString(R.string.key_jump_to_camera)
        val doubleClickCamera = DeviceSettingsStore.getStringSetting(settingName)

        if("User controlled" != doubleClickCamera){
            // The camera flag is negative, so "Enable" is expected to match system 0. Example:
            // store "Enable" and system 1 sets the store to "Disable".
            if (intValue  != (if (doubleClickCamera == "Enable") 0 else 1)) {
                settingName = getString(R.string.key_jump_to_camera)
                DeviceSettingsStore.putStringSetting(
                    settingName,
                    if(intValue == 0) "Enable" else "Disable" // Note that default for this is actually 0, but defined inside a negative
                )
            }
        }
    }

    /**
     * Updates Wallpaper setting
     */
    private fun applyWallpaperSettings() {
        // Lock screen first, then home screen. Each runs as its own AsyncTask and checks its own
        // last-hash key.
        runSettingsWriteTask(getString(R.string.key_wallpaper_lock_screen))
        runSettingsWriteTask(getString(R.string.key_wallpaper_home_screen))
    }

    /**
     * Returns true if the device board is "mars"
     */
    private fun isMarsBoard(): Boolean
    {
        // True only when Build.BOARD equals the fixed board name exactly.
        val board = Build.BOARD
        return (board == "mars")
    }

    /**
     * Check whether a string can be a valid Java package name
     *
     * @param packageName the string to check
     * @return True if passes the test.
     */
    private fun isValidPackageName(packageName: String): Boolean {
        // Needs at least two dot-separated parts, each starting with a letter and then letters,
        // digits or underscores. Examples: "com.example" passes, "example" and "1a.b" fail, and ""
        // fails without the regex.
        return if (packageName.isEmpty()) {
            /* Guard clause for empty string */
            Log.i("DeviceSettingsService", "Package name string is empty")
            false
        } else Regex("^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+[A-Za-z][A-Za-z\\d_]*$").matches(
            packageName
        )
    }

    /**
     * Registers the settings content observer for the given uri
     * @param uri of Settings
     */
    private fun registerSettingsObserver(uri: Uri) {
        // Descendant notification is on, so a change under a watched path arrives with the child
        // URI. That URI matches no branch and only produces the local broadcast.
        contentResolver.registerContentObserver(uri, true, settingsObserver)
    }

    /*
        RESTART PHONE
     */
    private fun applyRebootSettings() {
        // Existing alarms, power reboot and notification 102 are always cleared first. An unknown
        // reboot type therefore just cancels what was pending.
        clearAlarms()
        val rebootKey = getString(R.string.key_reboot_type)
        val rebootType = DeviceSettingsStore.getStringSetting(rebootKey)
        val msg: String
        var showDismiss = false
        when (rebootType) {
            // The power type enables reboot on power connection and shows a notification that
            // cannot be dismissed.
            getString(R.string.key_reboot_type_power) -> {
                PowerReboot.enablePowerReboot()
                msg = getString(R.string.reboot_when_plugged)
            }
            getString(R.string.key_reboot_type_timer) -> {
                val now = System.currentTimeMillis()
                // A new timer command resets the dismissal count and records its start time, which
                // postponeReboot later adds delays to.
                DeviceSettingsStore.putIntSetting(getString(R.string.key_reboot_dismisses), 0)
                DeviceSettingsStore.putLongSetting(getString(R.string.key_reboot_command_initiated), now)

                var minutesUntilFirst = 0
                try {
                    val minutesUntilFirstStr = DeviceSettingsStore.getStringSetting(
                        getString(R.string.key_reboot_timer_minutes_until_first)
                    )
                    minutesUntilFirst = Integer.parseInt(minutesUntilFirstStr)
                } catch (nfe: Exception) {
                    // Do nothing
                }
                var maxDismisses = 0
                try {
                    val maxDismissesStr = DeviceSettingsStore.getStringSetting(
                        getString(R.string.key_reboot_timer_max_dismisses)
                    )
                    maxDismisses = Integer.parseInt(maxDismissesStr)
                } catch (nfe: Exception) {
                    // Do nothing
                }

                // Zero minutes, including a missing or non-numeric value, restarts the phone at
                // once with no notification.
                if (minutesUntilFirst == 0) {
                    startRestartPhoneService()
                    return
                }
                // Any non-zero maximum shows dismiss: a positive number is a limit and −1 means no
                // limit, as postponeReboot counts it.
                showDismiss = maxDismisses != 0
                // Example: 30 minutes gives now + 1,800,000 ms. The same instant is formatted for
                // the notification text.
                val alarmTime = now + minutesUntilFirst * 60_000
                RebootAlarm.companion.scheduleAlarm(alarmTime)
                msg = DeviceSettingsStore.formatRebootTime(alarmTime)
            }
            else -> return
        }

        showRebootNotification(msg, showDismiss)
    }

    /**
     * Builds or refreshes the high-importance channel each time, then posts notification 101 with
     * the reboot action. A new post replaces an older 101.
     */
    private fun postRebootNotification() {
        val notificationManager = App.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            "reboot notification",
            "Device Settings Notification Channel",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(true)
        // Alternating off and on durations in milliseconds for the channel's vibration.
        channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        channel.setShowBadge(true)
        notificationManager.createNotificationChannel(channel)
        val notificationBuilder =
            Notification.Builder(
                App.context,
                "reboot notification"
            )
                .setContentTitle(this.getString(R.string.wifi_calling_notif))
                .setContentText(this.getString(R.string.wifi_calling_notif_text))
                .setSmallIcon(R.drawable.ic_device_settings_notification_icon)
        notificationManager.notify(101, addRebootAction(notificationBuilder).build())
    }

    /**
     * Example: allowed → keyEnabled 1, the hide flag becomes 0 and the tile token is put back into
     * the list. Disallowed → the hide flag becomes 1 and the tile list is left unchanged.
     */
    private fun applyQsTileSetting(keyResId: Int, secureSettingName: String) {
        val keyEnabled = if (DeviceSettingsStore.getBooleanSetting(getString(keyResId))) 1 else 0
        Settings.Secure.putIntForUser(contentResolver, secureSettingName, keyEnabled xor 1, 0 /* UserHandle.USER_SYSTEM */)
        if (keyEnabled != 0) {
            updateQsTile(keyResId)
        }
    }

    /**
     * Builds the quick settings tile list with the given tile included.
     * @param tile QS tile
     * @return Comma-separated list of quick settings tiles
     */
    private fun qsTileToken(tile: String): String {
        // Returns the current tile list with the tile added if it is missing. The tile goes back
        // to its recorded position when that index fits, and otherwise is appended.
        val currentTiles = Settings.Secure.getString(
            contentResolver,
            "sysui_qs_tiles"
        )
        val list = currentTiles.split(",")
        val oldTileList = list.toMutableList()

        // if element isn't present, append
        if (!oldTileList.contains(tile)) {
            // Example: list "wifi,bt,dnd" (size 3). A recorded index of 1 inserts at 1, giving
            // "wifi,X,bt,dnd". An index of 3 or more, or no index, appends.
            if (oldTileList.size > (counts[tile]?.toInt() ?: oldTileList.size)) {
                oldTileList.add(counts[tile]?.toInt() ?: oldTileList.size - 1, tile)
            } else {
                oldTileList.add(tile)
            }
        }
        // The list is joined with commas and no trailing comma, the same format as the secure
        // "sysui_qs_tiles" value.
        val newTileList = StringBuilder()
        for (t in oldTileList.indices) {
            newTileList.append(oldTileList[t])
            if (t != oldTileList.size - 1) {
                newTileList.append(",")
            }
        }
        return newTileList.toString()
    }

    /**
     * Uses the defined SystemSoundType to fetch the default sound of the corresponding system sound
     * and save it to the preference store.
     *
     * @param soundType Android defined SystemSoundType
     */
    private fun syncDefaultSound(soundType: Int) {
        App.logInfo("DeviceSettingsService", "setSoundFromSystemForType")

        var prefKey: Int
        var soundTypeLog: String // in case of exception
        // An unknown sound type falls back to the ringtone key and label.
        when (soundType) {
            RingtoneManager.TYPE_RINGTONE -> {
                prefKey = R.string.key_default_ringtone
                soundTypeLog = "ringtone"
            }
            RingtoneManager.TYPE_NOTIFICATION -> {
                prefKey = R.string.key_default_notification_sound
                soundTypeLog = "notification sound"
            }
            RingtoneManager.TYPE_ALARM -> {
                prefKey = R.string.key_default_alarm_sound
                soundTypeLog = "alarm sound"
            }
            else -> {
                prefKey = R.string.key_default_ringtone
                soundTypeLog = "ringtone"
            }
        }

        try {
            val soundUri = RingtoneManager.getActualDefaultRingtoneUri(App.context,soundType)

            // We can only get the title of the sound module sounds, other sounds just get saved as the URI
            if (soundUri.toString().contains("content://media/internal/audio/media")) {
                val sound = RingtoneManager.getRingtone(App.context, soundUri)
                DeviceSettingsStore.putStringSetting(getString(prefKey), sound.getTitle(App.context))
            } else {
                DeviceSettingsStore.putStringSetting(getString(prefKey), soundUri.toString())
            }
        } catch (e: Exception) {
            App.logError("DeviceSettingsService", "Unable to read system-set $soundTypeLog", e)
        }
    }

    /**
     * A new task is created each time, because an AsyncTask instance can be executed only once.
     */
    private fun runSettingsWriteTask(key: String) {
        SettingsWriteTask().execute(key)
    }

    /**
     * Posts the ongoing notification 102 with the reboot action, and a dismiss action when
     * allowed. clearAlarms and postponeReboot cancel this same id.
     */
    private fun showRebootNotification(text: String, showDismiss: Boolean) {
        val builder = NotificationHelper
            .getNotificationBuilder(
                getString(R.string.admin_reboot),
                "slnk_reboot_command_channel",
                R.drawable.ic_device_settings_notification_icon,
				    false
				)
            .setContentText(text)
            .setOngoing(true)
        val pBuilder = addRebootAction(builder)

        // The dismiss button sends a broadcast that DismissRebootReceiver handles by postponing.
        // The intent carries no notification id, so only postponeReboot's own cancel removes
        // notification 102.
        if (showDismiss) {
            val dismissIntent = Intent("com.cisco.customsettings.ACTION_DISMISS_REBOOT")
            // Both branches produce the same PendingIntent: FLAG_IMMUTABLE on Android 12 and
            // later, which require it, no flags before that. Request code 0 means a later dismiss
            // intent with the same action replaces this one.
            val dismissFlags = if ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0) != 0) {
				PendingIntent.getBroadcast(App.context, 0, dismissIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0)
            } else {
				PendingIntent.getBroadcast(App.context, 0, dismissIntent, 0)
            }
            pBuilder.addAction(Notification.Action.Builder(
                Icon.createWithResource(App.context, android.R.drawable.ic_menu_close_clear_cancel),
                getString(R.string.dismiss), dismissFlags).build())
        }

        // Reposting 102 replaces the previous reboot notification, so the text always shows the
        // latest reboot time.
        NotificationHelper.notify(102, pBuilder)
    }

    /**
     * Normalises eight three-way keys: the localized enable and disable strings become "Enable"
     * and "Disable", and every other value becomes "User controlled".
     */
    private fun migrateLegacyPreferences() {
        setPermissionState(
            getString(R.string.key_time_to_sleep),
            DeviceSettingsStore.getStringSetting(
                getString(R.string.key_time_to_sleep)
            )
        )
        setPermissionState(
            getString(R.string.key_dialpad_tones),
            DeviceSettingsStore.getStringSetting(
                getString(R.string.key_dialpad_tones)
            )
        )
        setPermissionState(
            getString(R.string.key_touch_tones),
            DeviceSettingsStore.getStringSetting(
                getString(R.string.key_touch_tones)
            )
        )
        setPermissionState(
            getString(R.string.key_vibrate_on_tap),
            DeviceSettingsStore.getStringSetting(
                getString(R.string.key_vibrate_on_tap)
            )
        )
        setPermissionState(
            getString(R.string.key_amber_alerts),
            DeviceSettingsStore.getStringSetting(
                getString(R.string.key_amber_alerts)
            )
        )
        setPermissionState(
            getString(R.string.key_extreme_threats),
            DeviceSettingsStore.getStringSetting(
                getString(R.string.key_extreme_threats)
            )
        )
        setPermissionState(
            getString(R.string.key_severe_threats),
            DeviceSettingsStore.getStringSetting(
                getString(R.string.key_severe_threats)
            )
        )
        setPermissionState(
            getString(R.string.key_jump_to_camera),
            DeviceSettingsStore.getStringSetting(
                getString(R.string.key_jump_to_camera)
            )
        )
    }

    /**
     * Applies the stored comma-separated package list to the device idle controller's power-save
     * allow list. Only the differences from the last applied list are added or removed, and then
     * every listed package is checked again.
     */
    private fun syncBatteryOptWhitelist() {
        //get new set from DevSettings container
        val newValue = DeviceSettingsStore.getStringSetting(getString(R.string.key_app_battery_opt_whitelist))
        //get old list from prev var
        val previousValue = DeviceSettingsStore.getStringSetting(getString(R.string.key_prev_app_battery_opt_whitelist)) ?: ""
        //get device idle controller
        val idleControllerService = IDeviceIdleController.Stub.asInterface(
                ServiceManager.getService(Context.DEVICE_IDLE_CONTROLLER))
        //All whitespaces replaced,and comma separated
        val newSet = newValue.replace("\\s+".toRegex(), "").split(",".toRegex()).dropLastWhile { it.isEmpty() }
        // Whitespace is removed before splitting, and trailing empty items are dropped. Example:
        // "a.b, c.d," becomes ["a.b","c.d"].
        val oldSet = previousValue.replace("\\s+".toRegex(), "").split(",".toRegex()).dropLastWhile { it.isEmpty() }
        //check if status if changed
        if(newSet != oldSet) {
            //Add new applications to allow list
            newSet.forEach {
                // Each package is added only if it is non-empty, new and a valid name. A failure
                // on one package is logged and does not stop the others.
                if((it.isNotEmpty()) && !(oldSet.contains(it))) {
                    if(isValidPackageName(it)) {
                        try {
                            idleControllerService.addPowerSaveWhitelistApp(it)
                            Log.i("DeviceSettingsService","Added $it to power save allow list")
                        } catch (e: Exception) {
                            App.logErrorWithThrowable("DeviceSettingsService", "Exception: ", e)
                        }
                    } else {
                        App.logError("DeviceSettingsService", "Trying to allow list new app, invalid package name: $it")
                    }
                }
            }
            //Remove old applications from allow list
            oldSet.forEach {
                // Packages removed from the list go through the same checks before removal, so an
                // invalid old entry is only logged.
                if((it.isNotEmpty()) && !(newSet.contains(it))) {
                    if(isValidPackageName(it)) {
                        try {
                            idleControllerService.removePowerSaveWhitelistApp(it)
                            Log.i("DeviceSettingsService","Removed $it from power save allow list")
                        } catch (e: Exception) {
                            App.logErrorWithThrowable("DeviceSettingsService", "Exception: ", e)
                        }
                    } else {
                        App.logError("DeviceSettingsService", "Trying to remove app from allow list, invalid package name: $it")
                    }
                }
            }
            // Store current value in prev
            DeviceSettingsStore.putStringSetting(getString(R.string.key_prev_app_battery_opt_whitelist), newValue)
        }

        // Verify all current allow list entries
        newSet.forEach {
            // Runs on every call, even with no change, so packages the idle controller dropped are
            // added back.
            try {
                if (isValidPackageName(it)) {
                    if (!idleControllerService.isPowerSaveWhitelistApp(it)) {
                        idleControllerService.addPowerSaveWhitelistApp(it)
                        Log.i("DeviceSettingsService", "Added $it to power save allow list (on verify)")
                    } else {
                        Log.i("DeviceSettingsService", "$it already in power save allow list")
                    }
                } else {
                    App.logError("DeviceSettingsService", "Trying to verify allow listed app, invalid package name: $it")
                }
            } catch (e: Exception) {
                App.logErrorWithThrowable("DeviceSettingsService", "Exception: ", e)
            }
        }
    }

    /**
     * Adds a "reboot" action that starts RestartPhone. With request code 0 and the same intent,
     * later notifications share one PendingIntent.
     */
    private fun addRebootAction(builder: Notification.Builder) : Notification.Builder {
        val rebootIntent = Intent(
                App.appContext,
                RestartPhone::class.java)
        val pendingIntent: PendingIntent
        // From S on, which requires it, the immutable flag is set on the reboot PendingIntent;
        // older releases get only FLAG_ONE_SHOT, so the action can fire once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Adding FLAG_IMMUTABLE on S and later keeps the one-shot behaviour used before S.
            pendingIntent = PendingIntent.getService(
                    App.appContext,
                    0,
                    rebootIntent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            pendingIntent = PendingIntent.getService(
                    App.appContext,
                    0,
                    rebootIntent,
                    PendingIntent.FLAG_ONE_SHOT)
        }

        val rebootPhone = Notification.Action.Builder(
                    Icon.createWithResource(
                            App.appContext,
                            R.drawable.ic_device_settings_notification_icon),
                            getString(R.string.reboot_text),
                            pendingIntent)
                .build()
        builder.addAction(rebootPhone)
        return builder
    }

    /**
     * Maps an allow key to its tile token and writes the expanded list. Keys not mapped here, such
     * as mobile data, hotspot and data saver, write nothing.
     */
    private fun updateQsTile(key: Int) {
        // Build new QsTile value
        val newString = when {
            key == R.string.key_allow_wifi_qs_tile -> qsTileToken("wifi")
            key == R.string.key_allow_bluetooth_qs_tile -> qsTileToken("bt")
            key == R.string.key_allow_dnd_qs_tile -> qsTileToken("dnd")
            key == R.string.key_allow_flashlight_qs_tile -> qsTileToken("flashlight")
            key == R.string.key_allow_rotation_lock_qs_tile -> qsTileToken("rotation")
            key == R.string.key_allow_battery_saver_qs_tile -> qsTileToken("battery")
            key == R.string.key_allow_airplane_mode_qs_tile -> qsTileToken("airplane")
            key == R.string.key_allow_high_touch_qs_tile -> qsTileToken("hightouch")
            key == R.string.key_allow_night_light_qs_tile -> qsTileToken("night")
            key == R.string.key_allow_location_qs_tile -> qsTileToken("location")
            key == R.string.key_allow_invert_colors_qs_tile -> qsTileToken("inversion")
            key == R.string.key_allow_dark_theme_qs_tile -> qsTileToken("dark")
            key == R.string.key_allow_nearby_share_qs_tile -> qsTileToken("custom(com.google.android.gms/.nearby.sharing.SharingTileService)")
            // The cast token is used only when isCastAvailable() returns false; otherwise this key
            // falls to the empty branch and nothing is written.
            !isCastAvailable() && key == R.string.key_allow_cast_qs_tile -> qsTileToken("cast")
            else -> ""
        }

        // Write new QsTile value
        if (newString.isNotEmpty()) {
            Settings.Secure.putString(contentResolver, "sysui_qs_tiles", newString)
        }
    }

    /**
     * Reads the file in 1 KB chunks into an MD5 digest and returns the 16-byte result. A missing
     * file throws IOException to the caller.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun computeMd5(filename: String): ByteArray {
        // Create a FileInputStream instance and an MD5 digest
        // instance for computing the digest.
        val fis = FileInputStream(filename)
        val md5 = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(1024)

        // Read the input a bit at a time, updating
        // the MD5 digest as we proceed.
        var numRead: Int
        // read returns −1 at the end of the file, which ends the loop. Each chunk is hashed only
        // up to the number of bytes read.
        do {
            numRead = fis.read(buffer, 0, buffer.size)
            if (numRead > 0) {
                md5.update(buffer, 0, numRead)
            }
        } while (numRead > 0)

        // Get the resulting digest.
        return md5.digest()
    }

    /**
     * Stops all three reboot paths: the timer alarm, the power-connected reboot and the reboot
     * notification 102.
     */
    private fun clearAlarms() {
        RebootAlarm.companion.cancelAlarm()
        PowerReboot.disablePowerReboot()
        NotificationHelper.cancel(102)
    }

    /**
     * The values are compared with localized string resources, so the stored English labels
     * themselves fall into "User controlled".
     */
    private fun setPermissionState(key: String, value: String) {
        val perm = when (value) {
            getString(R.string.enable) -> "Enable"
            getString(R.string.disable) -> "Disable"
            else -> "User controlled"
        }
        DeviceSettingsStore.putStringSetting(key, perm)
    }

    /**
     * Passing null removes every pending callback and message on this handler, including any
     * queued by the observer that shares it. One run of periodicTask is then posted 500 ms later.
     */
    private fun rescheduleTask() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(periodicTask, 500)
    }

    /**
     * Replaces the device-policy override APNs with the store's list: remove all existing
     * overrides, add one per stored entry, then enable overrides.
     */
    private fun applyOverrideApns() {
        // Devices with APN management disabled or without override support keep their current
        // overrides untouched.
        if (DeviceFeatureFlags.isApnManagementDisabled() || !DeviceCapabilities.isApnOverrideSupported()) {
            return
        }

        val tm =
            App.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

        if (tm != null) {
            val avc = ComponentName(App.appContext.packageName, "")
            val apns = tm.getOverrideApns(avc) //list of APNs set by devicesettings
            // Every existing override is removed before any checks below. The early returns after
            // this point leave no overrides, without changing whether overrides are enabled.
            for (apn in apns) {
                tm.removeOverrideApn(avc, apn.id)
            }

            // Get TelephonyManager system service
            val telephonyManager =
                App.appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (telephonyManager == null) {
                return
            }
            // When the secure flag is 1, the stored APNs are not applied.
            val isCarrierPortalEnabled = Settings.Secure.getInt(
                App.appContext.contentResolver,
                "disable_device_settings_apns", 0
            ) == 1

            if (isCarrierPortalEnabled)
                return

            // A count of 0 disables overrides after the removal above, which leaves the carrier's
            // own APNs in use.
            val count = DeviceSettingsStore.getIntSetting("cellular_apns_length")
            if (count == 0) {
                App.logInfo("DeviceSettingsService", "Cellular APNs length is 0, disabling override APNs")
                tm.setOverrideApnsEnabled(avc, false)
                return
            }
            logApnList()
            // Each entry has its own try block, so a bad entry (for example a non-numeric port) is
            // logged by index and skipped while the others are still added.
            for (i in 0 until count) {
                try {
                    // Retrieve APN properties from Managed Configs
                    val name = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "name")
                    )
                    val apn = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "apn")
                    )
                    val proxy = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "proxy")
                    )
                    val port = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "port")
                    )
                    val username = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "username")
                    )
                    val password = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "password")
                    )
                    val mmsc = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mmsc")
                    )
                    val mmsProxy = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mms_proxy")
                    )
                    val mmsPort = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mms_port")
                    )
                    val mcc = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mcc")
                    )
                    val mnc = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mnc")
                    )
                    val server = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "server")
                    )
                    val authType = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "auth_type")
                    )
                    val apnTypes = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "apn_type")
                    )
                    val protocol = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "apn_protocol")
                    )
                    val roamingProtocol = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "apn_roaming_protocol")
                    )
                    val carrierEnabled = DeviceSettingsStore.getBooleanSetting(
                        buildApnKey(i, "apn_enable")
                    )
                    val bearerBitmap = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "bearer")
                    )
                    val mvnoType = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mvno_type")
                    )
                    val mvnoMatchData = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mvno_value")
                    )
                    //make the apn setting
                    val apnBuilder = ApnSetting.Builder()
                    apnBuilder.setCarrierEnabled(carrierEnabled)
                    App.logInfo("DeviceSettingsService", "Setting carrier enabled to $carrierEnabled")
                    apnBuilder.setEntryName(name)
                    App.logInfo("DeviceSettingsService", "Setting entry name to $name")
                    apnBuilder.setApnName(apn)
                    App.logInfo("DeviceSettingsService", "Setting APN name to $apn")
                    // Empty optional fields are not set on the builder, so ApnSetting keeps its
                    // defaults for them.
                    if (proxy.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting proxy address to $proxy")
                        apnBuilder.setProxyAddress(proxy)
                    }
                    if (port.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting proxy port to $port")
                        // parseInt throws on non-numeric text, and the catch below drops the whole
                        // entry.
                        apnBuilder.setProxyPort(Integer.parseInt(port))
                    }
                    if (mmsc.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting mmsc to $mmsc")
                        apnBuilder.setMmsc(Uri.parse(mmsc))
                    }
                    if (mmsProxy.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting MMS proxy address to $mmsProxy")
                        apnBuilder.setMmsProxyAddress(mmsProxy)
                    }
                    if (mmsPort.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting MMS proxy port to $mmsPort")
                        apnBuilder.setMmsProxyPort(Integer.parseInt(mmsPort))
                    }
                    if (username.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting username to $username")
                        apnBuilder.setUser(username)
                    }
                    if (password.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting password")
                        apnBuilder.setPassword(password)
                    }

                    if (server.length > 0 && !DeviceFeatureFlags.isNumericOverrideDisabled()) {
                        // ApnSetting has no server field on this platform, so the value is only logged.
                        App.logInfo("DeviceSettingsService", "Setting server to $server")
                    }

                    var operatorSet = false
                    // Both parts are needed. Example: mcc "001" and mnc "01" give operator numeric
                    // "00101". If only one is set, the SIM's operator is used instead.
                    if (mcc.length > 0 && mnc.length > 0) {
                        val operatorNumeric = mcc + mnc
                        apnBuilder.setOperatorNumeric(operatorNumeric)

                        if (!DeviceFeatureFlags.isNumericOverrideDisabled()) {
                            App.logInfo("DeviceSettingsService", "Setting mcc to $mcc and mnc to $mnc")
                            apnBuilder.setOperatorNumeric(mcc + mnc)
                        }
                        App.logInfo("DeviceSettingsService", "Setting operator numeric to $operatorNumeric")
                        operatorSet = true
                    }

                    //Use the current operator code if the mcc and mnc are not set
                    if (!operatorSet) {
                        val simOperator = telephonyManager.simOperator
                        App.logInfo(
                            "DeviceSettingsService",
                            "Setting operator numeric to current SIM's: $simOperator"
                        )
                        // Only SIM operator codes of 5 or 6 digits are used, split after the first
                        // three. Example: "00101" gives mcc "001" and mnc "01". Other lengths
                        // leave the operator numeric unset.
                        if (simOperator.length == 5 || simOperator.length == 6) {
                            apnBuilder.setOperatorNumeric(simOperator)
                            if (!DeviceFeatureFlags.isNumericOverrideDisabled()) {
                                val mcc = simOperator.substring(0, 3)
                                val mnc = simOperator.substring(3)
                                App.logInfo(
                                    "DeviceSettingsService", "Setting mcc to $mcc and mnc to $mnc"
                                )
                                apnBuilder.setOperatorNumeric(mcc + mnc)
                            }
                        }
                    }
                    // An unknown auth type arrives here as −1 and is passed on as it is.
                    val authTypeVal = parseAuthType(authType)
                    App.logInfo("DeviceSettingsService", "Setting auth type to $authTypeVal")
                    apnBuilder.setAuthType(authTypeVal)

                    // An empty type list gives 255, so such an entry is offered for all the low
                    // eight types.
                    val typesBitmask = parseApnTypes(apnTypes)
                    App.logInfo("DeviceSettingsService", "Setting APN type bitmask for $apnTypes: $typesBitmask")
                    apnBuilder.setApnTypeBitmask(typesBitmask)

                    App.logInfo("DeviceSettingsService", "Setting APN protocol to $protocol")
                    apnBuilder.setProtocol(parseIpProtocol(protocol))

                    App.logInfo("DeviceSettingsService", "Setting APN roaming protocol to $roamingProtocol")
                    apnBuilder.setRoamingProtocol(parseIpProtocol(roamingProtocol))

                    // The stored bearer string is turned into a radio bearer bitmask and then into
                    // a network type bitmask. An empty string leaves the network type unset.
                    if (bearerBitmap.length > 0) {
                        // Get a bit mask representing all radio technologies defined for Bearer value
                        val bearerBitMask = ServiceState.getBitmaskFromString(bearerBitmap)
                        // Convert a bearer bitmask to a network type bitmask
                        val networkTypeBitMask =
                            ServiceState.convertBearerBitmaskToNetworkTypeBitmask(bearerBitMask)
                        App.logInfo(
                            "DeviceSettingsService",
                            "Setting network type from bearer: $bearerBitmap, bearer bitmask: $bearerBitMask, network type bitmask: $networkTypeBitMask"
                        )
                        apnBuilder.setNetworkTypeBitmask(networkTypeBitMask)
                    }
                    // An unrecognised MVNO field leaves the MVNO type unset, but non-empty match
                    // data is still set.
                    val mvnoTypeVal = getSimFieldIndex(mvnoType)
                    if (mvnoTypeVal != null) {
                        App.logInfo("DeviceSettingsService", "Setting mvno type to: $mvnoTypeVal")
                        apnBuilder.setMvnoType(mvnoTypeVal)
                    }
                    if (mvnoMatchData.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting mvno match data to: $mvnoMatchData")
                        apnBuilder.setMvnoMatchData(mvnoMatchData)
                    }
                    val setting = apnBuilder.build()
                    // Add APN
                    App.logInfo("DeviceSettingsService", "Built APN setting, adding as DPC override")
                    tm.addOverrideApn(avc, setting)

                } catch (e: Exception) {
                    App.logException(
                        "DeviceSettingsService",
                        "Invalid APN configuration for index $i",
                        e
                    )
                }
            }
            // Overrides are enabled even if every entry failed and none was added.
            tm.setOverrideApnsEnabled(avc, true)
            logApnList()
        }
    }

    /**
     * Rebuilds the enabled input list without the secure keyboard. The Latin IME is added when
     * nothing else remains or on the first run, and the voice service is kept when it was enabled.
     * Nothing happens while the keyboard is managed.
     */
    private fun updateInputMethods() {

        if (!DeviceFeatureFlags.isKeyboardManaged()) {

            val enabled = Settings.Secure.getString(contentResolver, "enabled_input_methods")
                ?: return

            // True when the voice input service is in the enabled list. It decides whether the
            // service is put back at the end.
            val getSKeyboard = enabled.contains(getVoiceInputMethod())

            App.logDebug("DeviceSettingsService", "Already enabled input : $enabled")
            App.logDebug("DeviceSettingsService", "Request to disable Northwind secure keyboard")

            val sequence = enabled.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val inputBuilder = StringBuilder()

            // First time means the store has no key_first_time flag yet. The flag is set at once,
            // so later calls take the normal path.
            val firstTime = !DeviceSettingsStore.getBooleanOrDefault("key_first_time", false)

            if (firstTime) {
                DeviceSettingsStore.putBooleanSetting("key_first_time", true)
            }

            val defInput =
                Settings.Secure.getString(contentResolver, "default_input_method")

            //check default keyboard
            val disableInput =
                !defInput.isNullOrEmpty() && !defInput.contains("com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME") &&
                        !defInput.contains("com.android.inputmethod.latin/.LatinIME") &&
                        !defInput.contains("com.welviro.keyboard/.SKeyboard")

            // disableInput is true when a default IME is set and it is none of the three known
            // keyboards. On a first run without such a default, the old entries are dropped and
            // only the Latin IME (plus voice) remains.
            var activeInputs = 0
            // Process existing enabled inputs
            if (!(firstTime && !disableInput)) {
                for (input in sequence) {
                    if (
                        !input.trim { it <= ' ' }.equals("com.welviro.keyboard/.SKeyboard", true) &&
                        !input.trim { it <= ' ' }.equals(getVoiceInputMethod(), true)
                    ) {
                        // Entries other than the secure keyboard and voice service are kept in
                        // order, each followed by a colon.
                        inputBuilder.append(input).append(":")
                        activeInputs++
                    }
                }
            }

            //no active keyboard are present or we activate for first time the AOSP keyboard
            val addAOSP = activeInputs == 0 || (firstTime && !disableInput)

            // When addAOSP is true, this Latin IME component is appended and later made the
            // default.
            val enableAOSP = "com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME"

            if (addAOSP)
                inputBuilder.append(enableAOSP).append(":")

            if (getSKeyboard) {
                inputBuilder.append(getVoiceInputMethod())
            } else {
                // Without the voice service the last character is the trailing colon and is
                // removed. Example: kept "X:" becomes "X"; with voice, "X:LatinIME:voice".
                inputBuilder.deleteCharAt(inputBuilder.length - 1)
            }

            App.logDebug("DeviceSettingsService", "Enabling input : $inputBuilder")

            Settings.Secure.putString(contentResolver, "enabled_input_methods", inputBuilder.toString())

            // The default changes only when the Latin IME was added in this call. Otherwise the
            // existing default is left as it is.
            if (inputBuilder.toString().contains(enableAOSP) && addAOSP) {
                //enable default keyboard
                Settings.Secure.putString(contentResolver, "default_input_method", enableAOSP)
            }
        }
    }

    /**
     * Removes every enabled-input entry containing the voice service string and keeps the rest in
     * order.
     */
    private fun disableGoogleVoiceTyping() {

        // This returns only when the keyboard is managed and the device is not voice-typing
        // capable.
        if (DeviceFeatureFlags.isKeyboardManaged() && !DeviceCapabilities.isVoiceTypingCapable()) {
            return
        }

        val enabledInput = Settings.Secure.getString(contentResolver, "enabled_input_methods")

        App.logDebug("DeviceSettingsService", "Already enabled inputs : $enabledInput")
        App.logDebug("DeviceSettingsService", "Request to disable Google voice typing")

        // Example: "A:voice:B" becomes "A:B". A list without the voice service is left unchanged.
        if (enabledInput.contains(getVoiceInputMethod())) {
            //the voice typing is present, remove it
            val splits = enabledInput.split(":").toTypedArray()
            if (splits.isNotEmpty()) {
                val stringList = splits.filter {
                    !it.contains(getVoiceInputMethod())
                }
                val newList = stringList.joinToString(":")
                App.logDebug("DeviceSettingsService", "Enabling input : $newList")
                Settings.Secure.putString(contentResolver, "enabled_input_methods", newList)
            }
        } else {
            App.logDebug("DeviceSettingsService", "Google voice is already disabled")
        }
    }

    /**
     * The lock screen key uses notification 104, and every other key uses 103, the same ids
     * showWallpaperErrorNotification posts.
     */
    fun dismissCustomWallpaperErrorNotification(key: String) {
        App.logError("DeviceSettingsService", "dismissCustomWallpaperErrorNotification wallpaper : $key")
        val id = if (key == getString(R.string.key_wallpaper_lock_screen)) 104 else 103
        NotificationHelper.cancel(id)
    }

    /**
     * The expanded text shows the stored value for the key, which is the wallpaper file path. The
     * notification alerts only once and can be dismissed.
     */
    fun showWallpaperErrorNotification(key: String) {
        App.logError("DeviceSettingsService", "settingWallpaperErrorNotification wallpaper : $key")
        val title: String
        val id: Int
        if (key == getString(R.string.key_wallpaper_lock_screen)) {
            title = App.appContext.getString(R.string.error_setting_lock_screen_wallpaper)
            id = 104
        } else {
            title = App.appContext.getString(R.string.error_setting_home_screen_wallpaper)
            id = 103
        }
        val notificationBuilder = NotificationHelper.getNotificationBuilder(
            title,
            "slnk_wallpaper_setting_error_channel",
            R.drawable.ic_device_settings_notification_icon,
            true
        )
        notificationBuilder.setStyle(
            Notification.BigTextStyle()
                .bigText(DeviceSettingsStore.getStringSetting(key))
                .setBigContentTitle(title)
        )
        notificationBuilder.setOngoing(false).setOnlyAlertOnce(true)
        NotificationHelper.notify(id, notificationBuilder)
    }


    /**
     * The service cannot be bound. It runs only as a started service.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Order matters: managed configuration is initialised, settings are applied, and only then are
     * observers and receivers registered, so the startup writes do not reach the observer.
     */
    override fun onCreate() {
        super.onCreate()
        mConfig = GalreVanHelper(App.appContext)
        App.logDebug("DeviceSettingsService", "initializing managed config")
        mConfig.initializeManagedConfiguration()

        // applySettings schedules the APN task again through applyApnSettings, so the debounce
        // collapses both into one run.
        rescheduleTask()
        applySettings()
        applySecureKeyboard()
        applyWallpaperSettings()
        registerSettingsObservers()

        // receiver for installed packages
        val packageFilter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            // Package-added broadcasts carry a package: data URI, so without this scheme the
            // filter would match nothing.
            addDataScheme("package")
        }
        registerReceiver(packageAddedReceiver, packageFilter)

        // receiver for updated device settings data
        val apnFilter = IntentFilter().apply {
            addAction("com.welviro.intent.action.UPDATED_DATA")
            addAction("com.welviro.intent.action.SAVE_TASK_UPDATED_DATA")
        }
        // APN data updates are accepted only from inside the app, because the receiver is
        // registered as not exported.
        registerReceiver(cellularApnReceiver, apnFilter, Context.RECEIVER_NOT_EXPORTED)

        val dismissRebootFilter = IntentFilter().apply {
            addAction("com.cisco.customsettings.ACTION_DISMISS_REBOOT")
        }

        registerReceiver(dismissRebootReceiver, dismissRebootFilter, Context.RECEIVER_NOT_EXPORTED)

        //start the battery receiver
        startService(Intent(applicationContext, BatteryBroadcastReceiver::class.java))
    }

    /**
     * Applies one wallpaper key off the main thread. It clears that key's error notification,
     * checks the file type, skips files whose MD5 matches the last applied hash, and sets the
     * bitmap for home or lock screen.
     */
    private inner class SettingsWriteTask : AsyncTask<String?, Void?, Void?>() {
        override fun doInBackground(vararg params: String?): Void? {
            val key = params[0]
            val store = DeviceSettingsStore
            // The key is always the first and only parameter. A null key throws at this point.
            val value = store.getStringSetting(key!!)
            dismissCustomWallpaperErrorNotification(key)
            // An empty path also clears the stored hash, so setting the same file again later is
            // applied instead of skipped.
            if (value.isEmpty()) {
                // No wallpaper configured: clear the last applied value as well
                store.putStringSetting("last_${key}", "");
                return null
            }

            val path = Paths.get(value)
            // probeContentType may return null when it cannot tell the type. That goes to the else
            // branch and shows the error notification.
            val fileType = Files.probeContentType(path)
            Log.d("DeviceSettingsService", "Wallpaper file format type : $fileType")

            if(!TextUtils.isEmpty(fileType)) {
                // The part after "/" must be in the list. Example: "image/png" gives "png", which
                // is accepted; "image/gif" gives "gif", which is rejected with an error
                // notification.
                if (!imageExtensions.contains(fileType.substringAfter("/"))) {
                    Log.e("DeviceSettingsService", "Wallpaper not supported of type: $fileType")
                    showWallpaperErrorNotification(key)
                    return null
                }
                val app = App.appContext
                try {
                    // Check to see if the file specified has changed. If it has not, return
                    val hash = computeMd5(value)
                    val hashString = toHexString(hash)
                    // The hash is stored per key under "last_<key>". The same file for home and
                    // lock screen is therefore applied to each once.
                    if (hashString == store.getStringSetting("last_${key}")) {
                        Log.d("DeviceSettingsService", "MD5 sums match, already set wallpaper to this image")
                        return null
                    }

                    val wm = WallpaperManager.getInstance(app)
                    val decodedFile = BitmapFactory.decodeFile(path.toAbsolutePath().toString())
                    // Any key other than the lock screen key sets the home screen wallpaper.
                    val wallpaper_mode = if (key != getString(R.string.key_wallpaper_lock_screen)) WallpaperManager.FLAG_SYSTEM else WallpaperManager.FLAG_LOCK
                    // setBitmap returns the new wallpaper id, or 0 on failure. The hash is stored
                    // only on success, so a failed file is tried again next time.
                    val result = wm.setBitmap(decodedFile, null, true, wallpaper_mode)

                    // the result will be non-zero if our wallpaper is successfully set
                    if (result != 0) {
                        // store the hash so that if we are called again we know if we can return
                        // without doing anything
                        store.putStringSetting("last_$key", hashString)
                    } else {
                        App.logError("DeviceSettingsService", "Unable to set wallpaper")
                        showWallpaperErrorNotification(key)
                    }
                } catch (ex: IOException) {
                    showWallpaperErrorNotification(key)
                    App.logErrorWithThrowable("DeviceSettingsService", "Error setting wallpaper", ex)
                } catch (ex: NoSuchAlgorithmException) {
                    showWallpaperErrorNotification(key)
                    App.logErrorWithThrowable("DeviceSettingsService", "Error calculating md5 for provided file", ex)
                } catch (ex: Exception) {
                    showWallpaperErrorNotification(key)
                    App.logErrorWithThrowable("DeviceSettingsService", "Unhandled exception", ex)
                }
            }else {
                Log.e("DeviceSettingsService", "file content type is null or empty ")
                showWallpaperErrorNotification(key)
            }
            return null
        }
        /**
         * These subtype names are compared with the part of the content type after "/".
         */
        private val fileExtensions = arrayOf("png", "jpg", "jpeg", "bmp", "x-ms-bmp", "webp","heif","raw","tiff","tif")
        private val imageExtensions: List<String> = fileExtensions.toList()
    }

    /**
     * Marks the service active and asks to be restarted after being killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        active = true
        return START_STICKY
    }

    /**
     * Each receiver is unregistered in its own try block, so a receiver that was never registered
     * does not stop the others or the observer from being unregistered.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(packageAddedReceiver)
        }catch (e:Exception){}

        try {
            unregisterReceiver(dismissRebootReceiver)
        }catch (e:Exception){}

        try {
            unregisterReceiver(cellularApnReceiver)
        }catch (e:Exception) {}
        contentResolver.unregisterContentObserver(settingsObserver)

        App.logDebug("DeviceSettingsService", "onDestroy called");
    }

    /**
     * Provides class level data and static functions
     */

    @Suppress("unused")
    companion object {
        private const val TAG = "DeviceSettingsService"

        /**
         * Set to true by onStartCommand. Nothing in this class sets it back.
         */
        private var active = false
        /**
         * Stores the store's default name, cut to 22 characters on API 33 and later, then applies
         * it to the system, Bluetooth, Wi-Fi Direct and hotspot names.
         */
        @SuppressLint("MissingPermission")
        fun applyDefaultDeviceName() {
            var deviceName: String = DeviceSettingsStore.deviceName

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (deviceName.length > 22) {
                    deviceName = deviceName.take(22)
                    App.logInfo("DeviceSettingsService", "setDefaultDeviceName : default device name exceeded 22 character limit, trimming down to 22 characters")
                }
            }

            //store the new device name
            val key: String = App.getAppContext().resources.getString(R.string.key_device_name)
            DeviceSettingsStore.putStringSetting(key, deviceName)

            //apply the device name to the device
            setDeviceName(deviceName)
        }


        /**
         * Reports whether onStartCommand has run in this process.
         */
        fun isActive(): Boolean {
            return active
        }

        // Turns verbose Wi-Fi logging on or off as the stored setting says.
        fun onFlagChanged(enabled: Boolean) {
            (App.getAppContext().getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.setVerboseLoggingEnabled(enabled)
        }

        /**
         * Each byte becomes two uppercase hex digits, with negative bytes shown unsigned. Example:
         * a 16-byte MD5 gives 32 characters, and byte −1 gives "FF".
         */
        fun toHexString(bytes: ByteArray): String {
            val hexString = StringBuilder()
            for (b in bytes) {
                hexString.append(String.format("%02X", b))
            }
            return hexString.toString()
        }

        /**
         * Returns the titles of internal media sounds flagged for the given type, sorted by title
         * key. Another type gets an empty selection, so every internal sound is listed. A null or
         * empty cursor gives an empty list.
         */
        fun getRingtones(type: Int): List<String> {
            var typeSelection: StringBuilder = StringBuilder()
            when (type) {
                RingtoneManager.TYPE_ALARM -> {
                    typeSelection.append(MediaStore.Audio.AudioColumns.IS_ALARM)
                    typeSelection.append("=1")
                }
                RingtoneManager.TYPE_NOTIFICATION -> {
                    typeSelection.append(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)
                    typeSelection.append("=1")
                }
                RingtoneManager.TYPE_RINGTONE -> {
                    typeSelection.append(MediaStore.Audio.AudioColumns.IS_RINGTONE)
                    typeSelection.append("=1")
                }
            }
            var cursor: Cursor? = null
            val ringtoneUri = Uri.parse(
                "content://media/internal/audio/media"
            )
            val projection = arrayOf(
                MediaStore.Audio.Media.TITLE
            )
            val selection: String = typeSelection.toString()
            val selectionArgs = null
            val sortOrder = MediaStore.Audio.Media.TITLE_KEY
            cursor = App.getAppContext().contentResolver.query(
                ringtoneUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )
            if (cursor == null) {
                return emptyList()
            }
            if (cursor.count == 0) {
                return emptyList()
            }

            val titles = mutableListOf<String>()
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val title = cursor.getString(0)
                titles.add(title)
                cursor.moveToNext()
            }
            cursor.close()
            return titles
        }

        /**
         * Looks a title up in the ringtone manager's title-to-URI map. It returns null for an
         * unsupported type, no sounds, an unknown title, or the "custom" entry.
         */
        fun getRingtoneUri(title: String, type: Int): Uri? {
            val tones = when (type) {
                RingtoneManager.TYPE_RINGTONE,
                RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM -> loadRingtones(type)
                else -> emptyMap()
            } ?: return null
            if (tones.isEmpty())
                return null

            val uri: String? = tones[title]

            return if (title != App.getAppContext().resources.getString(R.string.custom) && uri != null)
                Uri.parse(uri)
            else
                null

        }

        /**
         * "User controlled" allows the user to change rotation. Any other value blocks it, and
         * only the enable and disable keys also unlock or lock rotation at ROTATION_0.
         */
        fun setAutoRotate(autorotate: String) {
            val context = App.getAppContext()

            if (autorotate == context.getString(R.string.key_user_controlled)) {
                Settings.Secure.putIntForUser(
                    context.contentResolver,
                    "disallow_set_auto_rotate_screen",
                    0,
                    UserHandle.USER_SYSTEM
                )
            } else {
                Settings.Secure.putIntForUser(
                    App.getAppContext().contentResolver,
                    "disallow_set_auto_rotate_screen",
                    1,
                    UserHandle.USER_SYSTEM
                )
                if (autorotate == context.getString(R.string.key_enable)) {
                    setRotationLocked(false, Surface.ROTATION_0)
                } else if (autorotate == context.getString(R.string.key_disable)) {
                    setRotationLocked(true, Surface.ROTATION_0)
                }
            }
        }

        /**
         * Legacy devices are skipped entirely. "User controlled" allows the user to change the
         * size. Any other value blocks it and forces a display density.
         */
        fun setDisplaySize(displaySize: String) {
            val context = App.getAppContext()
            val isLegacyDevice = (DeviceCapabilities.isLegacyModel() || DeviceCapabilities.isLegacyVariant()
                    || DeviceCapabilities.isLegacyBuild() || DeviceCapabilities.isLegacyHardware())
            if (!isLegacyDevice) {
                if (displaySize == context.getString(R.string.key_user_controlled)) {
                    Settings.Secure.putIntForUser(
                        context.contentResolver,
                        "disallow_set_display_size",
                        0,
                        UserHandle.USER_SYSTEM
                    )
                } else {
                    Settings.Secure.putIntForUser(
                        context.contentResolver,
                        "disallow_set_display_size",
                        1,
                        UserHandle.USER_SYSTEM
                    )
                    // Density table: small is 408 on high-density displays and 204 otherwise.
                    // Large is 540 on high density and otherwise stays 240. Any other value is 480
                    // on high density and otherwise 240.
                    var density = 240

                    if (displaySize == context.getString(R.string.key_size_small))
                        density = if (DeviceFeatureFlags.hasHighDensityDisplay()) {
                            408
                        } else {
                            204
                        }
                    else if (displaySize == context.getString(R.string.key_size_large)) {
                        if (DeviceFeatureFlags.hasHighDensityDisplay()) {
                            //density 540
                            density = 540
                        }
                    } else {
                        if (DeviceFeatureFlags.hasHighDensityDisplay()) {
                            //default 480
                            density = 480
                        }
                    }

                    try {
                        val wm = WindowManagerGlobal.getWindowManagerService()!!
                        wm.setForcedDisplayDensityForUser(Display.DEFAULT_DISPLAY, density, UserHandle.USER_SYSTEM)
                    } catch (e: RemoteException) {
                        App.logWarning(
                            "DeviceSettingsService",
                            "Unable to save forced display density setting"
                        )
                    }
                }
            }
        }

        /**
         * Legacy devices are skipped. "User controlled" allows the user to change font size. Any
         * other value blocks it and sets a fixed scale.
         */
        fun setFontSize(fontSize: String) {
            val context = App.getAppContext()
            val isLegacyDevice = (DeviceCapabilities.isLegacyModel() || DeviceCapabilities.isLegacyVariant()
                    || DeviceCapabilities.isLegacyBuild() || DeviceCapabilities.isLegacyHardware())
            if (!isLegacyDevice) {
                if (fontSize == context.getString(R.string.key_user_controlled)) {
                    Settings.Secure.putIntForUser(
                        context.contentResolver,
                        "disallow_set_font_size",
                        0,
                        UserHandle.USER_SYSTEM)
                } else {
                    Settings.Secure.putIntForUser(
                        context.contentResolver,
                        "disallow_set_font_size",
                        1,
                        UserHandle.USER_SYSTEM
                    )
                    // Small 0.85, large 1.15, largest 1.3, and any other value 1.0.
                    val scale = if (fontSize == context.getString(R.string.key_size_small))
                        .85f
                    else if (fontSize == context.getString(R.string.key_size_large))
                        1.15f
                    else if (fontSize == context.getString(R.string.key_size_largest))
                        1.3f
                    else
                        1.0f
                    try {
                        Settings.System.putFloatForUser(
                            context.contentResolver, Settings.System.FONT_SCALE,
                            scale, UserHandle.USER_SYSTEM
                        )
                    } catch (e: RemoteException) {
                        App.logWarning(
                            "DeviceSettingsService",
                            "Unable to save forced font scale settings"
                        )
                    }
                }
            }
        }

        /**
         * If the stored default is the "custom" entry, the custom ringtone is applied. Otherwise
         * the default is resolved against the enabled list. The notification and alarm versions
         * below work the same way.
         */
        fun handleChangedRingtone() {
            App.logInfo("DeviceSettingsService", "handleChangedRingtone")

            val keyDefaultRingtone: String = App.getAppContext().getString(R.string.key_default_ringtone)
            val keyDefaultRingtoneVal: String = DeviceSettingsStore.getStringSetting(keyDefaultRingtone)
            App.logInfo("DeviceSettingsService", "keyDefaultRingtoneVal is $keyDefaultRingtoneVal")

            if (keyDefaultRingtoneVal.compareTo(App.getAppContext().resources.getString(R.string.custom)) == 0) {
                App.logInfo("DeviceSettingsService", "User has selected the custom ringtone")
                handleChangedCustomRingtone()
            } else {
                handleSoundChanged(
                    RingtoneManager.TYPE_RINGTONE,
                    R.string.key_enabled_ringtones,
                    R.string.key_default_ringtone
                )
            }
        }

        fun handleChangedNotificationSound() {
            App.logInfo("DeviceSettingsService", "handleChangedNotificationSound")

            val keyDefaultNotificationSound: String = App.getAppContext().getString(R.string.key_default_notification_sound)
            val keyDefaultNotificationVal: String = DeviceSettingsStore.getStringSetting(keyDefaultNotificationSound)
            App.logInfo("DeviceSettingsService", "keyDefaultNotificationVal is $keyDefaultNotificationVal")

            if (keyDefaultNotificationVal.compareTo(App.getAppContext().resources.getString(R.string.custom)) == 0) {
                App.logInfo("DeviceSettingsService", "User has selected the custom notification tone")
                handleChangedCustomNotificationSound()
            } else {
                handleSoundChanged(
                    RingtoneManager.TYPE_NOTIFICATION,
                    R.string.key_enabled_notification_sounds,
                    R.string.key_default_notification_sound
                )
            }
        }

        fun handleChangedAlarmSound() {
            App.logInfo("DeviceSettingsService", "handleChangedAlarmSound")

            val keyDefaultAlarmSound: String = App.getAppContext().getString(R.string.key_default_alarm_sound)
            val keyDefaultAlarmVal: String = DeviceSettingsStore.getStringSetting(keyDefaultAlarmSound)
            App.logInfo("DeviceSettingsService", "keyDefaultAlarmVal is $keyDefaultAlarmVal")

            if (keyDefaultAlarmVal.compareTo(App.getAppContext().resources.getString(R.string.custom)) == 0) {
                App.logInfo("DeviceSettingsService", "User has selected the custom alarm tone")
                handleChangedCustomAlarmSound()
            } else {
                handleSoundChanged(
                    RingtoneManager.TYPE_ALARM,
                    R.string.key_enabled_alarm_sounds,
                    R.string.key_default_alarm_sound
                )
            }
        }

        /**
         * Does nothing unless the default is the "custom" entry. It then passes the custom
         * ringtone key as the default key, so the custom value is the one resolved and set.
         */
        fun handleChangedCustomRingtone() {
            App.logInfo("DeviceSettingsService", "handleChangedCustomRingtone")

            val keyDefaultRingtone: String = App.getAppContext().getString(R.string.key_default_ringtone)
            val keyDefaultRingtoneVal: String = DeviceSettingsStore.getStringSetting(keyDefaultRingtone)
            App.logInfo("DeviceSettingsService", "keyDefaultRingtoneVal is $keyDefaultRingtoneVal")

            if (keyDefaultRingtoneVal.compareTo(App.getAppContext().resources.getString(R.string.custom)) != 0) {
                App.logInfo("DeviceSettingsService", "User has not selected the custom ringtone")
                return
            }

            handleSoundChanged(
                RingtoneManager.TYPE_RINGTONE,
                R.string.key_enabled_ringtones,
                R.string.key_custom_ringtone
            )
        }

        fun handleChangedCustomNotificationSound() {
            App.logInfo("DeviceSettingsService", "handleChangedCustomNotificationSound")

            val keyDefaultNotificationSound: String = App.getAppContext().getString(R.string.key_default_notification_sound)
            val keyDefaultNotificationVal: String = DeviceSettingsStore.getStringSetting(keyDefaultNotificationSound)
            App.logInfo("DeviceSettingsService", "keyDefaultNotificationVal is $keyDefaultNotificationVal")

            if (keyDefaultNotificationVal.compareTo(App.getAppContext().resources.getString(R.string.custom)) != 0) {
                App.logInfo(
                    "DeviceSettingsService",
                    "User has not selected the custom notification tone"
                )
                return
            }

            handleSoundChanged(
                RingtoneManager.TYPE_NOTIFICATION,
                R.string.key_enabled_notification_sounds,
                R.string.key_custom_notification_sound
            )
        }

        fun handleChangedCustomAlarmSound() {
            App.logInfo("DeviceSettingsService", "handleChangedCustomAlarmSound")

            val keyDefaultAlarmSound: String = App.getAppContext().getString(R.string.key_default_alarm_sound)
            val keyDefaultAlarmVal: String = DeviceSettingsStore.getStringSetting(keyDefaultAlarmSound)
            App.logInfo("DeviceSettingsService", "keyDefaultRingtoneVal is $keyDefaultAlarmVal")


            if (keyDefaultAlarmVal.compareTo(App.getAppContext().resources.getString(R.string.custom)) != 0) {
                App.logInfo("DeviceSettingsService", "User has not selected the custom alarm tone")
                return
            }

            handleSoundChanged(
                RingtoneManager.TYPE_ALARM,
                R.string.key_enabled_alarm_sounds,
                R.string.key_custom_alarm_sound
            )
        }

        /**
         * The localized name of the system default sound for the type. It replaces an internal
         * default that is not in the enabled list.
         */
        fun getSystemDefaultSoundName(ringtoneType: Int): String {
            val soundName = when(ringtoneType) {
                RingtoneManager.TYPE_NOTIFICATION -> App.getAppContext().getString(R.string.system_default_notification_sound)
                RingtoneManager.TYPE_ALARM -> App.getAppContext().getString(R.string.system_default_alarm_sound)
                else -> App.getAppContext().getString(R.string.system_default_ringtone)
            }
            return soundName
        }

        /**
         * Records the current system sounds into the store once. It waits until user storage is
         * available and the internal media provider answers. Until then, one_time_sounds stays
         * false and handleSoundChanged refuses to run.
         */
        fun initializeSounds() {
            val oneTimeSounds = DeviceSettingsStore.getBooleanOrDefault("one_time_sounds", false)
            if (!oneTimeSounds) {
                var attemptMigration = false
                val state: String
                try {

                    state = SystemProperties.get("sys.user.0.ce_available")

                    attemptMigration = (state == "true")
                    if (!attemptMigration) {
                        App.logError("DeviceSettingsService", "User credential storage not available in direct boot mode. Sound initialization postponed until BOOT_COMPLETED");
                        return
                    }
                } catch(e: Exception) {
                    App.logErrorWithThrowable("DeviceSettingsService", "User credential storage not available in direct boot mode. Sound initialization postponed until BOOT_COMPLETED", e);
                    return
                }
                val ringtoneUri = Uri.parse("content://media/internal/audio/media")
                try {
                    val projection = arrayOf<String>(MediaStore.Audio.Media._ID)
                    val sortOrder = MediaStore.Audio.Media.TITLE_KEY

                    var cursor = App.getAppContext().contentResolver.query(
                        ringtoneUri,
                        projection,
                        null,
                        null,
                        sortOrder
                    )

                    if (cursor == null) {
                        App.logError("DeviceSettingsService", "Internal media content provider not yet available. Will try again later")
                        return
                    }
                } catch(e: Exception) {
                    App.logErrorWithThrowable("DeviceSettingsService", "Internal media content provider not yet available. Will try again later", e);
                    return
                }

                // Each type is copied on its own, so a failure for one type is logged and the
                // others are still recorded before the flag is set.
                migrateRingtone(RingtoneManager.TYPE_RINGTONE)
                migrateRingtone(RingtoneManager.TYPE_NOTIFICATION)
                migrateRingtone(RingtoneManager.TYPE_ALARM)

                //after initializing, set this to true so it
                //will never happen again
                DeviceSettingsStore.putBooleanSetting("one_time_sounds", true)
            }
        }

        /**
         * Logs the existing list of APNs
         */
        fun logApnList() {
            // Logs every row of the filtered carrier APN table. Column indexes follow the order of
            // requestCols, so adding or moving a column means updating the index reads below.
            val mContentResolver = App.getAppContext().contentResolver
            val queryURI = Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "filtered")

            val requestCols =
                arrayOf(
                    Telephony.Carriers._ID,
                    Telephony.Carriers.NAME,
                    Telephony.Carriers.APN,
                    Telephony.Carriers.AUTH_TYPE,
                    Telephony.Carriers.CARRIER_ENABLED,
                    Telephony.Carriers.CARRIER_ID,
                    Telephony.Carriers.CURRENT,
                    Telephony.Carriers.DEFAULT_SORT_ORDER,
                    Telephony.Carriers.MCC,
                    Telephony.Carriers.MMSC,
                    Telephony.Carriers.MMSPORT,
                    Telephony.Carriers.MMSPROXY,
                    Telephony.Carriers.MNC,
                    Telephony.Carriers.MVNO_MATCH_DATA,
                    Telephony.Carriers.MVNO_TYPE,
                    Telephony.Carriers.NETWORK_TYPE_BITMASK,
                    Telephony.Carriers.NUMERIC,
                    Telephony.Carriers.PASSWORD,
                    Telephony.Carriers.PORT,
                    Telephony.Carriers.PROTOCOL,
                    Telephony.Carriers.PROXY,
                    Telephony.Carriers.ROAMING_PROTOCOL,
                    Telephony.Carriers.SERVER,
                    Telephony.Carriers.SUBSCRIPTION_ID,
                    Telephony.Carriers.TYPE,
                    Telephony.Carriers.USER
                );

            //Obtain an instance of the content resolver
            val resolver = mContentResolver

            val cursor = resolver.query(
                queryURI,
                requestCols,
                null,
                null,
                null
            )
            // A null cursor counts as zero rows.
            if ((cursor?.count ?: 0) == 0) {
                App.logInfo("DeviceSettingsService", "Log APNs, no existing APNs")
            }

            if ((cursor?.count ?: 0) > 0) {
                var i = 0
                // The cursor starts before the first row, so this first move lands on row 0.
                cursor?.moveToNext()
                while (cursor != null && !cursor.isAfterLast) {
                    val id = cursor.getLong(0)

                    val name = cursor.getString(1)

                    val apn = cursor.getString(2)

                    val authType = cursor.getInt(3)

                    val carrierEnabled = cursor.getInt(4) == 1

                    val carrierId = cursor.getString(5)

                    val current = cursor.getInt(6) == 1

                    val defaultSortOrder = cursor.getString(7)

                    val mcc = cursor.getString(8)

                    val mmsc = cursor.getString(9)

                    val mmsPort = cursor.getString(10)

                    val mmsProxy = cursor.getString(11)


                    val mnc = cursor.getString(12)

                    val mvnoMatchData = cursor.getString(13)


                    val mvnoType = cursor.getString(14)

                    val networkTypeBitmask = cursor.getInt(15)

                    val numeric = cursor.getString(16)

                    val password = cursor.getString(17)

                    val port = cursor.getString(18)

                    val protocol = cursor.getString(19)

                    val proxy = cursor.getString(20)


                    val roamingProtocol = cursor.getString(21)


                    val server = cursor.getString(22)

                    val subscriptionId = cursor.getLong(23)

                    val type = cursor.getString(24)

                    val user = cursor.getString(25)

                    // Rows are numbered from 0 as they are logged. A non-empty password is shown
                    // as "****"; a null or empty one is logged as it is.
                    App.logInfo(
                        "DeviceSettingsService",
                        "Existing APN ${i++}: " +
                                "id: " + id +
                                ", name: " + name +
                                ", apn: " + apn +
                                ", authType: " + authType +
                                ", carrierEnabled: " + carrierEnabled +
                                ", carrierId: " + carrierId +
                                ", current: " + current +
                                ", defaultSortOrder: " + defaultSortOrder +
                                ", mcc: " + mcc +
                                ", mmsc: " + mmsc +
                                ", mmsPort: " + mmsPort +
                                ", mmsProxy: " + mmsProxy +
                                ", mnc: " + mnc +
                                ", mvnoMatchData: " + mvnoMatchData +
                                ", mvnoType: " + mvnoType +
                                ", networkTypeBitmask: " + networkTypeBitmask +
                                ", numeric: " + numeric +
                                ", password: " + (if (password.isNullOrEmpty()) password else "****") +
                                ", port: " + port +
                                ", protocol: " + protocol +
                                ", proxy: " + proxy +
                                ", roamingProtocol: " + roamingProtocol +
                                ", server: " + server +
                                ", subscriptionId: " + subscriptionId +
                                ", type: " + type +
                                ", user: " + user
                    )

                    cursor.moveToNext()
                }
            }

            cursor?.close()
        }

        /**
         * Trigger Restart Phone Service
         */
        fun startRestartPhoneService(): ComponentName? {
            // Starts RestartPhone, which reboots at once. It is used when a timer reboot has zero
            // minutes.
            return App.getAppContext().startService(
                Intent(
                    App.getAppContext(),
                    RestartPhone::class.java
                )
            )
        }

        /**
         * Only the enable key on a device that supports validation turns captive portal detection
         * on with a fixed server and prompt mode. Every other value disables the login app, turns
         * detection off, ignores portals and reconnects. Errors on that path are dropped without a
         * log line.
         */
        fun updateWifiValidation(validateWifi: String) {
            val resolver = App.getAppContext().contentResolver

            if (validateWifi == App.getAppContext().getString(R.string.key_enable_validate_wifi) && DeviceFeatureFlags.isWifiValidationSupported()) {
                Settings.Global.putInt(resolver, "captive_portal_detection_enabled", 1)
                Settings.Global.putString(
                    resolver, Settings.Global.CAPTIVE_PORTAL_SERVER,
                    " https://www.google.com/generate_204"
                )
                Settings.Global.putInt(resolver, Settings.Global.CAPTIVE_PORTAL_MODE, Settings.Global.CAPTIVE_PORTAL_MODE_PROMPT)
                val wm = App.getAppContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
                wm.reconnect()
            } else {
                try {
                    // Disable the captive portal login app
                    val pm = App.getAppContext().getPackageManager()
                    pm.setApplicationEnabledSetting(
                        "com.android.captiveportallogin",
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0
                    )
                    Settings.Global.putInt(resolver, "captive_portal_detection_enabled", 0)
                    Settings.Global.putString(
                        resolver,
                        Settings.Global.CAPTIVE_PORTAL_SERVER,
                        "localhost"
                    )
                    Settings.Global.putInt(
                        resolver,
                        Settings.Global.CAPTIVE_PORTAL_MODE,
                        Settings.Global.CAPTIVE_PORTAL_MODE_IGNORE
                    )
                    val wm =
                        App.getAppContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
                    wm.reconnect()
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Runs the window manager call on AsyncTask's executor, off the caller's thread.
         */
        private fun setRotationLocked(locked: Boolean, requestedRotation: Int) {
            AsyncTask.execute(Runnable { applyRotationLock(locked, requestedRotation) })
        }

        /**
         * Locked freezes rotation at the requested angle, and unlocked thaws it. A remote failure
         * is only logged.
         */
        private fun applyRotationLock(locked: Boolean, requestedRotation: Int) {
            try {
                val wm = WindowManagerGlobal.getWindowManagerService()!!
                if (locked) {
                    wm.freezeRotation(requestedRotation, "DeviceSettingsService")
                } else {
                    wm.thawRotation("DeviceSettingsService")
                }
            } catch (exc: RemoteException) {
                Log.w("DeviceSettingsService", "Unable to Lock Screen Rotation")
            }
        }

        /**
         * Calls WifiP2pManager's non-public setDeviceName through reflection on a new channel. Any
         * failure, including a missing method, is logged and ignored.
         */
        private fun setWifiDirectName(name:String){
            try {
                val wifiDirect = App.appContext.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
                val channel  = wifiDirect.initialize(App.appContext, App.appContext.mainLooper, null)
                val parameterTypes = arrayOf(WifiP2pManager.Channel::class.java, String::class.java, WifiP2pManager.ActionListener::class.java)
                val setDeviceName = wifiDirect.javaClass.getMethod("setDeviceName", *parameterTypes)
                setDeviceName.isAccessible = true
                val listener = NameSetter.WifiDirectNameListener()
                setDeviceName.invoke(wifiDirect, channel, name, listener)
            } catch (e: Exception) {
               App.logErrorWithThrowable("DeviceSettings", "setWifiDirectDeviceName failed", e)
                e.printStackTrace()
            }
        }

        /**
         * Reads the hotspot configuration through reflection, sets its SSID to the device name and
         * writes it back. Failures are logged and ignored.
         */
        private fun setWifiHotspotName(name:String){
            try {
                val wifiManager = App.appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiConfig = wifiManager.javaClass.getMethod("getWifiApConfiguration").invoke(wifiManager) as WifiConfiguration
                wifiConfig.SSID = name
                wifiManager.javaClass.getMethod("setWifiApConfiguration", WifiConfiguration::class.java).invoke(wifiManager,
                        wifiConfig)

                App.logDebug("DeviceSettingsService", "setWifiHotspotDeviceName succeeded")
            } catch (e: Exception) {
                App.logDebug("DeviceSettingsService", "setWifiHotspotDeviceName failed")
                e.printStackTrace()
            }
        }


        /**
         * Sets the device name as seen by other devices over the network/peripherals.
         * From API level 33 on, names longer than 22 characters are cut to 22 characters.
         */
        private fun setDeviceName(name: String) {
            var deviceName = name
            if (Build.VERSION.SDK_INT >= 33 && deviceName.length > 22) {
                deviceName = deviceName.take(22)
                App.logInfo("DeviceSettingsService", "setDeviceName : device name exceeded 22 character limit, trimming down to 22 characters")
            }
            Settings.Global.putString(App.appContext.contentResolver, Settings.Global.DEVICE_NAME, deviceName)
            // The global name is written first. Then Bluetooth, Wi-Fi Direct and the hotspot
            // follow, each handling its own failures.
            setBluetoothName(deviceName)

            setWifiDirectName(deviceName)
            setWifiHotspotName(deviceName)
        }
        /**
         * Builds a title-to-URI map, where each URI is the column URI plus "/" plus the row id. If
         * two sounds share a title, the later one wins. A bad row is skipped, and a cursor failure
         * returns what was collected so far.
         */
        private fun loadRingtones(id: Int): Map<String, String> {
            val ringtones = RingtoneManager(App.appContext)
            ringtones.setType(id)
            val tones: MutableMap<String, String> = HashMap()
            try {
                ringtones.cursor.use { cursor ->
                    while (cursor.moveToNext()) {
                        try {
                            val title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
                            val uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) +
                                    "/" +
                                    cursor.getString(RingtoneManager.ID_COLUMN_INDEX)
                            tones[title] = uri
                        } catch (e: Exception) {
                            App.logError("DeviceSettingsService", "Unable to get the cursor title/uri")
                        }
                    }
                }
            } catch (e: Exception) {
                App.logError("DeviceSettingsService", "Got an error while fetching tones list from ringtone manager and the id is $id")
            }
            return tones
        }

        /**
         * Gives the label used in sound log lines. Any unknown type is called "Ringtone".
         */
        private fun getSoundTypeName(id: Int): String {
            return when (id) {
                RingtoneManager.TYPE_NOTIFICATION -> "Notification"
                RingtoneManager.TYPE_ALARM -> "Alarm"
                else -> "Ringtone"
            }
        }

    /**
     * Ensures that the managed default sound of the given type is matched to a proper
     * on device uri and set as the default sound for that type.
     */
        private fun handleSoundChanged(id: Int, enabledRingtonesKey: Int, defaultRingtoneKey: Int) {
            // Chooses and sets the default sound for one type: write the enabled list to secure
            // settings, resolve the stored default, fall back to the system default when an
            // internal title is not enabled, and set it only if it differs from the current one.
            val store = DeviceSettingsStore
            // refuse to act on state before ringtones are ready
            if (!store.getBooleanOrDefault("one_time_sounds", false)) {
                App.logInfo("DeviceSettingsService", "Attempted to handle changed sound, but one time sound initialization has not run yet")
                return
            }
            // Accessing settings in Direct Boot Mode is invalid and has undefined behavior
            if (SystemProperties.get("sys.user.0.ce_available") != "true") {
                App.logError("DeviceSettingsService", "User credential storage not available in direct boot mode. Handle changed sound postponed until BOOT_COMPLETED")
                return
            }

            val enabledRingtonesKeyName = App.appContext.getString(enabledRingtonesKey)
            val defaultRingtoneKeyName = App.appContext.getString(defaultRingtoneKey)

            App.logInfo("DeviceSettingsService", "enabledSoundsKeyStr - $enabledRingtonesKeyName, defaultSoundKeyStr - $defaultRingtoneKeyName")

            // get the set of enabled ringtones from manage config
            var enabledRingtones = store.getStringSetting(enabledRingtonesKeyName)

            // The enabled list is copied to secure settings only when no sound-sync restriction
            // flag is set. The resolution below runs either way.
            if (! DeviceFeatureFlags.isSoundSyncUnsupported() && ! DeviceFeatureFlags.isSoundSyncRestricted() && ! DeviceFeatureFlags.isSoundSyncDisabled() && ! DeviceFeatureFlags.isSoundSyncManagedElsewhere()) {
                // set the set of enabled ringtones to the settings secure object
                val setting: String = when (id) {
                    RingtoneManager.TYPE_RINGTONE -> "enabled_ringtones"
                    RingtoneManager.TYPE_NOTIFICATION -> "enabled_notification_sounds"
                    RingtoneManager.TYPE_ALARM -> "enabled_alarm_sounds"
                    else -> "enabled_ringtones"
                }
                Settings.Secure.putString(App.appContext.contentResolver, setting, enabledRingtones)
            }

            // break out the enabled ringtones so we know which are available
            val enabledRingtonesList = enabledRingtones.split(",")

            // get the default ringtone that we want
            var defaultRingtone: String = store.getStringSetting(defaultRingtoneKeyName)

            App.logInfo("DeviceSettingsService", "defaultSoundKeyVal - $defaultRingtone")

            // get the uri for the current default ringtone type
            var soundUri = getRingtoneUri(defaultRingtone,id).toString()
            App.logInfo("DeviceSettingsService", "defaultSound - $soundUri")
            // anything but an external media uri falls back to the stored default sound value
            if (!soundUri.startsWith("content://media/external/audio/media")) {
                soundUri = store.getStringSetting(App.appContext.resources.getString(defaultRingtoneKey))
                App.logInfo("DeviceSettingsService", "defaultSound - $soundUri")
            }

            // determine if this is an internal sound
            val isDefaultRingtoneInternal = !soundUri.startsWith("content://media/")
            App.logInfo("DeviceSettingsService", "isDefaultSoundInternal - $isDefaultRingtoneInternal")
            var stringType = getSoundTypeName(id)

            var systemDefaultRingtone = getSystemDefaultSoundName(id)

            App.logInfo("DeviceSettingsService", "stringType - $stringType, systemDefaultSound - $systemDefaultRingtone")

            // An internal sound that is not in the enabled sound list is replaced by the
            // system default sound of this type
            var newDefaultRingtone: String
            // Example: "Chime" missing from the enabled list and not the system default name is
            // replaced by the system default name, which is also saved to the store.
            if (isDefaultRingtoneInternal && (! enabledRingtonesList.contains(soundUri) && soundUri != systemDefaultRingtone)) {
                newDefaultRingtone = systemDefaultRingtone
                store.putStringSetting(defaultRingtoneKeyName, newDefaultRingtone)

            } else {
                newDefaultRingtone = soundUri
            }
            App.logInfo("DeviceSettingsService", "newDefaultSound - $newDefaultRingtone")
            // get the uri of the current default ringtone for the type we are working
            val currentRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(App.appContext, id)
            App.logInfo("DeviceSettingsService", "currentDefaultSoundUri - $currentRingtoneUri")

            // get the proper uri for the new default ringtone. If the type we are working with
            // maps to a managed external sound (e.g. this isInternal is false) we use it directly
            // otherwise we get the uri of the using the type and title
            var newRingtoneUri: Uri?
            if (!isDefaultRingtoneInternal) {
                newRingtoneUri = Uri.parse(soundUri)
                App.logInfo("DeviceSettingsService", "Chose external sound to set, uri: $newRingtoneUri, type: $stringType")
            } else {
                newRingtoneUri = getRingtoneUri(newDefaultRingtone, id)
                App.logInfo("DeviceSettingsService", "Chose internal sound to set: $newDefaultRingtone, uri: $newRingtoneUri, type: $stringType")
            }

            // If sound is an internal ringtone, check to insure that we have a uri for the sound
            // If we do not then set it to the system ringtone for the specified type.
            if (isDefaultRingtoneInternal) {
                // If the title has no URI, the system default title is tried once. If that also
                // has none, nothing is set.
                if (newRingtoneUri == null) {
                    App.logError("DeviceSettingsService", "Could not get uri for new ringtone. Title: $newDefaultRingtone, type: $stringType")

                    // if this was the system default we are already using it would not have a uri
                    // can't go any further
                    if (newDefaultRingtone == systemDefaultRingtone) {
                        App.logError("DeviceSettingsService", "Could not get uri for system default ringtone, type: $stringType")
                        return
                    }

                    // attempt to fetch the system default uri
                    newRingtoneUri = getRingtoneUri(systemDefaultRingtone, id)
                    if (newRingtoneUri == null) {
                        App.logError("DeviceSettingsService", "Cannot get uri for system default ringtone, type: $stringType")
                        return
                    }
                    App.logInfo("DeviceSettingsService", "Using system default ringtone: $systemDefaultRingtone, uri: $newRingtoneUri, type: $stringType")
                } else {
                    App.logInfo("DeviceSettingsService", "using new default sound uri: $newRingtoneUri")
                }
            }

            // we already set the current uri we are trying to change the ringtone too
            // don't bother setting it again
            if (currentRingtoneUri == newRingtoneUri) {
                App.logInfo("DeviceSettingsService", "Not setting uri for type: $stringType because already matches: $currentRingtoneUri")
                return
            }

            // set the default ringtone uri for the specified type
            App.logInfo("DeviceSettingsService", "Changing ringtone for type $stringType to $newRingtoneUri")
            RingtoneManager.setActualDefaultRingtoneUri(App.appContext, id,
                    newRingtoneUri)
        }

        /**
         * Saves the current system default for a type into the store: the title for an internal
         * media sound, otherwise the URI string. Any failure is logged and leaves the store as it
         * was.
         */
        private fun migrateRingtone(id: Int) {
            // Try to preserve the current system sound setting
            val stringType = getSoundTypeName(id)
            try {
                val systemRingtoneTitle: String
                val systemRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(App.appContext, id)
                val localRingtoneUriStr = systemRingtoneUri.toString()
                if (localRingtoneUriStr.startsWith("content://media/internal/audio/media")) {
                    val systemRingtone = RingtoneManager.getRingtone(App.appContext, systemRingtoneUri)
                    // If the ringtone cannot be loaded, this type is not recorded.
                    // initializeSounds still sets its one-time flag afterwards.
                    if (systemRingtone == null) {
                        App.logError("DeviceSettingsService", """Unable to fetch ringtone, $systemRingtoneUri, type: $stringType. Default or new configuration will be used instead""")
                        return
                    }
                    systemRingtoneTitle = systemRingtone.getTitle(App.appContext)
                } else {
                    systemRingtoneTitle = systemRingtoneUri.toString()
                }
                val store = DeviceSettingsStore
                val key_default_sound = when (id) {
                    RingtoneManager.TYPE_RINGTONE -> R.string.key_default_ringtone
                    RingtoneManager.TYPE_NOTIFICATION -> R.string.key_default_notification_sound
                    RingtoneManager.TYPE_ALARM -> R.string.key_default_alarm_sound
                    else -> R.string.key_default_ringtone
                }
                var key = App.appContext.getString(key_default_sound)
                store.putStringSetting(key, systemRingtoneTitle)

                App.logInfo("DeviceSettingsService", "Successfully restored ringtone from system: $systemRingtoneTitle, type: $stringType, uri: $systemRingtoneUri")
            } catch (t: Exception) {
                App.logErrorWithThrowable("DeviceSettingsService", "Failed to migrate previous ringtone of type: $stringType, default or new configuration will be used instead", t)
            }
        }

        @SuppressLint("MissingPermission")
        private fun setBluetoothName(name: String?) {
            // The 10 second deadline is fixed before any early return and passed to the retry
            // task.
            val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
            val retry = System.currentTimeMillis() + 10000 // 10 seconds

            if (bluetoothAdapter == null) {
                return
            }

            // If the name is already correct, return
            if (bluetoothAdapter.getName().equals(name, true)) {
                return
            }

            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.setName(name)
            } else {
                // Delayed re-check of device name. Only used if adapter was disabled.
                val handler = Handler()

                // A disabled adapter is switched on, and the name is set by the retry task after
                // 500 ms. That task switches the adapter off again once the name matches.
                bluetoothAdapter.enable()

                // Give the adapter 500ms to turn on before setting the name
                handler.postDelayed(NameSetter.BluetoothNameRetryTask(bluetoothAdapter, name, retry, handler), 500)
            }
        }

        /**
         * "User controlled" allows the user to change the battery percentage. Any other value
         * blocks it, and only the enable and disable keys also set the status bar percentage to 1
         * or 0.
         */
        fun setShowBatteryPercent(showBatteryPercent: String) {
            val app = App.appContext
            if (showBatteryPercent == app.getString(R.string.key_user_controlled)) {
                Settings.Secure.putIntForUser(app.contentResolver, "disallow_set_display_battery_percentage", 0, 0)
            } else {
                Settings.Secure.putIntForUser(app.contentResolver, "disallow_set_display_battery_percentage", 1, 0)
                if (showBatteryPercent == app.getString(R.string.key_enable)) {
                    Settings.System.putIntForUser(app.contentResolver, Settings.System.SHOW_BATTERY_PERCENT, 1, 0)
                } else if (showBatteryPercent == app.getString(R.string.key_disable)) {
                    Settings.System.putIntForUser(app.contentResolver, Settings.System.SHOW_BATTERY_PERCENT, 0, 0)
                }
            }
        }

        /**
         * Navigation is skipped under any of the four navigation flags. "User controlled" allows
         * the user to choose. Any other value blocks the choice and enables one navbar overlay
         * exclusively in its category.
         */
        fun applySystemNavigation(systemNavigationString: String) {
            if (DeviceFeatureFlags.isNavigationUnsupported() || DeviceFeatureFlags.isNavigationRestricted() || DeviceFeatureFlags.isNavigationDisabled() || DeviceFeatureFlags.isNavigationManagedElsewhere()) {
                return
            }
            val app = App.appContext
            val systemNavigationKei = "com.android.internal.systemui.navbar."
            val defaultSystemNav = systemNavigationKei + "gestural"
            val twoButtonSystemNav = systemNavigationKei + "twobutton"
            val threeButtonSystemNav = systemNavigationKei + "threebutton"
            var sysNavigationType: String
            if (systemNavigationString == app.getString(R.string.key_user_controlled)) {
                Settings.Secure.putIntForUser(app.contentResolver, "disallow_set_system_navigation", 0, 0)
            } else {
                Settings.Secure.putIntForUser(app.contentResolver, "disallow_set_system_navigation", 1, 0)
                if (systemNavigationString == app.getString(R.string.key_two_button_navigation)) {
                    // Two-button mode is used only if the device supports it and does not block
                    // it. Otherwise it falls back to three-button. Any value that is not two or
                    // three buttons selects gestural.
                    sysNavigationType = if (!DeviceCapabilities.isTwoButtonNavigationBlocked() && DeviceCapabilities.supportsTwoButtonNavigation()) {
                        twoButtonSystemNav
                    } else {
                        threeButtonSystemNav
                    }
                } else if (systemNavigationString == app.getString(R.string.key_three_button_navigation)) {
                    sysNavigationType = threeButtonSystemNav
                } else {
                    sysNavigationType = defaultSystemNav
                }
                val service = IOverlayManager.Stub.asInterface(ServiceManager.getService(Context.OVERLAY_SERVICE))
                try {
                    val defaultUserId = UserHandle.USER_CURRENT
                    service.setEnabledExclusiveInCategory(sysNavigationType, defaultUserId)
                } catch (exc: RemoteException) {
                    App.logWarning("DeviceSettingsService", "Unable to save forced system navigation settings")
                }
            }
        }
    }
}
