package com.welviro.slnkdevicesettings

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cisco.customsettings.R
import l1.DeviceCapabilities
import l1.DeviceFeatureFlags
import p2.StringValidator
import app.galrevan.GalreVanHelper
import app.devicesettings.DeviceInfoHelper
import app.devicesettings.DeviceInfoOverlay
import app.devicesettings.DeviceSettingsStore
import u1.SystemProperties2

class DeviceSettingsService : Service() {

    private var appSettings: GalreVanHelper? = null
    private var deviceInfoHelper: DeviceInfoHelper? = null

    /**
     * Maps a key to a nullable count; a missing key and a null value both read back as null.
     */
    private val counts: java.util.HashMap<String, Int?> = java.util.HashMap()

    /**
     * Reacts only when at least one changed key name contains "cellular_apn"; the loop's
     * return@forEach skips the rest of that item only, not the remaining keys.
     */
    private val cellularApnReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            var cellularKeyUpdated = false
            if (intent?.extras != null) {
                intent.extras!!.getStringArray("keys")
                    ?.forEach { s ->
                        if (s.contains("cellular_apn")) {
                            cellularKeyUpdated = true
                            return@forEach
                        }
                    }
            }
            if (cellularKeyUpdated) {
                applyCellularApns()
            }
        }
    }
    private val settingsObserver: ContentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            val settings = DeviceSettingsStore
            // Branches are tested in order and at most one runs per change; the local broadcast
            // below is sent for every uri, including ones no branch matches.
            if (uri == settings.getNtpServerAddressUri()) {
                App.logInfo(TAG, "Update NTP Server called")
                val NTP_SETTING_KEY =
                    getString(R.string.key_ntp_server_address)
                val ntp: String =
                    DeviceSettingsStore.getStringSetting(NTP_SETTING_KEY)
                // An empty NTP address leaves the current server untouched instead of clearing it.
                if (!StringValidator.isEmpty(ntp)
                ) {
                    Settings.Secure.putStringForUser(
                        contentResolver,
                        Settings.Global.NTP_SERVER,
                        ntp, 0
                    )
                }
            } else if (uri == settings.getAllowWifiToggleUri()) {
                App.logInfo(TAG, "Update Wifi Toggle called")
                val DISALLOW_WIFI_SETTING_KEY =
                    getString(R.string.key_allow_wifi_toggle)
                val allowSetting: Boolean =
                    DeviceSettingsStore.getBooleanSetting(DISALLOW_WIFI_SETTING_KEY)
                // The stored "allow" flag is inverted into a "disallow" key: true writes 0, false
                // writes 1.
                Settings.Secure.putIntForUser(
                    contentResolver,
                    "disallow_wifi_toggle",
                    if (allowSetting) 0 else 1, 0
                )
            } else if (uri == settings.getAllowAirplaneModeToggleUri()) {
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
            } else if (uri == settings.getAllowAllQsTilesUri()) {
                App.logInfo(TAG, "Update all notification shade tiles called")
                val DISALLOW_ALL_QS_TILES_KEY =
                    getString(R.string.key_allow_all_qs_tiles)
                val allowSetting: Boolean =
                    DeviceSettingsStore.getBooleanSetting(DISALLOW_ALL_QS_TILES_KEY)
                Settings.System.putIntForUser(
                    contentResolver,
                    "disallow_notification_shade_tiles",
                    if (allowSetting) 0 else 1, 0
                )
            } else if (uri == settings.getAllowNotifShadeSettingsGearUri()) {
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
            } else if (uri == settings.getAutoTimezoneUri()) {
                App.logInfo(TAG, "Update auto timezone")
                val AUTO_TIMEZONE_SETTING_KEY =
                    getString(R.string.key_auto_timezone)
                val enableAutoTimezone: Boolean =
                    DeviceSettingsStore.getBooleanSetting(AUTO_TIMEZONE_SETTING_KEY)
                Settings.Global.putInt(
                    contentResolver,
                    Settings.Global.AUTO_TIME_ZONE,
                    if (enableAutoTimezone) 1 else 0
                )
            } else if (uri == settings.getLocationTimezoneUri()) {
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
            } else if (uri == settings.getAllowConfigAutoTimezoneUri()) {
                // While time configuration is locked, the allow-config timezone setting is not
                // applied.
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
            } else if (uri == settings.getAllowConfigTimezoneUri()) {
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
            } else if (uri == settings.getAllowConfigTimeformatUri()) {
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
            } else if (uri == settings.getTimezoneUri()) {
                App.logInfo(TAG, "Update timezone called")
                // disable_set_timezone defaults to 0 when absent, so the timezone is applied
                // unless that flag is exactly 1.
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

                // Timezone is applied only when non-empty, not the first timezone_entries item,
                // and either overridesAutoTimezone() is true or auto timezone is off; the middle
                // clause re-tests overridesAutoTimezone() needlessly, so the rule reduces to
                // "override or auto off".
                if (!StringValidator.isEmpty(timezone) && timezone != resources.getStringArray(
                        R.array.timezone_entries
                    )[0] && (settings.overridesAutoTimezone() || (!settings.overridesAutoTimezone() && !enableAutoTimezone))
                ) {
                    // The stored value must match a timezone_entries item exactly; an unlisted
                    // string is never passed to AlarmManager.setTimeZone.
                    for (i in timezones.indices) {
                        if (timezone == timezones[i]) {
                            val alarmManager =
                                getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            alarmManager.setTimeZone(timezone)
                        }
                    }
                }
            } else if (uri == settings.getTimeformatUri()) {
                App.logInfo(TAG, "Update to 24-hour format called")
                val TIME_FORMAT_KEY =
                    getString(R.string.key_timeformat)
                val timeFormat: String =
                    DeviceSettingsStore.getStringSetting(TIME_FORMAT_KEY)
                val currentFormat = Settings.System.getString(
                    contentResolver,
                    Settings.System.TIME_12_24
                )

                // The first time_format_entries item counts as "no choice"; in that case
                // TIME_12_24 is left untouched.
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
                        // Any value other than "24 Hours" writes "12", so an unexpected string
                        // lands on 12-hour format.
                        Settings.System.putString(
                            contentResolver,
                            Settings.System.TIME_12_24, if (timeFormat == "24 Hours") "24" else "12"
                        )
                    }
                }
            } else if (uri == Settings.System.getUriFor(Settings.System.TIME_12_24)) {
                App.logInfo(TAG, "Time format system setting changed")
                val timeFormatInSettings = Settings.System.getString(
                    contentResolver,
                    Settings.System.TIME_12_24
                )
                val timeFormatKey = getString(R.string.key_timeformat)
                val format: String =
                    DeviceSettingsStore.getStringSetting(timeFormatKey)
                // Writing back only when the stored format differs keeps this handler and the
                // getTimeformatUri branch from re-triggering each other endlessly; a null
                // TIME_12_24 maps to "12 Hours".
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
                try {
                    val enableAutoTimezone: Boolean =
                        Settings.Global.getInt(
                            contentResolver,
                            Settings.Global.AUTO_TIME_ZONE
                        ) == 1
                    val AUTO_TIMEZONE_SETTING_KEY =
                        getString(R.string.key_auto_timezone)
                    // Compared before writing so a store update that echoes the system value does
                    // not bounce back through the getAutoTimezoneUri branch.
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
                    val enableUseLocationTimezone: Boolean = Settings.Secure.getInt(
                        contentResolver,
                        "location_time_zone_detection_enabled"
                    ) == 1
                    val USE_LOCATION_TO_SET_TIMEZONE_KEY =
                        getString(R.string.key_use_location_for_timezone)
                    // Same loop guard as auto timezone: the store is written only when it
                    // disagrees with the secure setting.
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
            } else if (uri == settings.getDisplayDeviceInfoUri()) {
                App.logInfo(TAG, "Update display device info called")
                val DISPLAY_DEVINFO_KEY =
                    getString(R.string.key_display_device_info)
                val enableDeviceInfo: Boolean =
                    DeviceSettingsStore.getBooleanSetting(DISPLAY_DEVINFO_KEY)

                if (!enableDeviceInfo) {
                    // Hiding needs no helper; showing builds a fresh helper each time and replaces
                    // the previous one.
                    DeviceInfoOverlay.hide(100)
                } else {
                    deviceInfoHelper = DeviceInfoHelper(App.appContext)
                    deviceInfoHelper?.update()
                }
            } else if (uri == settings.getDeviceInfo1Uri() ||
                uri == settings.getDeviceInfo2Uri() ||
                uri == settings.getDeviceInfo3Uri() ||
                uri == settings.getDeviceInfo4Uri()
            ) {
                App.logInfo(TAG, "Update device info called")
                val DISPLAY_DEVINFO_KEY =
                    getString(R.string.key_display_device_info)
                val enableDeviceInfo =
                    DeviceSettingsStore.getBooleanSetting(DISPLAY_DEVINFO_KEY)
                // Info field changes are shown only while device info display is enabled.
                if (enableDeviceInfo) {
                    deviceInfoHelper = DeviceInfoHelper(App.appContext)
                    deviceInfoHelper?.update()
                }
            } else if (uri == settings.getDeviceNameUri()) {
                val DEVICE_NAME_KEY = getString(R.string.key_device_name)
                val deviceName: String = DeviceSettingsStore.getStringSetting(DEVICE_NAME_KEY)
                val settingsDeviceName = Settings.Global.getString(
                    contentResolver,
                    Settings.Global.DEVICE_NAME
                )

                // An empty stored name is filled from the system name instead of blanking the
                // system name; a non-empty one is pushed to the system only when it differs.
                if (StringValidator.isEmpty(deviceName)) {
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
                // A null system name is ignored so the stored device name is never cleared from
                // here; the store is written first, so the getDeviceNameUri branch then sees equal
                // values and does nothing.
                if (deviceNameFromSettings != null &&
                    DeviceSettingsStore.getStringSetting(DEVICE_NAME_KEY) !=
                    deviceNameFromSettings
                ) {
                    DeviceSettingsStore.putStringSetting(DEVICE_NAME_KEY, deviceNameFromSettings)
                    setDeviceName(deviceNameFromSettings)
                }
                App.logInfo(TAG, "Update device name called from elsewhere")
            } else if (uri == settings.getAppBatteryOptWhitelistUri()) {
                App.logInfo(TAG, "Update battery optimization allow list")
                runSyncBatteryOptWhitelist()
            } else if (uri == settings.getBatterySaverUri()) {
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
            } else if (uri == settings.getSkeyboardUri()) {
                App.logInfo(TAG, "Update SKeyboard")
                val SKEYBOARD_KEY = getString(R.string.key_skeyboard)

                if (DeviceSettingsStore.getBooleanSetting(SKEYBOARD_KEY)) {
                    enableSecureKeyboard()
                } else {
                    disableSecureKeyboard()
                }
            } else if (uri == settings.getGoogleVoiceTypingUri()) {
                App.logInfo(TAG, "Update Google voice typing")
                val GOOGLE_VOICE_TYPING_KEY =
                    getString(R.string.key_google_voice_typing)

                if (DeviceSettingsStore.getBooleanSetting(GOOGLE_VOICE_TYPING_KEY)) {
                    enableGoogleVoiceTyping()
                } else {
                    disableGoogleVoiceTyping()
                }
            } else if (uri == settings.getWallpaperLockScreenUri()) {
                applyWallpaper(getString(R.string.key_wallpaper_lock_screen))
            } else if (uri == settings.getWallpaperHomeScreenUri()) {
                applyWallpaper(getString(R.string.key_wallpaper_home_screen))
            } else if (uri == settings.getRebootCommandIdUri()) {
                val rebootCommandId: String = DeviceSettingsStore.getStringSetting(
                    getString(R.string.key_reboot_command_id)
                )
                // A reboot is scheduled once per new non-empty command id; the id is recorded
                // before scheduling so a repeat notification with the same id does nothing.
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
                        scheduleReboot()
                    }
                }
                // Clearing the command id is what cancels a pending reboot; a same id resent is
                // neither rescheduled nor cancelled.
                if (rebootCommandId.isEmpty()) {
                    cancelReboot()
                }
            } else if (uri == settings.getCellularApnsLengthUri()) {
                applyCellularApns()
            } else if (uri == settings.getWifiCallingUri()) {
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
                            // The property is only written when it disagrees with the wanted
                            // state, so onWifiCallingChanged runs only on a real flip; any failure
                            // here is logged and the flag left as is.
                            if (enableWifiCalling &&
                                SystemProperties2.get("persist.data.iwlan.enable")
                                    .equals("false", ignoreCase = true)
                            ) {
                                App.logInfo(
                                    TAG,
                                    "Setting persist.data.iwlan.enable to true"
                                )
                                SystemProperties2.set(
                                    "persist.data.iwlan.enable",
                                    "true"
                                )
                                onWifiCallingChanged()
                            } else if (!enableWifiCalling &&
                                SystemProperties2.get("persist.data.iwlan.enable")
                                    .equals("true", ignoreCase = true)
                            ) {
                                App.logInfo(
                                    TAG,
                                    "Setting persist.data.iwlan.enable to false"
                                )
                                SystemProperties2.set(
                                    "persist.data.iwlan.enable",
                                    "false"
                                )
                                onWifiCallingChanged()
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
            } else if (uri == settings.getDisplaySizeUri()) {
                setDisplaySize(
                    DeviceSettingsStore.getStringSetting(
                        getString(R.string.key_display_size)
                    )
                )
            } else if (uri == settings.getFontSizeUri()) {
                setFontSize(
                    DeviceSettingsStore.getStringSetting(
                        getString(R.string.key_font_size)
                    )
                )
            } else if (uri == settings.getSystemNavigationUri()) {
                applySystemNavigation(
                    DeviceSettingsStore.getStringSetting(
                        getString(
                            R.string.key_system_navigation
                        )
                    )
                )
            } else if (uri == settings.getAutoRotateSettingUri()) {
                setAutoRotate(
                    DeviceSettingsStore.getStringSetting(
                        getString(R.string.key_auto_rotate_setting)
                    )
                )
            } else if (uri == settings.getBatteryPercentageUri()) {
                setShowBatteryPercent(
                    DeviceSettingsStore.getStringSetting(
                        getString(
                            R.string.key_battery_percentage_in_status_bar_setting
                        )
                    )
                )
            } else if (uri == settings.getAllowSetValidateWifiUri()) {
                if (DeviceCapabilities.isTelephonyAvailable) {
                    updateWifiValidationSetting(DeviceSettingsStore.getStringSetting(getString(R.string.key_allow_set_validate_wifi)))
                }
            } else if (uri == settings.getSetVerboseWifiUri()) {
                onVerboseWifiChange(
                    DeviceSettingsStore.getBooleanSetting(
                        getString(R.string.key_set_verbose_wifi)
                    )
                )
            } else if (uri == settings.getTimeToSleepUri()) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val TIME_TO_SLEEP_KEY = getString(R.string.key_time_to_sleep)
                    val timeToSleep: String = DeviceSettingsStore.getStringSetting(TIME_TO_SLEEP_KEY)
                    // The value is read as whole milliseconds, e.g. "30000" sets a 30 second
                    // timeout; a non-numeric string is logged and ignored.
                    if (timeToSleep != "User controlled" && !StringValidator.isEmpty(timeToSleep)) {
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
            } else if (uri == settings.getDialpadTonesUri()) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val DIALPAD_TONES_KEY = getString(R.string.key_dialpad_tones)
                    val dialpadTones: String = DeviceSettingsStore.getStringSetting(DIALPAD_TONES_KEY)
                    // "User controlled" leaves the system setting alone; any value besides
                    // "Enable" turns it off.
                    if (dialpadTones != "User controlled") {
                        val enableDialpad = dialpadTones == "Enable"
                        Settings.System.putInt(
                            contentResolver, Settings.System.DTMF_TONE_WHEN_DIALING,
                            if (enableDialpad) 1 else 0
                        )
                    }
                }
            } else if (uri == settings.getTouchTonesUri()) {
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
            } else if (uri == settings.getVibrateOnTapUri()) {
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
            } else if (uri == settings.getAmberAlertsUri()) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val AMBER_ALERT_KEY = getString(R.string.key_amber_alerts)
                    val amberAlert: String = DeviceSettingsStore.getStringSetting(AMBER_ALERT_KEY)
                    // Sent explicitly to the cell broadcast receiver component so only that
                    // package gets the toggle.
                    if (amberAlert != "User controlled") {
                        val enableAlert = amberAlert == "Enable"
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
            } else if (uri == settings.getExtremeThreatsUri()) {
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
            } else if (uri == settings.getSevereThreatsUri()) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val SEVERE_THREATS_KEY = getString(R.string.key_severe_threats)
                    val severeAlert: String = DeviceSettingsStore.getStringSetting(SEVERE_THREATS_KEY)
                    val EXTREME_THREATS_KEY = getString(R.string.key_extreme_threats)
                    val extremeAlert: String = DeviceSettingsStore.getStringSetting(EXTREME_THREATS_KEY)
                    if (severeAlert != "User controlled") {
                        // Severe alerts are enabled only when extreme alerts are enabled too;
                        // severe "Enable" with extreme "Disable" sends false.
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
            } else if (uri == settings.getJumpToCameraUri()) {
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val JUMP_TO_CAMERA_KEY = getString(R.string.key_jump_to_camera)
                    val cameraJump: String = DeviceSettingsStore.getStringSetting(JUMP_TO_CAMERA_KEY)
                    if (cameraJump != "User controlled") {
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
                if (!DeviceFeatureFlags.isSoundsLocked) {
                    val TIME_TO_SLEEP_KEY = getString(R.string.key_time_to_sleep)
                    val timeToSleep: String = DeviceSettingsStore.getStringSetting(TIME_TO_SLEEP_KEY)
                    if (timeToSleep != "User controlled") {
                        try {
                            val currentTimeToSleep: Int = Settings.System.getInt(
                                contentResolver,
                                Settings.System.SCREEN_OFF_TIMEOUT
                            )
                            // Integer.valueOf throws NumberFormatException on text such as ""
                            // rather than returning null, and only SettingNotFoundException is
                            // caught here, so a non-numeric stored value escapes this handler.
                            val configuredTimeToSleep: Int? = Integer.valueOf(timeToSleep)
                            // The system timeout is copied back into the store as a plain number
                            // string, e.g. 60000 becomes "60000".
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
                            // The system key stores "disabled", so 0 maps to "Enable" and any
                            // other value to "Disable"; the absent default of 0 reads as enabled.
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
            } else if (uri == settings.getAllowWifiQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_wifi_qs_tile, "hide_tile_wifi")
                }
            } else if (uri == settings.getAllowBluetoothQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_bluetooth_qs_tile, "hide_tile_bluetooth")
                }
            } else if (uri == settings.getAllowDndQsTileUri()) {
                // When QS tiles are locked the DND tile falls back to the disallow_dnd_qs_tile
                // key, gated by its own DND lock; otherwise it uses the hide_tile setting like the
                // other tiles.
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
            } else if (uri == settings.getAllowFlashlightQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_flashlight_qs_tile, "hide_tile_flashlight")
                }
            } else if (uri == settings.getAllowRotationLockQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_rotation_lock_qs_tile, "hide_tile_rotation_lock")
                }
            } else if (uri == settings.getAllowBatterySaverQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_battery_saver_qs_tile, "hide_tile_battery_saver")
                }
            } else if (uri == settings.getAllowMobileDataQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_mobile_data_qs_tile, "hide_tile_mobile_data")
                }
            } else if (uri == settings.getAllowAirplaneModeQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_airplane_mode_qs_tile, "hide_tile_airplane_mode")
                }
            } else if (uri == settings.getAllowCastQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_cast_qs_tile, "hide_tile_cast")
                }
            } else if (uri == settings.getAllowHighTouchQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_high_touch_qs_tile, "hide_tile_high_touch")
                }
            } else if (uri == settings.getAllowHotspotQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_hotspot_qs_tile, "hide_tile_hotspot")
                }
            } else if (uri == settings.getAllowNightLightQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_night_light_qs_tile, "hide_tile_night_light")
                }
            } else if (uri == settings.getAllowLocationQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_location_qs_tile, "hide_tile_location")
                }
            } else if (uri == settings.getAllowInvertColorsQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_invert_colors_qs_tile, "hide_tile_invert_colors")
                }
            } else if (uri == settings.getAllowDataSaverQsTileUri()) {
                if (!DeviceFeatureFlags.isQsTilesLocked) {
                    applyQsTileSetting(R.string.key_allow_data_saver_qs_tile, "hide_tile_data_saver")
                }
            } else if (uri == settings.getAllowDarkThemeQsTileUri()) {
                // The dark theme tile is changed only when none of the four dark theme flags is
                // set.
                if (!(DeviceFeatureFlags.isDarkThemeLocked || DeviceFeatureFlags.isDarkThemeSupported
                            || DeviceFeatureFlags.isDarkThemeDisabled || DeviceFeatureFlags.isDarkThemeOverridden)
                ) {
                    applyQsTileSetting(R.string.key_allow_dark_theme_qs_tile, "hide_tile_dark_theme")
                }
            } else if (uri == settings.getAllowNearbyShareQsTileUri()) {
                // The nearby share tile is gated by the same dark theme flags as the dark theme
                // tile.
                if (!(DeviceFeatureFlags.isDarkThemeLocked || DeviceFeatureFlags.isDarkThemeSupported
                            || DeviceFeatureFlags.isDarkThemeDisabled || DeviceFeatureFlags.isDarkThemeOverridden)
                ) {
                    applyQsTileSetting(R.string.key_allow_nearby_share_qs_tile, "hide_tile_nearby_share")
                }
            } else if (uri == settings.getAllowLockscreenEmergencyCallButtonUri()) {
                // The emergency call button key is written only on devices without telephony.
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
            } else if (uri == settings.getEnablePocketModeUri()) {
                if (!DeviceFeatureFlags.isCallingSupported && !DeviceFeatureFlags.isPocketSensorLocked && !DeviceFeatureFlags.isPocketLocked) {
                    val ENABLE_POCKET_MODE_KEY =
                        getString(
                            R.string.key_enable_pocket_mode
                        )
                    // An absent value counts as true, so pocket mode stays on unless explicitly
                    // turned off.
                    val enableSetting: Boolean =
                        DeviceSettingsStore.getBooleanOrDefault(ENABLE_POCKET_MODE_KEY, true)
                    //pocket mode is on unless the setting is explicitly false
                    Settings.Secure.putIntForUser(
                        contentResolver, "disable_pocket_mode",
                        if (enableSetting) 0 else 1, 0
                    )
                }
            } else if (uri == settings.getNotifLongpressTurnoffUri()) {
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
                settings.getEnabledRingtonesUri() ||
                uri ==
                settings.getDefaultRingtoneUri()
            ) {
                handleChangedRingtone()
            } else if (uri == settings.getCustomRingtoneUri()) {
                handleChangedCustomRingtone()
            } else if (uri ==
                settings.getEnabledNotificationSoundsUri() ||
                uri ==
                settings.getDefaultNotificationSoundUri()
            ) {
                handleChangedNotificationSound()
            } else if (uri == settings.getCustomNotificationSoundUri()) {
                handleChangedCustomNotificationSound()
            } else if (uri ==
                settings.getEnabledAlarmSoundsUri() ||
                uri ==
                settings.getDefaultAlarmSoundUri()
            ) {
                handleChangedAlarmSound()
            } else if (uri == settings.getCustomAlarmSoundUri()) {
                handleChangedCustomAlarmSound()
            } else if (uri ==
                Settings.System.DEFAULT_RINGTONE_URI
            ) {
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
            // Every observed change is rebroadcast in-process with the uri in CONFIG_URI so local
            // screens can refresh.
            val notificationIntent = Intent("com.cisco.customsettings.ACTION_CONFIG_CHANGED")
            notificationIntent.putExtra("CONFIG_URI", uri)
            localBroadcastManager.sendBroadcast(notificationIntent)
        }
    }
    private val handler = Handler()

    @SuppressLint("NewApi")
    private val periodicTask: Runnable = Runnable { applyOverrideApns() }

    /**
     * Each newly installed package may need adding to the battery optimization allow list, so the
     * sync runs again.
     */
    private val bootReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            //when a package is installed call battery sync method
            if (action == Intent.ACTION_PACKAGE_ADDED) {
                runSyncBatteryOptWhitelist()
            }
        }
    }
    private val bootReceiver2: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            // Only this custom action dismisses a pending reboot; other actions are ignored.
            if (action == "com.cisco.customsettings.ACTION_DISMISS_REBOOT") {
                dismissReboot()
            }
        }
    }

    companion object {
        private const val TAG = "DeviceSettingsService"

        private var active = false
    }
}
