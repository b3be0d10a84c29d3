package com.welviro.slnkdevicesettings

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Icon
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import app.galrevan.GalreVanHelper
import features.DeviceFeatureFlags
import notifications.NotificationPoster
import app.devicesettings.AlarmCanceller
import app.devicesettings.DeviceSettingsStore
import utils.NotificationHelper
import com.cisco.customsettings.R

class DeviceSettingsService : Service() {
    private var appSettings: GalreVanHelper? = null

    // Stores the positions of quick settings tiles. Used if we're re-adding a tile so
    // we can try to put it back in the position we found it in.
    private val counts = HashMap<String, Int>()

    private val settingsObserver = SoundObserver(null)

    private val rebootReceiver = RebootReceiver()

    /**
     * Apply secure keyboard settings based on the app state
     */
    private fun applySecureKeyboard() {
        val skeyboardProperty = getString(R.string.key_skeyboard)
        // When the secure keyboard flag is off the input method list is refreshed instead, so
        // turning the flag off also undoes its effect.
        if (DeviceSettingsStore.getBooleanSetting(skeyboardProperty)) {
            enableSecureKeyboard()
        } else {
            updateInputMethods()
        }
    }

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

        registerSettingsObserver(DeviceSettingsStore.allowConfigLocationTimezoneUri)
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
        // These three URIs were already registered above; registering the same observer again can
        // make one change be delivered more than once.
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
        registerSettingsObserver(Settings.Global.getUriFor(Settings.Global.AUTO_TIME_ZONE))

        // The location time zone key is only observed on Android 13 and later, matching the store
        // URI registered under the same check above.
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
        registerSettingsObserver(Settings.Global.getUriFor("device_name"))
    }

    /**
     * synchronize system-wide settings with app settings on startup
     */
    private fun syncSystemSettings() {
        // When sync is disabled neither the migration nor the system-to-config copy runs.
        if (DeviceFeatureFlags.isSettingsSyncDisabled()) return
        // One-time translation
        if (!DeviceSettingsStore.getBooleanOrDefault("one_time_translation", false)) {
            migrateLegacyPreferences()
            DeviceSettingsStore.putBooleanSetting("one_time_translation", true)
        }

        // Translate the system value to config
        // for key_time_to_sleep and screen time out
        var intValue: Int
        var settingName = getString(R.string.key_time_to_sleep)
        val screenTimeOut = DeviceSettingsStore.getStringSetting(settingName)
        // "User controlled" means the config does not own this setting, so the system value is
        // left alone and nothing is copied back. Any other stored value is expected to be a number
        // of milliseconds, because toInt() throws on non-numeric text.
        if("User controlled" != screenTimeOut) {
            intValue = Settings.System.getInt(
                contentResolver, Settings.System.SCREEN_OFF_TIMEOUT
            )
            // Only a differing system value is written back, so the config tracks changes made on
            // the device without writing on every start.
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
            // Stored "Enable" means 1 and anything else means 0, so any non-"Enable" text is
            // treated as disabled and gets overwritten with "Disable" when the system value is 1.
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
            // The system key is a "disabled" flag, so the mapping is inverted: "Enable"
            // corresponds to 0 and "Disable" to 1. Swapping the comparison would rewrite the
            // stored value on every startup.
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
        runSettingsWriteTask(getString(R.string.key_wallpaper_lock_screen))
        runSettingsWriteTask(getString(R.string.key_wallpaper_home_screen))
    }

    /**
     * Returns true if the device board is "mars"
     */
    private fun isMarsBoard(): Boolean
    {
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
        // An empty name is rejected here before the regex runs. The regex needs at least two
        // dot-separated segments, each starting with a letter, so "com.example" passes and
        // "example" or "1com.x" fail.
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
        // notifyForDescendants is true, so changes under a URI's subpaths also reach the shared
        // observer.
        contentResolver.registerContentObserver(uri, true, settingsObserver)
    }

    /*
        RESTART PHONE
     */
    private fun applyRebootSettings() {
        // Earlier reboot alarms are cleared first so a changed reboot type does not leave an old
        // schedule running.
        clearAlarms()
        val rebootKey = getString(R.string.key_reboot_type)
        val rebootType = DeviceSettingsStore.getStringSetting(rebootKey)
        val msg: String
        var showDismiss = false
        // Any reboot type other than power or timer returns without posting a notification.
        when (rebootType) {
            getString(R.string.key_reboot_type_power) -> {
                AlarmCanceller.enablePowerReboot()
                msg = getString(R.string.reboot_when_plugged)
            }
            getString(R.string.key_reboot_type_timer) -> {
                val now = System.currentTimeMillis()
                // The dismiss counter and start time are reset before parsing so every new timer
                // command starts counting from now.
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

                // A missing or unparsable first-delay string leaves 0, which reboots right away
                // instead of scheduling an alarm, and no notification is shown on that path.
                if (minutesUntilFirst == 0) {
                    startRestartPhoneService()
                    return
                }
                // A max-dismiss count of 0, or an unparsable one, hides the dismiss action.
                showDismiss = maxDismisses != 0
                // Minutes are converted to milliseconds; for example 30 minutes gives now +
                // 1,800,000. The product is Int arithmetic before being added to the Long, so very
                // large minute values can overflow.
                val alarmTime = now + minutesUntilFirst * 60_000
                RebootAlarm.schedule(alarmTime)
                msg = DeviceSettingsStore.formatRebootTime(alarmTime)
            }
            else -> return
        }

        showRebootNotification(msg, showDismiss)
    }

    private fun postRebootNotification() {
        val notificationPoster = NotificationPoster(App.context)
        val channel = NotificationChannel(
            "reboot notification",
            "Device Settings Notification Channel",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
        channel.setShowBadge(true)
        notificationPoster.createNotificationChannel(channel)
        val notificationBuilder =
            Notification.Builder(
                App.context,
                "reboot notification"
            )
                .setContentTitle(this.getString(R.string.wifi_calling_notif))
                .setContentText(this.getString(R.string.wifi_calling_notif_text))
                .setSmallIcon(R.drawable.ic_device_settings_notification_icon)
        // Id 101 is fixed, so posting again replaces the earlier notification instead of stacking
        // copies.
        notificationPoster.notify(101, addRebootAction(notificationBuilder).build())
    }

    private fun syncSecureSettingFromKey(keyResId: Int, secureSettingName: String) {
        val keyEnabled = if (DeviceSettingsStore.getBooleanSetting(getString(keyResId))) 1 else 0
        // The secure setting is a "disabled" flag, so the stored boolean is inverted with xor 1:
        // an enabled key writes 0, a disabled key writes 1. The tile is only re-added when the key
        // is enabled.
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
    private fun updateEnabledQsTiles(tile: String): String {
        val currentTiles = Settings.Secure.getString(
            contentResolver,
            "sysui_qs_tiles"
        )
        // A tile already in the list is left in place, so calling this twice for the same tile
        // does not duplicate it.
        val list = currentTiles.split(",")
        val oldTileList = list.toMutableList()

        // if element isn't present, append
        if (!oldTileList.contains(tile)) {
            // Reinsert at the position recorded in counts when that index is still inside the
            // list; otherwise append. Example: tiles "wifi,bt,dnd" with counts["cast"] = 1 gives
            // "wifi,cast,bt,dnd"; counts["cast"] = 5 appends at the end. With no recorded position
            // the comparison is size > size, which is false, so the tile is appended.
            if (oldTileList.size > (counts[tile]?.toInt() ?: oldTileList.size)) {
                oldTileList.add(counts[tile]?.toInt() ?: oldTileList.size - 1, tile)
            } else {
                oldTileList.add(tile)
            }
        }
        val newTileList = StringBuilder()
        // Rejoins with commas and no trailing separator, matching the format read from
        // sysui_qs_tiles.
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
    private fun storeSystemDefaultSound(soundType: Int) {
        App.logInfo("DeviceSettingsService", "setSoundFromSystemForType")

        var prefKey: Int
        var soundTypeLog: String // in case of exception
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

    private fun runSettingsWriteTask(key: String) {
        SettingsWriteTask().execute(key)
    }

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

        if (showDismiss) {
            val dismissIntent = Intent("com.cisco.customsettings.ACTION_DISMISS_REBOOT")
            // Both branches produce the same PendingIntent: FLAG_IMMUTABLE on Android 13 and
            // later, no flags before that. Request code 0 means a later dismiss intent with the
            // same action replaces this one.
            val dismissFlags = if ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) PendingIntent.FLAG_IMMUTABLE else 0) != 0) {
				PendingIntent.getBroadcast(App.context, 0, dismissIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) PendingIntent.FLAG_IMMUTABLE else 0)
            } else {
				PendingIntent.getBroadcast(App.context, 0, dismissIntent, 0)
            }
            pBuilder.addAction(Notification.Action.Builder(
                Icon.createWithResource(App.context, android.R.drawable.ic_menu_close_clear_cancel),
                getString(R.string.dismiss), dismissFlags).build())
        }

        // Id 102 keeps the ongoing reboot notification separate from the one posted with id 101,
        // so each update replaces only its own.
        NotificationHelper.notify(102, pBuilder)
    }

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
}
