/*
 * Holds the app's device-setting values in one process-wide object and sends every read and write
 * through a ProviderPreferences store built on App.context. Typed getters fall back to that
 * store's defaults. Two PreferenceDataStore adapters let preference screens use the same getters
 * and setters, and one of them shows stored integers as text. Many keys also get a content URI,
 * built once, from a data type and a resource key. applyDeviceDefaults rewrites stored values and
 * pushes matching values into the system, and logCellularApns logs APN rows. App.context must be
 * ready before first use, because the initializers read it.
 */
package app.devicesettings

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.database.sqlite.SqliteWrapper
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import android.util.Log
import androidx.preference.PreferenceDataStore
import app.galrevan.ProviderPreferences
import app.galrevan.RestrictedKeysManager
import com.cisco.customsettings.R
import com.welviro.preferenceui.SlnkPreferenceContext
import com.welviro.slnkdevicesettings.App
import com.welviro.slnkdevicesettings.DeviceSettingsService
import device.DeviceCapabilities
import device.DeviceFeatureFlags
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import preferences.RestrictionMigrator

// Singleton class
object DeviceSettingsStore {

    var isEnabled = false

    /**
     * Built once at initialization. Build.getSerial() throws when the caller may not read the
     * serial, and any exception falls back to the model, so the result is the brand, a space, then
     * either the serial or the model.
     */
    val deviceName: String = try {
        Build.BRAND + " " + Build.getSerial()
    } catch (e: Exception) {
        Build.BRAND + " " + Build.MODEL
    }

    /**
     * Single backing store for every get and put below. It is created during object
     * initialization, so App.context must already be set when DeviceSettingsStore is first used.
     */
    private val prefStore: ProviderPreferences =
            ProviderPreferences(App.context)

    /**
     * Adapter that lets a preference screen read and write through this object. String,
     * string-set, boolean and int calls map to the typed helpers further down; the other
     * PreferenceDataStore calls are not overridden here.
     */
    val prefAdapter: PreferenceDataStore = object : PreferenceDataStore() {
        // getStringSetting returns a non-null String, so defValue is used only when key is null.
        // For a key with no stored value, getStringSetting itself falls back to the store's
        // default or an empty string.
        override fun getString(key: String?, defValue: String?): String? {
            return key?.let { getStringSetting(it) } ?: defValue
        }

        // A null key or a null value writes nothing, so a preference cannot clear a string by
        // passing null through this adapter.
        override fun putString(key: String?, value: String?) {
            if (key != null && value != null) {
                putStringSetting(key,value)
            }
        }

        // Sets are stored as one comma-joined string. With a null key the caller's default is
        // returned, or a new empty set if that is also null; otherwise the stored string is split.
        override fun getStringSet(key: String?, defValue: Set<String>?): Set<String>? {
            return if (key == null)
                defValue ?: mutableSetOf()
            else {
                // Splitting "a,b,c" gives ["a","b","c"] and then the set {a, b, c}. Duplicates
                // collapse, and an entry that contains a comma cannot round-trip, because the
                // comma is the separator.
                val list: List<String> = getStringSetting(key).split(",")
                list.toSet()
            }
        }

        // Mirrors getStringSet. The set is joined with commas in its iteration order, so {a, b}
        // becomes "a,b", and a null set is stored as an empty string.
        override fun putStringSet(key: String?, value: Set<String>?) {
            if (key != null) {
                val settingString: String = value
                    ?.let { set -> set.joinToString(",") }
                    ?: ""
                putStringSetting(key, settingString)
            }
        }

        // getBooleanSetting always returns a value, so defValue applies only to a null key. Unset
        // keys take the store's default instead.
        override fun getBoolean(key: String?, defValue: Boolean): Boolean {
            return key?.let { getBooleanSetting(it) } ?: defValue
        }

        // A null key is ignored; otherwise the value goes straight to putBooleanSetting.
        override fun putBoolean(key: String?, value: Boolean) {
            if (key != null) {
                putBooleanSetting(key, value)
            }
        }

        // The key is non-null by signature. defValue is not consulted: for an unset key, the
        // fallback comes from the store's defaults through getIntSetting.
        override fun getInt(key: String, defValue: Int): Int {
            return getIntSetting(key)
        }

        // Writes straight through putIntSetting with no range check.
        override fun putInt(key: String, value: Int) {
            putIntSetting(key, value)
        }


    }

    /**
     * Second adapter, for preferences whose UI edits text but whose stored value is an int. It
     * overrides only getString and putString and reuses prefAdapter's int methods, so both
     * adapters see the same stored number.
     */
    val stringIntAdapter: PreferenceDataStore = object : PreferenceDataStore() {
        override fun getString(key: String?, defValue: String?): String? {
            // Reads through prefAdapter.getInt, which ignores its 0 argument, so a stored 15 is
            // shown as "15". A null key returns defValue.
            return key?.let { prefAdapter.getInt(it, 0).toString() } ?: defValue
        }

        override fun putString(key: String?, value: String?) {
            // Parses the text before writing: "15" stores 15, and a null value stores 0. Text that
            // is not an integer, such as "abc" or "1.5", makes toInt throw; the exception is
            // swallowed and the stored value is left as it was.
            try {
                key?.let { prefAdapter.putInt(it, value?.toInt() ?: 0) }
            } catch (e: java.lang.Exception) {}
        }
    }

    private var uiEditableKey: String = "uiEditable"

    /**
     * Unlike getBooleanSetting, the fallback here is the caller's defValue, not the store's own
     * default for the key.
     */
    fun getBooleanOrDefault(key: String, defValue: Boolean): Boolean
        = prefStore.queryBoolean(key, defValue)

    /**
     * Finds this process's name by matching its pid against the running-process list from
     * ActivityManager.
     */
    fun getCurrentProcessName(): String {
        val pid: Int = android.os.Process.myPid()
        val manager = App.context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Returns on the first entry whose pid equals ours. Pids are unique among running
        // processes, so at most one entry can match.
        for (info in manager.runningAppProcesses) {
            if (info.pid == pid) {
                return info.processName
            }
        }
        // Returns an empty string when no entry matches, so callers always get a non-null result
        // and must treat "" as unknown.
        return ""
    }

    /**
     * Formats an epoch-millisecond time as a local clock time. With the pattern "h:mm a", 14:05 in
     * the default zone becomes "2:05 PM"; the AM/PM marker follows the default locale, and the
     * date is dropped.
     */
    fun formatRebootTime(timeMs: Long): String {
        val formatter = DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault())
        // The instant is converted to a LocalDateTime in the system default zone before
        // formatting, so the same timeMs can print differently after a timezone change.
        val dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeMs),
                ZoneId.systemDefault())
        return formatter.format(dateTime)
    }

    /**
     * Returns true when the connectivity service reports that the TYPE_MOBILE network type is not
     * supported.
     */
    fun isMobileNetworkUnsupported(): Boolean {
        val connectivityMgr: ConnectivityManager =
                App.context
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return !connectivityMgr.isNetworkSupported(ConnectivityManager.TYPE_MOBILE)

    }

    /**
     * Builds the content URI for one stored setting from a data type and a key. In the uses below,
     * the type matches how applyDeviceDefaults writes the key; for example, allowSetValidateWifi
     * uses "string" because it is written with putStringSetting.
     */
    private fun createUri(dataType: String, key: String): Uri =
            ProviderPreferences.buildPreferenceUri(App.context, dataType, key)

    /**
     * Each URI field below is computed once, when the object is first accessed, from a resource
     * key string. Resource lookups therefore happen during initialization rather than on each use.
     */
    val allowWifiToggleUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_wifi_toggle))
    val enablePocketModeUri = createUri("boolean",
            App.context.resources.getString(R.string.key_enable_pocket_mode))
    val notifLongpressTurnoffUri =
            createUri("boolean",
                    App.context.resources.getString(R.string.key_notif_longpress_turnoff))
    val allowAirplaneModeToggleUri =
            createUri("boolean",
                    App.context.resources.getString(R.string.key_allow_airplane_mode_toggle))
    val allowAllQsTilesUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_all_qs_tiles))
    val allowNotifShadeSettingsGearUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_notif_shade_settings_gear))
    val allowConfigTimezoneUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_config_timezone))
    val allowConfigTimeformatUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_config_timeformat))
    val allowConfigAutoTimezoneUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_config_auto_timezone))
    val allowLockscreenEmergencyCallButtonUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_lockscreen_emergency_call_button))
    /**
     * Text or choice settings such as the NTP server, timezone and time format use the "string"
     * type, and applyDeviceDefaults writes each of them with putStringSetting.
     */
    val ntpServerAddressUri = createUri("string",
            App.context.resources.getString(R.string.key_ntp_server_address))
    val timezoneUri = createUri("string",
            App.context.resources.getString(R.string.key_timezone))
    val timeformatUri = createUri("string",
            App.context.resources.getString(R.string.key_timeformat))
    val autoTimezoneUri = createUri("boolean",
            App.context.resources.getString(R.string.key_auto_timezone))
    val locationTimezoneUri = createUri("boolean",
            App.context.resources.getString(R.string.key_location_timezone))
    val displayDeviceInfoUri = createUri(
            "boolean",
            App.context.resources.getString(R.string.key_display_device_info)
    )
    val deviceInfo1Uri = createUri(
            "string",
            App.context.resources.getString(R.string.key_device_info_1)
    )
    val deviceInfo2Uri = createUri(
            "string",
            App.context.resources.getString(R.string.key_device_info_2)
    )
    val deviceInfo3Uri = createUri(
            "string",
            App.context.resources.getString(R.string.key_device_info_3)
    )
    val deviceInfo4Uri = createUri(
            "string",
            App.context.resources.getString(R.string.key_device_info_4)
    )

    val deviceNameUri = createUri("string",
            App.context.resources.getString(R.string.key_device_name))
    val appBatteryOptWhitelistUri = createUri("string",
            App.context.resources.getString(R.string.key_app_battery_opt_whitelist))
    val batterySaverUri = createUri("boolean",
            App.context.resources.getString(R.string.key_battery_saver))
    val skeyboardUri = createUri("boolean",
            App.context.resources.getString(R.string.key_skeyboard))
    val googleVoiceTypingUri = createUri("boolean",
            App.context.resources.getString(R.string.key_google_voice_typing))
    val displaySizeUri = createUri("string",
            App.context.resources.getString(R.string.key_display_size))
    val fontSizeUri = createUri("string",
            App.context.resources.getString(R.string.key_font_size))
    val systemNavigationUri = createUri("string",
            App.context.resources.getString(R.string.key_system_navigation))
    /**
     * Auto-rotate and battery percentage are "string" settings rather than booleans. They hold a
     * choice value, such as the user-controlled string that applyDeviceDefaults writes to them.
     */
    val autoRotateSettingUri = createUri("string",
            App.context.resources.getString(R.string.key_auto_rotate_setting))
    val batteryPercentageUri = createUri(
            "string",
            App.context.resources.getString(R.string.key_battery_percentage_in_status_bar_setting)
    )
    val allowSetValidateWifiUri = createUri("string",
            App.context.resources.getString(R.string.key_allow_set_validate_wifi))
    val setVerboseWifiUri = createUri("boolean",
            App.context.resources.getString(R.string.key_set_verbose_wifi))
    val timeToSleepUri = createUri("string",
            App.context.resources.getString(R.string.key_time_to_sleep))
    val dialpadTonesUri = createUri("string",
            App.context.resources.getString(R.string.key_dialpad_tones))
    val touchTonesUri = createUri("string",
            App.context.resources.getString(R.string.key_touch_tones))
    val vibrateOnTapUri = createUri("string",
            App.context.resources.getString(R.string.key_vibrate_on_tap))
    val enabledRingtonesUri = createUri("string",
            App.context.resources.getString(R.string.key_enabled_ringtones))
    val defaultRingtoneUri = createUri("string",
            App.context.resources.getString(R.string.key_default_ringtone))
    val customRingtoneUri = createUri("string",
            App.context.resources.getString(R.string.key_custom_ringtone))
    val enabledNotificationSoundsUri = createUri(
            "string",
            App.context.resources.getString(R.string.key_enabled_notification_sounds)
    )
    val defaultNotificationSoundUri = createUri(
            "string",
            App.context.resources.getString(R.string.key_default_notification_sound)
    )
    val customNotificationSoundUri = createUri(
            "string",
            App.context.resources.getString(R.string.key_custom_notification_sound)
    )
    val enabledAlarmSoundsUri = createUri("string",
            App.context.resources.getString(R.string.key_enabled_alarm_sounds))
    val defaultAlarmSoundUri = createUri("string",
            App.context.resources.getString(R.string.key_default_alarm_sound))
    val customAlarmSoundUri = createUri("string",
            App.context.resources.getString(R.string.key_custom_alarm_sound))
    val amberAlertsUri = createUri("string",
            App.context.resources.getString(R.string.key_amber_alerts))
    val extremeThreatsUri = createUri("string",
            App.context.resources.getString(R.string.key_extreme_threats))
    val severeThreatsUri = createUri("string",
            App.context.resources.getString(R.string.key_severe_threats))
    val jumpToCameraUri = createUri("string",
            App.context.resources.getString(R.string.key_jump_to_camera))
    val wifiCallingUri = createUri("boolean",
            App.context.resources.getString(R.string.key_wifi_calling))
    val wallpaperHomeScreenUri = createUri("string",
            App.context.resources.getString(R.string.key_wallpaper_home_screen))
    val wallpaperLockScreenUri = createUri("string",
            App.context.resources.getString(R.string.key_wallpaper_lock_screen))

    val allowWifiQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_wifi_qs_tile))
    val allowBluetoothQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_bluetooth_qs_tile))
    val allowDndQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_dnd_qs_tile))
    val allowFlashlightQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_flashlight_qs_tile))
    val allowRotationLockQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_rotation_lock_qs_tile))
    val allowBatterySaverQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_battery_saver_qs_tile))
    val allowMobileDataQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_mobile_data_qs_tile))
    val allowAirplaneModeQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_airplane_mode_qs_tile))
    val allowCastQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_cast_qs_tile))
    val allowHighTouchQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_high_touch_qs_tile))
    val allowHotspotQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_hotspot_qs_tile))
    val allowNightLightQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_night_light_qs_tile))
    val allowLocationQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_location_qs_tile))
    val allowInvertColorsQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_invert_colors_qs_tile))
    val allowDataSaverQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_data_saver_qs_tile))
    val allowDarkThemeQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_dark_theme_qs_tile))
    val allowNearbyShareQsTileUri = createUri("boolean",
            App.context.resources.getString(R.string.key_allow_nearby_share_qs_tile))
    /**
     * The reboot settings are stored as strings, including the minute counts and the dismiss
     * limit. applyDeviceDefaults sets them from resource strings, not numbers.
     */
    val rebootCommandIdUri = createUri("string",
            App.context.resources.getString(R.string.key_reboot_command_id))
    val rebootTypeUri = createUri("string",
            App.context.resources.getString(R.string.key_reboot_type))
    val rebootTimerMinutesUntilFirstUri = createUri("string",
            App.context.resources.getString(R.string.key_reboot_timer_minutes_until_first))
    val rebootTimerMaxDismissesUri = createUri("string",
            App.context.resources.getString(R.string.key_reboot_timer_max_dismisses))
    val rebootTimerMinutesToDismissUri = createUri("string",
            App.context.resources.getString(R.string.key_reboot_timer_minutes_to_dismiss))
    /**
     * The only URI in this object built with the "integer" type.
     */
    val cellularApnsLengthUri = createUri("integer",
            App.context.resources.getString(R.string.key_cellular_apns_length))

    /**
     * Resets the stored settings to their configured defaults and pushes related values into the
     * system: tones, display and font size, navigation mode, Secure and System settings, and
     * emergency-alert receivers. Stored values come from prefStore's defaults with resource
     * fallbacks, while several system writes use fixed values. Feature-flag checks decide which
     * Secure keys are touched. The APN cleanup at the end runs only on a device with telephony
     * that is not locked down.
     */
    fun applyDeviceDefaults() {
        val resources = App.context.resources
        val contentResolver = App.context.contentResolver
        // Defaults are read once here and reused for every key below. The typed getters further
        // down read their fallbacks through this same defaults accessor.
        val defaultPrefs = prefStore.getDefaults()
        // Boolean keys follow one pattern: the key's value in the defaults is copied unchanged
        // into the store.
        putBooleanSetting(
                resources.getString(R.string.key_allow_wifi_toggle),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_wifi_toggle))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_airplane_mode_toggle),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_airplane_mode_toggle))
        )
        // The enabled list is every entry of the ringtones resource array, joined with commas. For
        // example, [A, B, C] becomes "A,B,C", the format prefAdapter's getStringSet splits back
        // into a set.
        val allRingtones = resources.getStringArray(R.array.ringtones).joinToString(",")
        putStringSetting(
                resources.getString(R.string.key_enabled_ringtones),
                allRingtones
        )
        // Falls back to a named ringtone resource when the defaults have no entry for the key. The
        // notification and alarm sound defaults below follow the same pattern, each with its own
        // fallback.
        val defaultRingtones =
                defaultPrefs.getString(
                        resources.getString(R.string.key_default_ringtone),
                        resources.getString(R.string.flutey_phone)
                )
        putStringSetting(
                resources.getString(R.string.key_default_ringtone),
                defaultRingtones
        )
        val allSounds = resources.getStringArray(R.array.notification_sounds).joinToString(",")
        putStringSetting(
                resources.getString(R.string.key_enabled_notification_sounds),
                allSounds
        )
        val defaultSounds =
                defaultPrefs.getString(
                        resources.getString(R.string.key_default_notification_sound),
                        resources.getString(R.string.pixie_dust)
                )
        putStringSetting(
                resources.getString(R.string.key_default_notification_sound),
                defaultSounds
        )
        val allAlarms = resources.getStringArray(R.array.alarm_sounds).joinToString(",")
        putStringSetting(
                resources.getString(R.string.key_enabled_alarm_sounds),
                allAlarms
        )
        val defaultAlarm =
                defaultPrefs.getString(
                        resources.getString(R.string.key_default_alarm_sound),
                        resources.getString(R.string.cesium)
                )
        putStringSetting(
                resources.getString(R.string.key_default_alarm_sound),
                defaultAlarm
        )
        // Sets the system's actual default tones from the system_default_* resource names through
        // DeviceSettingsService.getRingtoneUri. These names are independent of the defaults stored
        // just above, and each call pairs a name with its RingtoneManager type.
        RingtoneManager.setActualDefaultRingtoneUri(
                App.context,
                RingtoneManager.TYPE_RINGTONE,
                DeviceSettingsService.getRingtoneUri(
                        resources.getString(R.string.system_default_ringtone),
                        RingtoneManager.TYPE_RINGTONE
                )
        )
        RingtoneManager.setActualDefaultRingtoneUri(
                App.context,
                RingtoneManager.TYPE_NOTIFICATION,
                DeviceSettingsService.getRingtoneUri(
                        resources.getString(R.string.system_default_notification_sound),
                        RingtoneManager.TYPE_NOTIFICATION
                )
        )
        RingtoneManager.setActualDefaultRingtoneUri(
                App.context,
                RingtoneManager.TYPE_ALARM,
                DeviceSettingsService.getRingtoneUri(
                        resources.getString(R.string.system_default_alarm_sound),
                        RingtoneManager.TYPE_ALARM
                )
        )
        // Font size, display size and system navigation are stored as the user-controlled value;
        // the system values are set separately below.
        putStringSetting(
                resources.getString(R.string.key_font_size),
                resources.getString(R.string.key_user_controlled)
        )
        putStringSetting(
                resources.getString(R.string.key_display_size),
                resources.getString(R.string.key_user_controlled)
        )
        putStringSetting(
                resources.getString(R.string.key_system_navigation),
                resources.getString(R.string.key_user_controlled)
        )
        // Wifi validation is stored as disabled, and the same resource string is applied through
        // DeviceSettingsService.updateWifiValidation a few steps later.
        putStringSetting(
                resources.getString(R.string.key_allow_set_validate_wifi),
                resources.getString(R.string.key_disable_validate_wifi)
        )
        putBooleanSetting(
                resources.getString(R.string.key_set_verbose_wifi),
                defaultPrefs.getBoolean(resources.getString(R.string.key_set_verbose_wifi))
        )
        // Applies the stored validation choice and sets display and font size to the default size
        // value. The matching stored keys hold the user-controlled value.
        val wifiValidateMode = resources.getString(R.string.key_disable_validate_wifi)
        DeviceSettingsService.updateWifiValidation(wifiValidateMode)
        DeviceSettingsService.setDisplaySize(resources.getString(R.string.key_size_default))
        DeviceSettingsService.setFontSize(resources.getString(R.string.key_size_default))
        putStringSetting(
                resources.getString(R.string.key_battery_percentage_in_status_bar_setting),
                resources.getString(R.string.key_user_controlled)
        )
        putStringSetting(
                resources.getString(R.string.key_auto_rotate_setting),
                resources.getString(R.string.key_user_controlled)
        )
        // Auto-rotate and battery percentage get the user-controlled value both in the store and
        // in these service calls.
        val rotationUserControlled = resources.getString(R.string.key_user_controlled)
        DeviceSettingsService.setAutoRotate(rotationUserControlled)
        val batteryUserControlled = resources.getString(R.string.key_user_controlled)
        DeviceSettingsService.setShowBatteryPercent(batteryUserControlled)
        // Chooses the navigation mode to apply: three-button when the device reports support for
        // it, gesture otherwise. The stored navigation key keeps the user-controlled value written
        // above.
        val navigationToApply =
                if (DeviceCapabilities.hasThreeButtonNavigation()) {
                    resources.getString(R.string.key_three_button_navigation)
                }
                else {
                    resources.getString(R.string.key_navigation_gesture)
                }
        DeviceSettingsService.applySystemNavigation(navigationToApply)
        // Clear the airplane mode toggle and timezone locks unless locked down
        if (!DeviceFeatureFlags.isLockedDown()) {
            // Both keys are written as 0 in Settings.Secure. On a locked-down device they are left
            // unchanged.
            Settings.Secure.putInt(
                    contentResolver,
                    "disable_disallow_airplane_mode_toggle", 0
            )
            Settings.Secure.putInt(contentResolver, "disable_set_timezone", 0)
        }
        // Pocket mode is reset only when the device is not locked down, is not in kiosk mode, and
        // has a pocket sensor.
        if (!DeviceFeatureFlags.isLockedDown()
                && !DeviceFeatureFlags.isKioskMode()
                && !DeviceFeatureFlags.isPocketSensorAbsent()) {
            Settings.Secure.putInt(contentResolver, "disable_pocket_mode", 0)
        }
        // The long-press turn-off option is reset unless the notification shade or the status bar
        // is locked. Lockdown and kiosk mode are not checked for this key.
        if (!DeviceFeatureFlags.isNotifShadeLocked()
            && !DeviceFeatureFlags.isStatusBarLocked()
        ) {
            Settings.Secure.putInt(contentResolver, "disable_notif_longpress_turnoff", 0)
        }
        // Enable every ringtone, notification sound and alarm sound
        if (!DeviceFeatureFlags.isLockedDown()
                && !DeviceFeatureFlags.isKioskMode()
                && !DeviceFeatureFlags.isSoundTogglesLocked()
                && !DeviceFeatureFlags.isSoundLocked()) {
            // The same resource arrays stored earlier are joined again and written to
            // Settings.Secure. Under lockdown, kiosk mode or either sound lock, only the copies in
            // the store change.
            val allRingtones = resources.getStringArray(R.array.ringtones).joinToString(",")
            Settings.Secure.putString(contentResolver, "enabled_ringtones", allRingtones)

            val allNotificationSounds = resources.getStringArray(R.array.notification_sounds).joinToString(",")
            Settings.Secure.putString(contentResolver, "enabled_notification_sounds",
                    allNotificationSounds)
            val allAlarmSounds = resources.getStringArray(R.array.alarm_sounds).joinToString(",")
            Settings.Secure.putString(contentResolver, "enabled_alarm_sounds", allAlarmSounds)
        }
        // Quick-settings, settings-gear and time-configuration permissions are copied from the
        // defaults, following the same boolean pattern as above.
        putBooleanSetting(
                resources.getString(R.string.key_allow_all_qs_tiles),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_all_qs_tiles))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_notif_shade_settings_gear),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_notif_shade_settings_gear))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_config_timezone),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_config_timezone))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_config_timeformat),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_config_timeformat))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_config_auto_timezone),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_config_auto_timezone))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_lockscreen_emergency_call_button),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_lockscreen_emergency_call_button))
        )
        // String defaults use defaultPrefs.getString with a resource fallback; here the NTP
        // address falls back to the default NTP server resource.
        val ntpAddress = defaultPrefs.getString(
                resources.getString(R.string.key_ntp_server_address),
                resources.getString(R.string.default_ntp_server)
        )
        putStringSetting(resources.getString(R.string.key_ntp_server_address), ntpAddress)
        // Timezone and time format fall back to the unset resource value when the defaults lack
        // them.
        val timezoneVal = defaultPrefs.getString(
                resources.getString(R.string.key_timezone),
                resources.getString(R.string.key_unset)
        )
        putStringSetting(resources.getString(R.string.key_timezone), timezoneVal)
        val timeformatVal = defaultPrefs.getString(
                resources.getString(R.string.key_timeformat),
                resources.getString(R.string.key_unset)
        )
        putStringSetting(resources.getString(R.string.key_timeformat), timeformatVal)
        putBooleanSetting(
                resources.getString(R.string.key_auto_timezone),
                defaultPrefs.getBoolean(resources.getString(R.string.key_auto_timezone))
        )
        putBooleanSetting(
                resources.getString(R.string.key_use_location_for_timezone),
                defaultPrefs.getBoolean(resources.getString(R.string.key_use_location_for_timezone))
        )
        putBooleanSetting(
                resources.getString(R.string.key_display_device_info),
                defaultPrefs.getBoolean(resources.getString(R.string.key_display_device_info))
        )
        // Each of the four device-info lines falls back to an empty string when no default exists.
        val deviceInfo1Default = defaultPrefs.getString(
                resources.getString(R.string.key_device_info_1),
                ""
        )
        putStringSetting(resources.getString(R.string.key_device_info_1), deviceInfo1Default)
        val deviceInfo2Default = defaultPrefs.getString(
                resources.getString(R.string.key_device_info_2),
                ""
        )
        putStringSetting(resources.getString(R.string.key_device_info_2), deviceInfo2Default)
        val deviceInfo3Default = defaultPrefs.getString(
                resources.getString(R.string.key_device_info_3),
                ""
        )
        putStringSetting(resources.getString(R.string.key_device_info_3), deviceInfo3Default)
        val deviceInfo4Default = defaultPrefs.getString(
                resources.getString(R.string.key_device_info_4),
                ""
        )
        putStringSetting(resources.getString(R.string.key_device_info_4), deviceInfo4Default)
        // The device name does not come from the defaults. It is the brand-plus-serial or
        // brand-plus-model string computed at initialization.
        putStringSetting(resources.getString(R.string.key_device_name), DeviceSettingsStore.deviceName)
        val appBatteryOptWhitelistDefault = defaultPrefs.getString(
                resources.getString(R.string.key_app_battery_opt_whitelist),
                ""
        )
        putStringSetting(
                resources.getString(R.string.key_app_battery_opt_whitelist),
                appBatteryOptWhitelistDefault
        )
        putBooleanSetting(
                resources.getString(R.string.key_battery_saver),
                defaultPrefs.getBoolean(resources.getString(R.string.key_battery_saver))
        )
        putBooleanSetting(
                resources.getString(R.string.key_skeyboard),
                defaultPrefs.getBoolean(resources.getString(R.string.key_skeyboard))
        )
        putBooleanSetting(
                resources.getString(R.string.key_google_voice_typing),
                defaultPrefs.getBoolean(resources.getString(R.string.key_google_voice_typing))
        )
        // The stored sleep setting comes from the defaults, while the system screen timeout below
        // is set to a fixed value.
        val timeToSleepDefault =
                defaultPrefs.getString(
                        resources.getString(R.string.key_time_to_sleep),
                        resources.getString(R.string.key_user_controlled)
                )
        putStringSetting(
                resources.getString(R.string.key_time_to_sleep),
                timeToSleepDefault
        )
        // SCREEN_OFF_TIMEOUT is in milliseconds, so 30000 sets a 30-second timeout regardless of
        // timeToSleepDefault.
        Settings.System.putInt(
                contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT, 30000
        )
        val dialpadTonesDefault =
                defaultPrefs.getString(
                        resources.getString(R.string.key_dialpad_tones),
                        resources.getString(R.string.key_user_controlled)
                )
        // The dial pad, touch and tap defaults are stored as read. Each matching System setting is
        // then written as 1 (on), whatever default was stored.
        putStringSetting(resources.getString(R.string.key_dialpad_tones), dialpadTonesDefault)
        var enable = 1
        Settings.System.putInt(contentResolver, Settings.System.DTMF_TONE_WHEN_DIALING, enable)
        val touchTonesDefault =
                defaultPrefs.getString(
                        resources.getString(R.string.key_touch_tones),
                        resources.getString(R.string.key_user_controlled)
                )
        putStringSetting(resources.getString(R.string.key_touch_tones), touchTonesDefault)
        enable = 1
        Settings.System.putInt(contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, enable)
        val vibrateOnTapDefault =
                defaultPrefs.getString(
                        resources.getString(R.string.key_vibrate_on_tap),
                        resources.getString(R.string.key_user_controlled)
                )
        putStringSetting(resources.getString(R.string.key_vibrate_on_tap), vibrateOnTapDefault)
        enable = 1
        Settings.System.putInt(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, enable)
        val amberAlertDefault =
                defaultPrefs.getString(
                        resources.getString(R.string.key_amber_alerts),
                        resources.getString(R.string.key_user_controlled)
                )
        putStringSetting(resources.getString(R.string.key_amber_alerts), amberAlertDefault)
        // Each alert type is enabled by an explicit broadcast to the cell broadcast receiver
        // component. The intent carries the alert type and an enable flag of true; the stored
        // default for that alert does not change these extras.
        var myintent = Intent("com.android.cellbroadcastreceiver.EMERGENCY_ALERT")
        myintent.putExtra("emergency_alert_type", "amber")
        myintent.putExtra("enable_emergency_amber_alert", true)
        myintent.setComponent(
                ComponentName(
                        "com.android.cellbroadcastreceiver",
                        "com.android.cellbroadcastreceiver.CellBroadcastReceiver"
                )
        )
        // sendBroadcast returns without waiting for the receiver, so the alert may not be enabled
        // yet when the next step runs.
        App.context.sendBroadcast(myintent)
        val extremeThreatsDefault =
                defaultPrefs.getString(
                        resources.getString(R.string.key_extreme_threats),
                        resources.getString(R.string.key_user_controlled)
                )
        putStringSetting(
                resources.getString(R.string.key_extreme_threats),
                extremeThreatsDefault
        )
        // A fresh Intent is built for each alert type, so extras from the previous broadcast are
        // not carried over.
        myintent = Intent("com.android.cellbroadcastreceiver.EMERGENCY_ALERT")
        myintent.putExtra("emergency_alert_type", "extreme_threat")
        myintent.putExtra("enable_emergency_extreme_threat_alert", true)
        myintent.setComponent(
                ComponentName(
                        "com.android.cellbroadcastreceiver",
                        "com.android.cellbroadcastreceiver.CellBroadcastReceiver"
                )
        )
        App.context.sendBroadcast(myintent)
        val severeThreatsDefault =
                defaultPrefs.getString(
                        resources.getString(R.string.key_severe_threats),
                        resources.getString(R.string.key_user_controlled)
                )
        putStringSetting(resources.getString(R.string.key_severe_threats), severeThreatsDefault)
        myintent = Intent("com.android.cellbroadcastreceiver.EMERGENCY_ALERT")
        myintent.putExtra("emergency_alert_type", "severe_threat")
        myintent.putExtra("enable_emergency_severe_threat_alert", true)
        myintent.setComponent(
                ComponentName(
                        "com.android.cellbroadcastreceiver",
                        "com.android.cellbroadcastreceiver.CellBroadcastReceiver"
                )
        )
        App.context.sendBroadcast(myintent)
        // Falls back to the user-controlled value. The comparison below turns this string into the
        // system flag.
        val jumpToCameraDefault =
                defaultPrefs.getString(
                        resources.getString(R.string.key_jump_to_camera),
                        resources.getString(R.string.key_user_controlled)
                )
        putStringSetting(resources.getString(R.string.key_jump_to_camera), jumpToCameraDefault)
        // The system key stores "disabled": only a default of Disable turns the gesture off, and
        // User controlled restores the device's own default, on. This is written for user 0 only;
        // other users keep their own value.
        val value = if (jumpToCameraDefault == resources.getString(R.string.key_disable)) 1 else 0
        Settings.Secure.putIntForUser(contentResolver, "camera_double_tap_power_gesture_disabled", value, 0)
        putBooleanSetting(
                resources.getString(R.string.key_wifi_calling),
                defaultPrefs.getBoolean(resources.getString(R.string.key_wifi_calling))
        )
        // Wallpaper defaults fall back to an empty string when the defaults lack them; nothing is
        // applied to the system here.
        val wallpaperHomeScreenDefault = defaultPrefs.getString(
                resources.getString(R.string.key_wallpaper_home_screen),
                ""
        )
        putStringSetting(resources.getString(R.string.key_wallpaper_home_screen), wallpaperHomeScreenDefault)
        
        val wallpaperLockScreenDefault = defaultPrefs.getString(
                resources.getString(R.string.key_wallpaper_lock_screen),
                ""
        )
        putStringSetting(resources.getString(R.string.key_wallpaper_lock_screen), wallpaperLockScreenDefault)

        // Each quick-settings tile permission is copied from the defaults under its own key,
        // following the same boolean pattern.
        putBooleanSetting(
                resources.getString(R.string.key_allow_wifi_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_wifi_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_bluetooth_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_bluetooth_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_dnd_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_dnd_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_flashlight_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_flashlight_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_rotation_lock_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_rotation_lock_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_battery_saver_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_battery_saver_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_mobile_data_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_mobile_data_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_airplane_mode_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_airplane_mode_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_cast_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_cast_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_high_touch_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_high_touch_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_hotspot_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_hotspot_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_night_light_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_night_light_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_location_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_location_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_invert_colors_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_invert_colors_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_data_saver_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_data_saver_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_dark_theme_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_dark_theme_qs_tile))
        )
        putBooleanSetting(
                resources.getString(R.string.key_allow_nearby_share_qs_tile),
                defaultPrefs.getBoolean(resources.getString(R.string.key_allow_nearby_share_qs_tile))
        )
        // Clears any stored reboot command id. The lines after it reset the schedule to the timer
        // type, with resource-defined values for the first delay, the dismiss limit and the
        // dismiss interval.
        putStringSetting(
                resources.getString(R.string.key_reboot_command_id),
                ""
        )
        putStringSetting(
                resources.getString(R.string.key_reboot_type),
                resources.getString(R.string.key_reboot_type_timer)
        )
        putStringSetting(
                resources.getString(R.string.key_reboot_timer_minutes_until_first),
                resources.getString(R.string.key_reboot_time_0m)
        )
        putStringSetting(
                resources.getString(R.string.key_reboot_timer_max_dismisses),
                resources.getString(R.string.key_reboot_dismiss_none)
        )
        putStringSetting(
                resources.getString(R.string.key_reboot_timer_minutes_to_dismiss),
                resources.getString(R.string.key_reboot_time_1m)
        )
        // Run the restriction migrator over every stored cellular APN entry found in the
        // manifest restrictions, then reset the stored APN count to 0.
        if (DeviceCapabilities.hasTelephony() && !DeviceFeatureFlags.isLockedDown()) {
            // The APN entries live under this key in SlnkPreferenceContext, not in prefStore, so
            // they are read and reset through configHelper.
            val cellularApnsKey = App.context
                    .getString(R.string.key_cellular_apns)
            val configHelper =
                    SlnkPreferenceContext.getInstance(App.context)
            // The entry count is stored under the APN key plus "_length", so a key K gives
            // "K_length". A missing count reads as 0, which makes the loop below run zero times.
            val cellularApnsLengthKey = "${cellularApnsKey}_length"
            val cellularApnsLength =
                    configHelper
                            .getIntegerOrDefault(cellularApnsLengthKey, 0)
            // The system service is cast as nullable, and each step of the lookup chain below uses
            // safe calls. A missing service or bundle therefore skips the loop without throwing.
            val userRestrictions =
                    (App.context
                            .getSystemService(
                                    Context.RESTRICTIONS_SERVICE) as RestrictionsManager?)
            // Walks the manifest restrictions by key, taking the first match at each level: the
            // device settings bundle, then network restrictions, then cellular APNs.
            val deviceSettingsRestrictions =
                    userRestrictions?.getManifestRestrictions(App.context.packageName)
                            ?.firstOrNull {
                                it.key == App.context
                                        .getString(R.string.key_device_settings_bundle)
                            }
            val networkRestrictions =
                    deviceSettingsRestrictions?.restrictions?.firstOrNull {
                        it.key ==
                                App.context.getString(R.string.key_network_restrictions)
                    }
            val cellularApnsRestriction =
                    networkRestrictions?.restrictions?.firstOrNull {
                        it.key == App.context.getString(R.string.key_cellular_apns)
                    }
            // The restriction entries of the first child of the APN restriction are passed to the
            // migrator for every stored index.
            cellularApnsRestriction?.restrictions?.get(0)?.restrictions?.let {
                restrictions ->
                for (i in 0 until cellularApnsLength) {
                    // Called once per stored index: with a count of 3, indices 0, 1 and 2 are
                    // processed, each with the same restriction list and an empty last argument.
                    RestrictionMigrator.INSTANCE.removeRestrictions(configHelper,
                            App.context,
                            cellularApnsKey,
                            restrictions.toList(),
                            i, "")
                }
            }
            // Runs after the lookup whether or not it found anything, so the stored count is 0
            // after this step even when no entries were processed.
            configHelper.putInteger(cellularApnsLengthKey, 0)
        }
    }

    /**
     * Returns the stored value, or the key's entry in the store's defaults when nothing is stored.
     * The default is looked up even when a stored value exists.
     */
    fun getBooleanSetting(key: String): Boolean =
        prefStore.queryBoolean(key, prefStore.defaults.getBoolean(key))

    /**
     * Same pattern for ints, and getLongSetting for longs: the stored value first, otherwise the
     * key's default. Unlike getStringSetting, a failing default lookup is not caught.
     */
    fun getIntSetting(key: String): Int =
        prefStore.queryInt(key, prefStore.defaults.getInt(key))

    fun getLongSetting(key: String): Long =
        prefStore.queryLong(key, prefStore.defaults.getLong(key))

    // Keys whose value is fixed for this kind of device
    fun getSettingDefaults(): HashMap<String, RestrictedKeysManager.RestrictedKeyDefinition> {
        // Holds at most one entry; which one depends on the device's capabilities.
        val hashMap = HashMap<String, RestrictedKeysManager.RestrictedKeyDefinition>()
        // Two-button navigation takes precedence. Because of the else-if, a two-button device with
        // telephony gets only the navigation entry, and a device with none of these capabilities
        // gets an empty map.
        if (DeviceCapabilities.hasTwoButtonNavigation()) {
            val key =
                App.context.getString(R.string.key_system_navigation)
            // Navigation is described as a "string" key. Its only listed option is the two-button
            // value, and the user-controlled value is the last argument.
            hashMap[key] = RestrictedKeysManager.RestrictedKeyDefinition(
                "string", true, arrayOf(
                    App.context.getString(R.string.key_two_button_navigation)),
                    App.context.getString(R.string.key_user_controlled)
                )
        }
        else if (DeviceCapabilities.hasTelephony() ||
                DeviceCapabilities.hasCellularData() ||
                 DeviceCapabilities.isWatch()) {
            val key =
                App.context.getString(R.string.key_location_timezone)
            // Location-based timezone is described as a "boolean" key, with false and null as the
            // middle arguments and false as the last value.
            hashMap[key] = RestrictedKeysManager.RestrictedKeyDefinition(
                "boolean",
                false,
                null,
                false
            )

        }
        return hashMap
    }

    /**
     * Never returns null: a missing default falls back to an empty string, and a null query result
     * also becomes an empty string.
     */
    fun getStringSetting(key: String): String {
        // The defaults lookup can throw for a key with no string default. The exception is logged
        // and "" becomes the fallback, so the read still returns.
        val defaultString = try {
            prefStore.defaults.getString(key)
        } catch (e: java.lang.Exception) {
            Log.e("DeviceSettings", "No default string for key: $key")
            ""
        }
        return prefStore.queryString(key, defaultString) ?: ""
    }

    /**
     * The put methods write straight to prefStore with no checks. The matching getter reads the
     * value back and uses the defaults only when nothing is stored.
     */
    fun putBooleanSetting(key: String, value: Boolean) {
        prefStore.setBoolean(key, value)
    }

    fun putIntSetting(key: String, value: Int) {
        prefStore.setInt(key, value)
    }

    fun putLongSetting(key: String, value: Long) {
        prefStore.setLong(key, value)
    }

    fun putStringSetting(key: String, value: String) {
        prefStore.setString(key, value)
    }

    /**
     * Column order fixes the indices that logCellularApns reads: 0 is the enabled flag read as an
     * int, 6 is the password that gets masked, and 17 is the MVNO match data. Reordering this
     * array changes which label each value is logged under.
     */
    private val apnProjection =
            arrayOf(Telephony.Carriers.CARRIER_ENABLED,
                    Telephony.Carriers.NAME,
                    Telephony.Carriers.APN,
                    Telephony.Carriers.PROXY,
                    Telephony.Carriers.PORT,
                    Telephony.Carriers.USER,
                    Telephony.Carriers.PASSWORD,
                    Telephony.Carriers.MMSC,
                    Telephony.Carriers.MMSPROXY,
                    Telephony.Carriers.MMSPORT,
                    Telephony.Carriers.NUMERIC,
                    Telephony.Carriers.AUTH_TYPE,
                    Telephony.Carriers.TYPE,
                    Telephony.Carriers.PROTOCOL,
                    Telephony.Carriers.ROAMING_PROTOCOL,
                    Telephony.Carriers.BEARER,
                    Telephony.Carriers.MVNO_TYPE,
                    Telephony.Carriers.MVNO_MATCH_DATA)

    /**
     * Writes each filtered APN row to the app log as one multi-line message per row. Skipped on a
     * locked-down device or one without cellular data.
     */
    fun logCellularApns() {
        if (!DeviceFeatureFlags.isLockedDown() && DeviceCapabilities.hasCellularData()) {

            // Queries the "filtered" path under the Carriers content URI with no selection,
            // selection arguments or sort order, so rows arrive in the provider's order.
            val cursor =
                    SqliteWrapper.query(
                            App.context,
                            App.context.contentResolver,
                            Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "filtered"),
                            apnProjection,
                            null,
                            null,
                            null)
            // An empty result closes the cursor and returns early; in all other cases the use
            // block below closes it, including when logging throws.
            if (cursor.count == 0) {
                cursor.close()
                return
            }
            cursor.use {
                var row = 0
                while (it.moveToNext()) {
                    // Each value is printed by column index against apnProjection. The password
                    // itself is never logged: "****" appears when one is set, and an empty string
                    // when it is null or empty.
                    App.logInfo("Cellular APNs",
                            "index: $row" + "\nenabled: " +
                                    "${it.getInt(0)}" +
                                    "\nname: " +
                                    "${it.getString(1)}" +
                                    "\napn: " +
                                    "${it.getString(2)}" +
                                    "\nproxy: " +
                                    "${it.getString(3)}" +
                                    "\nport: " +
                                    "${it.getString(4)}" +
                                    "\nuser: " +
                                    "${it.getString(5)}" +
                                    "\npassword: " +
                                    (if (it.getString(6).isNullOrEmpty()) "" else "****") +
                                    "\nmmsc: " +
                                    "${it.getString(7)}" +
                                    "\nmms proxy: " +
                                    "${it.getString(8)}" +
                                    "\nmmc port: " +
                                    "${it.getString(9)}" +
                                    "\nmcc/mnc: " +
                                    "${it.getString(10)}" +
                                    "\nauth type: " +
                                    "${it.getString(11)}" +
                                    "\ntype: " +
                                    "${it.getString(12)}" +
                                    "\nprotocol: " +
                                    "${it.getString(13)}" +
                                    "\nroaming protocol: " +
                                    "${it.getString(14)}" +
                                    "\nbearer: " +
                                    "${it.getString(15)}" +
                                    "\nmvno type: " +
                                    "${it.getString(16)}" +
                                    "\nmvno match data: " +
                                    it.getString(17))
                    // row counts from 0 in cursor order, so the logged index is the row's position
                    // in this query result, not an identifier stored with the APN.
                    row++
                }
            }
        }
    }

}
