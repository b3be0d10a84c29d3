package com.welviro.slnkdevicesettings

import android.annotation.SuppressLint
import android.app.Service
import android.app.WallpaperManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.om.IOverlayManager
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.RemoteException
import android.os.ServiceManager
import android.os.SystemProperties
import android.os.UserHandle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.WindowManagerGlobal

import com.cisco.customsettings.R

import app.galrevan.GalreVanHelper
import app.devicesettings.DeviceSettingsStore
import devicesettings.SettingsController

import device.DeviceCapabilities
import device.DeviceFeatureFlags

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.security.NoSuchAlgorithmException

class DeviceSettingsService : Service() {
    private lateinit var appSettings: GalreVanHelper
    private lateinit var settingsController: SettingsController
    private val counts: HashMap<String, Int> = HashMap()
    private lateinit var bootReceiver: RestartReceiver
    private lateinit var bootReceiver2:BootReceiver

    companion object {
        private var active = false

    private fun setRotationLocked(locked: Boolean, requestedRotation: Int) {
        // The binder call runs off the calling thread, so a caller on the main thread does not
        // block.
        AsyncTask.execute(Runnable { applyRotationLock(locked, requestedRotation) })
    }

    private fun applyRotationLock(locked: Boolean, requestedRotation: Int) {
        try {
            val wm = WindowManagerGlobal.getWindowManagerService()
            if (locked) {
                wm.freezeRotation(requestedRotation)
            } else {
                wm.thawRotation()
            }
        } catch (exc: RemoteException) {
            Log.w("DeviceSettingsService", "Unable to Lock Screen Rotation")
        }
    }

    private fun setWifiDirectName(name:String){
            try {
                val wifiDirect = App.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
                val channel  = wifiDirect.initialize(App.getApplicationContext(), App.getApplicationContext().mainLooper, null)
                val parameterTypes = arrayOf(WifiP2pManager.Channel::class.java, String::class.java, WifiP2pManager.ActionListener::class.java)
                // setDeviceName is looked up by reflection, so any lookup or invoke failure lands
                // in the catch below.
                val setDeviceName = wifiDirect.javaClass.getMethod("setDeviceName", *parameterTypes)
                setDeviceName.isAccessible = true
                val listener = WifiP2pActionListener()
                setDeviceName.invoke(wifiDirect, channel, name, listener)
            } catch (e: Exception) {
               App.logErrorWithThrowable("DeviceSettings", "setWifiDirectDeviceName failed", e)
                e.printStackTrace()
            }
        }

        private fun setWifiHotspotName(name:String){
            try {
                val wifiManager = App.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
                // The hotspot config is read and written by reflection, and only its SSID is
                // changed. Everything else is written back as it was read.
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
            // On API 33 and above the name is cut to its first 22 characters, so a 30-character
            // name keeps only characters 1 to 22. Every later call in this method gets the
            // shortened name.
            if (Build.VERSION.SDK_INT >= 33 && deviceName.length > 22) {
                deviceName = deviceName.take(22)
                App.logInfo("DeviceSettingsService", "setDeviceName : device name exceeded 22 character limit, trimming down to 22 characters")
            }
            Settings.Global.putString(App.getApplicationContext().contentResolver, Settings.Global.DEVICE_NAME, deviceName)
            // Bluetooth, Wi-Fi Direct and hotspot all get the same name that was written to the
            // global setting, so they stay consistent after any cut.
            setBluetoothName(deviceName)

            setWifiDirectName(deviceName)
            setWifiHotspotName(deviceName)
        }
        private fun loadRingtones(id: Int): Map<String, String> {
            val ringtones = RingtoneManager(App.getApplicationContext())
            ringtones.setType(id)
            val tones: MutableMap<String, String> = HashMap()
            try {
                ringtones.cursor.use { cursor ->
                    while (cursor.moveToNext()) {
                        // A bad row is logged and skipped so the rest of the cursor is still read.
                        try {
                            val title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
                            val uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) +
                                    "/" +
                                    cursor.getString(RingtoneManager.ID_COLUMN_INDEX)
                            // Titles are map keys, so if two tones share a title, the later row
                            // replaces the earlier one.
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

            val enabledRingtonesKeyName = App.getApplicationContext().getString(enabledRingtonesKey)
            val defaultRingtoneKeyName = App.getApplicationContext().getString(defaultRingtoneKey)

            App.logInfo("DeviceSettingsService", "enabledSoundsKeyStr - $enabledRingtonesKeyName, defaultSoundKeyStr - $defaultRingtoneKeyName")

            // get the set of enabled ringtones from manage config
            var enabledRingtones = store.getStringSetting(enabledRingtonesKeyName)

            // The enabled list is copied to Settings.Secure only when none of the four sound-sync
            // flags apply. The local default handling below runs either way.
            if (! DeviceFeatureFlags.isSoundSyncUnsupported() && ! DeviceFeatureFlags.isSoundSyncRestricted() && ! DeviceFeatureFlags.isSoundSyncDisabled() && ! DeviceFeatureFlags.isSoundSyncManagedElsewhere()) {
                // set the set of enabled ringtones to the settings secure object
                val setting: String = when (id) {
                    RingtoneManager.TYPE_RINGTONE -> "enabled_ringtones"
                    RingtoneManager.TYPE_NOTIFICATION -> "enabled_notification_sounds"
                    RingtoneManager.TYPE_ALARM -> "enabled_alarm_sounds"
                    else -> "enabled_ringtones"
                }
                Settings.Secure.putString(App.getApplicationContext().contentResolver, setting, enabledRingtones)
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
                soundUri = store.getStringSetting(App.getApplicationContext().resources.getString(defaultRingtoneKey))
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
            // The stored default is rewritten only when all three hold: the sound is internal, it
            // is not in the enabled list, and it is not already the system default. External
            // sounds are never replaced here.
            if (isDefaultRingtoneInternal && (! enabledRingtonesList.contains(soundUri) && soundUri != systemDefaultRingtone)) {
                newDefaultRingtone = systemDefaultRingtone
                // Persisting the replacement keeps later runs from picking the disallowed sound
                // again.
                store.putStringSetting(defaultRingtoneKeyName, newDefaultRingtone)

            } else {
                newDefaultRingtone = soundUri
            }
            App.logInfo("DeviceSettingsService", "newDefaultSound - $newDefaultRingtone")
            // get the uri of the current default ringtone for the type we are working
            val currentRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(App.getApplicationContext(), id)
            App.logInfo("DeviceSettingsService", "currentDefaultSoundUri - $currentRingtoneUri")

            // get the proper uri for the new default ringtone. If the type we are working with
            // maps to a managed external sound (e.g. this isInternal is false) we use it directly
            // otherwise we get the uri of the using the type and title
            var newRingtoneUri: Uri?
            if (!isDefaultRingtoneInternal) {
                newRingtoneUri = Uri.parse(soundUri)
                App.logInfo("DeviceSettingsService", "Chose external sound to set, uri: $newRingtoneUri, type: $stringType")
            } else {
                // For an internal sound the value is a title, so it has to be resolved to a URI
                // for this type.
                newRingtoneUri = getRingtoneUri(newDefaultRingtone, id)
                App.logInfo("DeviceSettingsService", "Chose internal sound to set: $newDefaultRingtone, uri: $newRingtoneUri, type: $stringType")
            }

            // If sound is an internal ringtone, check to insure that we have a uri for the sound
            // If we do not then set it to the system ringtone for the specified type.
            if (isDefaultRingtoneInternal) {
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
            RingtoneManager.setActualDefaultRingtoneUri(App.getApplicationContext(), id,
                    newRingtoneUri)
        }

        private fun migrateRingtone(id: Int) {
            // Try to preserve the current system sound setting
            val stringType = getSoundTypeName(id)
            try {
                val systemRingtoneTitle: String
                val systemRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(App.getApplicationContext(), id)
                val localRingtoneUriStr = systemRingtoneUri.toString()
                // Tones under internal media are stored by their title, and any other URI is
                // stored as its full string. This matches the internal and external split in
                // handleSoundChanged.
                if (localRingtoneUriStr.startsWith("content://media/internal/audio/media")) {
                    val systemRingtone = RingtoneManager.getRingtone(App.getApplicationContext(), systemRingtoneUri)
                    // With no ringtone there is no title to keep, so the stored default stays as
                    // it is.
                    if (systemRingtone == null) {
                        App.logError("DeviceSettingsService", """Unable to fetch ringtone, $systemRingtoneUri, type: $stringType. Default or new configuration will be used instead""")
                        return
                    }
                    systemRingtoneTitle = systemRingtone.getTitle(App.getApplicationContext())
                } else {
                    systemRingtoneTitle = systemRingtoneUri.toString()
                }
                val store = DeviceSettingsStore
                // Any type other than notification or alarm is treated as a ringtone, the same
                // fallback getSoundTypeName uses.
                val key_default_sound = when (id) {
                    RingtoneManager.TYPE_RINGTONE -> R.string.key_default_ringtone
                    RingtoneManager.TYPE_NOTIFICATION -> R.string.key_default_notification_sound
                    RingtoneManager.TYPE_ALARM -> R.string.key_default_alarm_sound
                    else -> R.string.key_default_ringtone
                }
                var key = App.getApplicationContext().getString(key_default_sound)
                store.putStringSetting(key, systemRingtoneTitle)

                App.logInfo("DeviceSettingsService", "Successfully restored ringtone from system: $systemRingtoneTitle, type: $stringType, uri: $systemRingtoneUri")
            } catch (t: Exception) {
                App.logErrorWithThrowable("DeviceSettingsService", "Failed to migrate previous ringtone of type: $stringType, default or new configuration will be used instead", t)
            }
        }

        @SuppressLint("MissingPermission")
        private fun setBluetoothName(name: String?) {
            val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
            // The deadline is taken before any checks: the current time plus 10000 ms. It is
            // handed to BluetoothNameSetter so its retries stop after about 10 seconds.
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

                // The adapter is switched on here only so the name can be set. The setter runs 500
                // ms later, because setName needs an enabled adapter.
                bluetoothAdapter.enable()

                // Give the adapter 500ms to turn on before setting the name
                handler.postDelayed(BluetoothNameSetter(bluetoothAdapter, name, retry, handler), 500)
            }
        }

        fun setShowBatteryPercent(showBatteryPercent: String) {
            val app = App.getApplicationContext()
            // "User controlled" only lifts the restriction and leaves the current percentage
            // setting alone. Any other value locks the setting. Only the enable and disable keys
            // also write the value, so an unknown string locks it without changing it.
            if (showBatteryPercent == app.getString(R.string.key_user_controlled)) {
                // These writes go to user 0.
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

        fun applySystemNavigation(systemNavigationString: String) {
            // If any one of these flags is set, navigation is left untouched, including the
            // restriction flag.
            if (DeviceFeatureFlags.isNavigationUnsupported() || DeviceFeatureFlags.isNavigationRestricted() || DeviceFeatureFlags.isNavigationDisabled() || DeviceFeatureFlags.isNavigationManagedElsewhere()) {
                return
            }
            val app = App.getApplicationContext()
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
                    // Two-button mode is used only when the device supports it and it is not
                    // blocked. Otherwise three-button mode is forced.
                    sysNavigationType = if (!DeviceCapabilities.isTwoButtonNavigationBlocked() && DeviceCapabilities.supportsTwoButtonNavigation()) {
                        twoButtonSystemNav
                    } else {
                        threeButtonSystemNav
                    }
                } else if (systemNavigationString == app.getString(R.string.key_three_button_navigation)) {
                    sysNavigationType = threeButtonSystemNav
                } else {
                    // Any string that is not a recognised key selects gestural navigation.
                    sysNavigationType = defaultSystemNav
                }
                val service = IOverlayManager.Stub.asInterface(ServiceManager.getService(Context.OVERLAY_SERVICE))
                try {
                    val defaultUserId = UserHandle.USER_CURRENT
                    // Turning one overlay on exclusively in its category turns off the other
                    // navbar overlays for the current user.
                    service.setEnabledExclusiveInCategory(sysNavigationType, defaultUserId)
                } catch (exc: RemoteException) {
                    App.logWarning("DeviceSettingsService", "Unable to save forced system navigation settings")
                }
            }
        }
    }

    private inner class SettingsWriteTask : AsyncTask<String?, Void?, Void?>() {
        override fun doInBackground(vararg params: String?): Void? {
            // Only the first parameter is used, and it is the settings key. A null key throws at
            // the !! below.
            val key = params[0]
            val store = DeviceSettingsStore
            val value = store.getStringSetting(key!!)
            // Any earlier error notification for this key is cleared before every attempt, so only
            // the result of this run is shown.
            dismissCustomWallpaperErrorNotification(key)
            if (value.isEmpty()) {
                // No wallpaper configured: clear the last applied value as well
                store.putStringSetting("last_${key}", "");
                return null
            }

            val path = Paths.get(value)
            val fileType = Files.probeContentType(path)
            Log.d("DeviceSettingsService", "Wallpaper file format type : $fileType")

            if(!TextUtils.isEmpty(fileType)) {
                // The MIME subtype is checked against the list, for example "image/png" gives
                // "png". A file whose type cannot be probed goes to the error branch below.
                if (!imageExtensions.contains(fileType.substringAfter("/"))) {
                    Log.e("DeviceSettingsService", "Wallpaper not supported of type: $fileType")
                    showWallpaperErrorNotification(key)
                    return null
                }
                val app = App.getApplicationContext()
                try {
                    // Check to see if the file specified has changed. If it has not, return
                    val hash = computeMd5(value)
                    val hashString = toHexString(hash)
                    // An identical MD5 means this image was already applied for this key, so
                    // decoding and setting are skipped.
                    if (hashString == store.getStringSetting("last_${key}")) {
                        Log.d("DeviceSettingsService", "MD5 sums match, already set wallpaper to this image")
                        return null
                    }

                    val wm = WallpaperManager.getInstance(app)
                    val decodedFile = BitmapFactory.decodeFile(path.toAbsolutePath().toString())
                    // Only the lock screen key targets the lock wallpaper. Every other key sets
                    // the system wallpaper.
                    val wallpaper_mode = if (key != getString(R.string.key_wallpaper_lock_screen)) WallpaperManager.FLAG_SYSTEM else WallpaperManager.FLAG_LOCK
                    // The final true allows the change to be recorded as a backup.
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
        private val fileExtensions = arrayOf("png", "jpg", "jpeg", "bmp", "x-ms-bmp", "webp","heif","raw","tiff","tif")
        private val imageExtensions: List<String> = fileExtensions.toList()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This flag is set only here and is never cleared in the code shown.
        active = true
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which this method does not read.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each unregister has its own try so that one receiver that was never registered does not
        // stop the others from being released.
        try {
            unregisterReceiver(bootReceiver)
        }catch (e:Exception){}

        try {
            unregisterReceiver(bootReceiver2)
        }catch (e:Exception){}

        try {
            unregisterReceiver(cellularApnReceiver)
        }catch (e:Exception) {}

        App.logDebug("DeviceSettingsService", "onDestroy called");
    }

}
