package com.welviro.slnkdevicesettings

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Service
import android.content.BroadcastReceiver
import android.os.Build
import android.os.Handler
import android.os.ServiceManager
import android.provider.Settings

import com.cisco.customsettings.R

import app.devicesettings.DeviceInfoHelper
import devicesettings.DeviceInfoService
import app.devicesettings.DeviceSettingsStore
import devicesettings.NotificationHelper
import app.galrevan.GalreVanHelper

import device.DeviceCapabilities
import device.DeviceFeatureFlags
import util.StringValidator

class DeviceSettingsService : Service() {
    private var galreVanHelper: GalreVanHelper? = null
    private var deviceInfoHelper: DeviceInfoHelper? = null
    private val qsPositions = HashMap<String, Int>()
    private val settingsReceiver: BroadcastReceiver
    private val handler: Handler
    @SuppressLint("NewApi")
    private val updateRunnable: Runnable
    private val systemEventReceiver: BroadcastReceiver
    private val rebootReceiver: BroadcastReceiver

    /**
     * Counts one more dismissal of the pending reboot and schedules it again.
     * The notification stays dismissible while dismissals remain (-1 means no limit).
     */
    private fun postponeReboot() {
        // A missing or non-numeric setting leaves the value at 0, so the reboot falls back toward
        // the command time instead of failing.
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
        // The counter is read and incremented before the alarm is rebuilt so the new time already
        // includes this dismissal.
        val dismisses = store.getIntSetting(getString(R.string.key_reboot_dismisses)) + 1
        val initiated = store.getLongSetting(getString(R.string.key_reboot_command_initiated))
        store.putIntSetting(getString(R.string.key_reboot_dismisses), dismisses)
        // The old alarm and notification are removed first so only one pending reboot and one
        // notification exist after rescheduling.
        RebootAlarm.cancelAlarm()
        NotificationHelper.cancel(102)
        // Each dismissal pushes the reboot one more dismiss interval past the first deadline,
        // counted from the original command time rather than from now. Example: initiated at T,
        // first after 60 minutes, 30 minutes per dismissal, second dismissal gives T + (60 + 30*2)
        // * 60000 ms = T + 120 minutes.
        val rebootTime = initiated + (minutesUntilFirst + minutesToDismiss * dismisses) * 60000
        RebootAlarm.scheduleAlarm(rebootTime)
        // The notification stays dismissible while dismissals remain; with maxDismisses 3 it is
        // dismissible after dismissals 1 and 2 but not after 3. A max of -1 keeps it dismissible
        // forever, and a max of 0 (also the value when the setting fails to parse) never allows
        // it.
        showRebootNotification(store.formatTime(rebootTime), maxDismisses == -1 || maxDismisses - dismisses > 0)
    }

    /**
     * Enables the secure keyboard as an input method and makes it the default one
     */
    private fun enableSecureKeyboard() {
        if (DeviceFeatureFlags.lacksSecureKeyboard()) {
            return
        }
        val currentInputs = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_INPUT_METHODS
        )
            ?: return
        App.logDebug("DeviceSettingsService", "Already enabled inputs : $currentInputs")
        App.logDebug("DeviceSettingsService", "Request to enable Acme secure keyboard")
        val newInputs = StringBuilder()
        // Replaces the enabled list instead of appending, so every other input method is disabled;
        // only the voice input method may be kept alongside.
        newInputs.append("com.welviro.keyboard/.SKeyboard")
        // keep voice typing enabled if it already was
        if (currentInputs.contains(getInputMethodUnstable())) {
            newInputs.append(":").append(getInputMethodUnstable())
        }
        App.logDebug("DeviceSettingsService", "Enabling input : $newInputs")
        Settings.Secure.putString(
            contentResolver,
            Settings.Secure.ENABLED_INPUT_METHODS, newInputs.toString()
        )
        // The default is set only after the keyboard appears in the enabled list, so the default
        // is always an enabled method.
        Settings.Secure.putString(
            contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD,
            "com.welviro.keyboard/.SKeyboard"
        )
    }


    private fun enableVoiceTyping() {
        // Runs when the device has the secure keyboard or uses the TTS voice input; only devices
        // with neither skip it.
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
        // A plain substring check avoids appending the same id twice on repeated calls.
        if (!currentInputs.contains(getInputMethodUnstable())) {
            val newInputs = StringBuilder(currentInputs)
            newInputs.append(":").append(getInputMethodUnstable())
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
        if (str.isEmpty() || str == "*") {
            // 255 sets only the first eight type bits; ia, emergency and mcx (256 and above) are
            // not included in this value.
            return 255
        }
        var mask = 0

        val split = str.split(",")
        for (apnType in split) {
            // Entries are trimmed and lower-cased, so " MMS" matches; unknown names are logged and
            // contribute no bit, so a list of only unknown names yields 0.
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
        // Example: "default,mms,ims" gives 1 | 2 | 64 = 67.
        return mask
    }

    /**
     * Function to translate a string representation of an authentication type to its integer equivalent of ApnSetting.
     *
     * @param authType         Supplied string authentication type.
     * @return                 Integer representation of the authentication type.
     */
    private fun parseAuthType(authType: String): Int {
        // Unknown strings map to -1 so callers can tell them apart from the explicit "none" value
        // 0.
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

    private fun getInputMethodUnstable(): String =
        if (DeviceCapabilities.usesGoogleTtsVoiceInput())
            "com.google.android.tts/com.google.android.apps.speech.tts.googletts.settings.asr.voiceime.VoiceInputMethodService"
        else
            "com.google.android.googlequicksearchbox/com.google.android.voicesearch.ime.VoiceInputMethodService"

    /**
     * Returns null for a null or unrecognised field name instead of a default index.
     */
    private fun getSimFieldIndex(simField: String?): Int? {
        return when {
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
        // Anything not recognised, including the IPv4 key, falls to 0.
        return when (ipProtocolType) {
            getString(R.string.ipv6_key) -> 1
            getString(R.string.ipv4v6_key) -> 2
            else -> 0
        }
    }

    /**
     * Writes 1 for user 0; used here to force tiles hidden regardless of any stored preference.
     */
    private fun setSettingEnabled(setting: String) = Settings.Secure.putIntForUser(contentResolver, setting, 1, 0)


    /**
     * Applies all stored settings to the system
     */
    private fun applySettings() {
        val appSettings = DeviceSettingsStore
        val deviceCapabilities = DeviceFeatureFlags
        // The device info binder is registered from here only up to Android Q.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            registerDeviceInfoService()
        }
        var value = appSettings.getStringSetting(getString(R.string.key_ntp_server_address))
        if (!StringValidator.isEmpty(value)) {
            Settings.Secure.putStringForUser(contentResolver, Settings.Global.NTP_SERVER, value, 0)
        }
        var disabled = !appSettings.getBooleanSetting(getString(R.string.key_allow_wifi_toggle))
        Settings.Secure.putIntForUser(contentResolver, "disallow_wifi_toggle", if (disabled) 1 else 0, 0)
        disabled = !appSettings.getBooleanSetting(getString(R.string.key_allow_airplane_mode_toggle))
        Settings.Secure.putIntForUser(contentResolver, "disallow_airplane_mode_toggle", if (disabled) 1 else 0, 0)
        // Pocket mode is written only when no capability flag excludes it; a missing setting
        // defaults to enabled, stored inverted as 0.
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

        initializeSounds()

        handleChangedRingtone()
        handleChangedCustomRingtone()
        handleChangedNotificationSound()
        handleChangedCustomNotificationSound()
        handleChangedAlarmSound()
        handleChangedCustomAlarmSound()

        // Tile positions come from the resource order, so the map always mirrors the sequence just
        // written to sysui_qs_tiles.
        val qsTiles: String = getString(R.string.qs_tile_sequence)
        Settings.Secure.putString(contentResolver, "sysui_qs_tiles", qsTiles)
        val tiles = qsTiles.split(",")
        for (i in tiles.indices) {
            qsPositions[tiles[i]] = i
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

        val autoTimeZoneEnabled = appSettings.getBooleanSetting(getString(R.string.key_auto_timezone))
        Settings.Global.putInt(
            contentResolver,
            Settings.Global.AUTO_TIME_ZONE,
            if (autoTimeZoneEnabled) 1 else 0
        )
        // The location-based time zone key is written only on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val useLocationForTimezone = appSettings.getBooleanSetting(getString(R.string.key_use_location_for_timezone))
            Settings.Secure.putInt(
                contentResolver,
                "location_time_zone_detection_enabled",
                if (useLocationForTimezone) 1 else 0
            )
        }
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
        // The first timezone entry acts as a "not set" choice and is never applied. A manual zone
        // is applied when mobile network is unsupported, or else only when automatic time zone is
        // off, so network time is not overridden.
        if (!StringValidator.isEmpty(value) && value != timezones[0] &&
            (appSettings.isMobileNetworkUnsupported || !appSettings.isMobileNetworkUnsupported && !autoTimeZoneEnabled)
        ) {
            // Only a value that exactly matches a listed entry reaches AlarmManager.
            for (timezone in timezones) {
                if (value == timezone) {
                    val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
                    alarmManager.setTimeZone(value)
                }
            }
        }
        value = appSettings.getStringSetting(getString(R.string.key_timeformat))
        val systemFormat = Settings.System.getString(contentResolver, Settings.System.TIME_12_24)
        // The first format entry leaves the system format untouched; otherwise it is written only
        // when unset or different from the stored choice.
        if (value != resources.getStringArray(R.array.time_format_entries)[0]) {
            if (systemFormat == null || (value == "24 Hours" && systemFormat == "12") || (value == "12 Hours" && systemFormat == "24")) {
                Settings.System
                    .putString(contentResolver, Settings.System.TIME_12_24,
                               if (value == "24 Hours") "24" else "12")
            }
        }
        if (appSettings.getBooleanSetting(getString(R.string.key_display_device_info))) {
            deviceInfoHelper = DeviceInfoHelper(App.appContext)
            deviceInfoHelper?.display()
        }

        syncBatteryOptWhitelist()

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
            setTileHidden(R.string.key_allow_wifi_qs_tile, "hide_tile_wifi");
            setTileHidden(R.string.key_allow_bluetooth_qs_tile, "hide_tile_bluetooth");
            setTileHidden(R.string.key_allow_flashlight_qs_tile, "hide_tile_flashlight");
            setTileHidden(R.string.key_allow_dnd_qs_tile, "hide_tile_do_not_disturb");
            setTileHidden(R.string.key_allow_rotation_lock_qs_tile, "hide_tile_rotation_lock");
            setTileHidden(R.string.key_allow_battery_saver_qs_tile, "hide_tile_battery_saver");

            setTileHidden(R.string.key_allow_airplane_mode_qs_tile, "hide_tile_airplane_mode");

            // Maps the high touch tile onto the Wi-Fi hide key, so the two preferences write the
            // same setting and the later call wins.
            setTileHidden(R.string.key_allow_high_touch_qs_tile, "hide_tile_wifi");

            setTileHidden(R.string.key_allow_night_light_qs_tile, "hide_tile_night_light");
            setTileHidden(R.string.key_allow_location_qs_tile, "hide_tile_location");
            setTileHidden(R.string.key_allow_invert_colors_qs_tile, "hide_tile_invert_colors");

            setSettingEnabled("hide_tile_data_saver");
            setSettingEnabled("hide_tile_mobile_data");
            setSettingEnabled("hide_tile_hotspot");

            // When cast is available the cast tile is always hidden, ignoring the stored
            // preference.
            if (isCastAvailable()) {
                setSettingEnabled("hide_tile_cast");
            } else {
                setTileHidden(R.string.key_allow_cast_qs_tile, "hide_tile_cast");
            }

            if (!(deviceCapabilities.lacksDarkThemeTile() || deviceCapabilities.lacksNearbyShareTile() || deviceCapabilities.hidesDarkThemeTile() || deviceCapabilities.hidesNearbyShareTile())) {
                setTileHidden(R.string.key_allow_dark_theme_qs_tile, "hide_tile_dark_theme");
                setTileHidden(R.string.key_allow_nearby_share_qs_tile, "hide_tile_nearby_share");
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

        syncDeviceName()

        // A missing APN setting is logged so the remaining settings still get applied.
        try {
            applyApnSettings()
        } catch (ex: Settings.SettingNotFoundException) {
            App.logError(
                "DeviceSettingsService",
                "Setting Not Found Exception" + ex.localizedMessage!!
            )
        }

        applyNetworkSettings()


        applyCarrierSettings()
        updateWifiValidation(appSettings.getStringSetting(getString(R.string.key_allow_set_validate_wifi))) // update wifi settings
        setDisplaySize(appSettings.getStringSetting(getString(R.string.key_display_size)))
        setFontSize(appSettings.getStringSetting(getString(R.string.key_font_size)))
        applySystemNavigation(appSettings.getStringSetting(getString(R.string.key_system_navigation)))
        setShowBatteryPercent(appSettings.getStringSetting(getString(R.string.key_battery_percentage_in_status_bar_setting)))
        setAutoRotate(appSettings.getStringSetting(getString(R.string.key_auto_rotate_setting)))

        onFlagChanged(appSettings.getBooleanSetting(getString(R.string.key_set_verbose_wifi)))
    }

    /**
     * Registers the service that allows apps to see device info
     */
    private fun registerDeviceInfoService() {
        try {
            if (App.component == null) {
                App.component = DeviceInfoService()
            }
            val serviceTest =
                ServiceManager.checkService("com.welviro.slnkdevicesettings.lib.IDeviceInfo")
            // Registers again whenever the service manager holds nothing or a different binder
            // than this process's instance.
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
            // Registration failures are logged and swallowed so applying the other settings
            // continues.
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
        val storeSettings = DeviceSettingsStore
        val currentName = storeSettings.getStringSetting(getString(R.string.key_device_name))
        val activeName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
        if (activeName != null) {
            // The system name is copied only when no name is stored yet.
            if (StringValidator.isEmpty(currentName) && currentName != activeName) {
                storeSettings.putStringSetting(getString(R.string.key_device_name), activeName)
            }
            // The flag makes the default-name step run once per installation data, even if the
            // model-name check fails.
            val alreadySet =
                storeSettings.getBooleanOrDefault("one_time_device_name", false)
            if (!alreadySet) {
                // A system name equal to the model name is treated as never renamed, so the
                // default name replaces it.
                if (activeName == Build.MODEL) {
                    applyDefaultDeviceName()
                }
                storeSettings.putBooleanSetting("one_time_device_name", true)
            }
        }
    }
}
