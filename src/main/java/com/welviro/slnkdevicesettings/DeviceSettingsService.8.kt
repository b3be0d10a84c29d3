package com.welviro.slnkdevicesettings

import android.annotation.SuppressLint
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.RemoteException
import android.os.UserHandle
import android.provider.MediaStore
import android.provider.Settings
import android.provider.Telephony
import android.view.Display
import android.view.Surface
import android.view.WindowManagerGlobal
import com.cisco.customsettings.R
import app.galrevan.GalreVanHelper
import device.DeviceCapabilities
import device.DeviceFeatureFlags
import app.devicesettings.DeviceInfoHelper
import app.devicesettings.DeviceSettingsStore
import sysprops.SystemProperties2

class DeviceSettingsService : Service() {
    private val bootReceiver: RestartReceiver
    private val bootReceiver2: BootReceiver
    private val counts = HashMap<String, Int>()
    private val settingsObserver: SoundObserver
    private val handler: Handler
    private lateinit var deviceInfoHelper: DeviceInfoHelper
    private lateinit var appSettings: GalreVanHelper

    @SuppressLint("NewApi")
    private val periodicTask: Runnable

    /**
     * Provides class level data and static functions
     */

    @Suppress("unused")
    companion object {
        private var active = false
        @SuppressLint("MissingPermission")
        fun applyDefaultDeviceName() {
            var deviceName: String = DeviceSettingsStore.getDeviceName()

            // On Android 13 and later the stored name is cut to its first 22 characters before it
            // is saved or applied, so the stored value and the applied name always match. Earlier
            // releases keep the full name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (deviceName.length > 22) {
                    deviceName = deviceName.take(22)
                    App.logInfo("DeviceSettingsService", "setDefaultDeviceName : default device name exceeded 22 character limit, trimming down to 22 characters")
                }
            }

            //store the new device name
            val key: String = App.getAppContext().resources.getString(R.string.key_device_name)
            // The name is saved before it is applied, so the store holds the value even if
            // applyDeviceName fails.
            DeviceSettingsStore.putStringSetting(key, deviceName)

            //apply the device name to the device
            applyDeviceName(deviceName)
        }


        fun isActive(): Boolean = active

        fun onFlagChanged(enabled: Boolean) {
        }

        fun toHexString(bytes: ByteArray): String {
            val hexString = StringBuilder()
            for (b in bytes) {
                // "%02X" gives two uppercase digits per byte, with a leading zero. A byte of -1
                // gives "FF" and 10 gives "0A", so the result is always twice as long as the
                // input. An empty array gives "".
                hexString.append(String.format("%02X", b))
            }
            return hexString.toString()
        }

        fun getRingtones(type: Int): List<String> {
            var typeSelection: StringBuilder = StringBuilder()
            // Any type other than alarm, notification or ringtone leaves the selection empty, and
            // the query then returns every internal audio file.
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
            // Titles come back sorted by TITLE_KEY. The query can return null when the media
            // provider is not ready, and the caller then gets an empty list.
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
            // This returns without closing the cursor, so the close call below runs only when at
            // least one row was read.
            if (cursor.count == 0) {
                return emptyList()
            }

            val titles = mutableListOf<String>()
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                // Column 0 is TITLE, the only column in the projection.
                val title = cursor.getString(0)
                titles.add(title)
                cursor.moveToNext()
            }
            cursor.close()
            return titles
        }

        fun getRingtoneUri(title: String, type: Int): Uri? {
            // Unknown types map to an empty map and give null. A null from loadRingtones also
            // gives null.
            val tones = when (type) {
                RingtoneManager.TYPE_RINGTONE,
                RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM -> loadRingtones(type)
                else -> emptyMap()
            } ?: return null
            if (tones.isEmpty())
                return null

            val uri: String? = tones[title]

            // The "custom" entry never resolves to a URI, even if loadRingtones has an entry with
            // that title.
            return if (title != App.getAppContext().resources.getString(R.string.custom) && uri != null)
                Uri.parse(uri)
            else
                null

        }

        fun setAutoRotate(autorotate: String) {
            val context = App.getAppContext()

            // "User controlled" clears the restriction and leaves the rotation setting alone. Any
            // other value sets the restriction first and then, for enable or disable, locks or
            // unlocks rotation at ROTATION_0. Other values set the restriction and change nothing
            // else.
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

        fun setDisplaySize(displaySize: String) {
            val context = App.getAppContext()
            // Legacy devices are skipped entirely, so on them neither the restriction flag nor the
            // density changes.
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
                    // 240 is the density for small, medium and large on displays without high
                    // density. High-density displays use 408 for small, 540 for large and 480 for
                    // anything else. Small on other displays uses 204.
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
                        val wm = WindowManagerGlobal.getWindowManagerService()
                        // The density is forced on the default display for the system user only. A
                        // RemoteException is logged and the restriction flag set above stays in
                        // place.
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
                    // Small gives 0.85, large 1.15 and largest 1.3. Any other value, including an
                    // unknown key, gives the normal scale of 1.0.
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

        fun handleChangedRingtone() {
            App.logInfo("DeviceSettingsService", "handleChangedRingtone")

            val keyDefaultRingtone: String = App.getAppContext().getString(R.string.key_default_ringtone)
            val keyDefaultRingtoneVal: String = DeviceSettingsStore.getStringSetting(keyDefaultRingtone)
            App.logInfo("DeviceSettingsService", "keyDefaultRingtoneVal is $keyDefaultRingtoneVal")

            // compareTo == 0 is an exact, case-sensitive match with the "custom" string.
            if (keyDefaultRingtoneVal.compareTo(App.getAppContext().resources.getString(R.string.custom)) == 0) {
                App.logInfo("DeviceSettingsService", "User has selected the custom ringtone")
                handleChangedCustomRingtone()
            } else {
                // The second resource is the key of the chosen sound. The custom path passes the
                // custom sound key instead, with the same enabled-list key.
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

        fun handleChangedCustomRingtone() {
            App.logInfo("DeviceSettingsService", "handleChangedCustomRingtone")

            val keyDefaultRingtone: String = App.getAppContext().getString(R.string.key_default_ringtone)
            val keyDefaultRingtoneVal: String = DeviceSettingsStore.getStringSetting(keyDefaultRingtone)
            App.logInfo("DeviceSettingsService", "keyDefaultRingtoneVal is $keyDefaultRingtoneVal")

            // The check is repeated here because this function is also public and can be called
            // directly. It does nothing unless the default is still "custom".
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

        fun getSystemDefaultSoundName(ringtoneType: Int): String {
            val soundName = when(ringtoneType) {
                RingtoneManager.TYPE_NOTIFICATION -> App.getAppContext().getString(R.string.system_default_notification_sound)
                RingtoneManager.TYPE_ALARM -> App.getAppContext().getString(R.string.system_default_alarm_sound)
                else -> App.getAppContext().getString(R.string.system_default_ringtone)
            }
            return soundName
        }

        fun initializeSounds() {
            // This runs until it succeeds once. Each early return leaves the flag false, so a
            // later call tries again.
            val oneTimeSounds = DeviceSettingsStore.getBooleanOrDefault("one_time_sounds", false)
            if (!oneTimeSounds) {
                var attemptMigration = false
                val state: String
                try {

                    // Ringtone data is read from credential-encrypted storage, so migration waits
                    // until the system property reports it unlocked. Reading the property can
                    // throw; that is handled like "not available".
                    state = SystemProperties2.get("sys.user.0.ce_available")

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

                    // This query only checks that the internal media provider answers. The rows
                    // are not read, and the cursor is not closed on the success path.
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

                // The order is ringtone, notification, then alarm. The flag is set only after all
                // three calls return, so a throw in any of them leaves it false.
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
            val mContentResolver = App.getAppContext().contentResolver
            // "filtered" is appended to the carriers URI, and the column order below must match
            // the getX indexes used in the loop.
            val queryURI = Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "filtered")

            val requestCols =
                arrayOf(
                    Telephony.Carriers._ID,
                    Telephony.Carriers.NAME,
                    Telephony.Carriers.APN,
                    Telephony.Carriers.AUTHTYPE,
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
            // A null cursor is counted as zero rows.
            if ((cursor?.count ?: 0) == 0) {
                App.logInfo("DeviceSettingsService", "Log APNs, no existing APNs")
            }

            if ((cursor?.count ?: 0) > 0) {
                var i = 0
                // moveToNext on a fresh cursor goes to the first row.
                cursor?.moveToNext()
                while (cursor != null && !cursor.isAfterLast) {
                    val id = cursor.getLong(0)

                    val name = cursor.getString(1)

                    val apn = cursor.getString(2)

                    val authType = cursor.getInt(3)

                    // CARRIER_ENABLED and CURRENT are stored as integers, and only 1 is read as
                    // true.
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

                    // The log masks the password whenever it is non-empty. A null or empty value
                    // is printed as it is.
                    val password = cursor.getString(17)

                    val port = cursor.getString(18)

                    val protocol = cursor.getString(19)

                    val proxy = cursor.getString(20)


                    val roamingProtocol = cursor.getString(21)


                    val server = cursor.getString(22)

                    val subscriptionId = cursor.getLong(23)

                    val type = cursor.getString(24)

                    val user = cursor.getString(25)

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
            // This returns the running service component, or null if the service cannot be found.
            return App.getAppContext().startService(
                Intent(
                    App.getAppContext(),
                    RestartPhone::class.java
                )
            )
        }

        fun updateWifiValidation(validateWifi: String) {
            val resolver = App.getAppContext().contentResolver

            // Both conditions are needed to enable validation. If the feature flag is off, even an
            // "enable" request takes the disable branch.
            if (validateWifi == App.getAppContext().getString(R.string.key_enable_validate_wifi) && DeviceFeatureFlags.isWifiValidationSupported()) {
                // Detection is turned on, the server is set, and the mode is set to prompt; then
                // Wi-Fi reconnects so the new settings take effect on the current network.
                Settings.Global.putInt(resolver, "captive_portal_detection_enabled", 1)
                Settings.Global.putString(
                    resolver, Settings.Global.CAPTIVE_PORTAL_SERVER,
                    " https://www.google.com/generate_204"
                )
                Settings.Global.putInt(resolver, Settings.Global.CAPTIVE_PORTAL_MODE, Settings.Global.CAPTIVE_PORTAL_MODE_PROMPT)
                val wm = App.getAppContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
                wm.reconnect()
            } else {
                // Disabling turns off the captive portal login app, turns detection off, points
                // the server to localhost and sets the mode to ignore; then Wi-Fi reconnects. Any
                // exception stops the remaining steps, and nothing is logged.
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
    }
}
