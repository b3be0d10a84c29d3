package com.welviro.slnkdevicesettings

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.IDeviceIdleController
import android.os.ServiceManager
import android.provider.Settings
import android.util.Log

import com.cisco.customsettings.R

import app.devicesettings.AlarmCanceller
import app.devicesettings.AlarmScheduler
import app.devicesettings.DeviceInfoHelper
import app.devicesettings.DeviceSettingsStore

import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class DeviceSettingsService : Service() {
    private var deviceInfoHelper : DeviceInfoHelper? = null
    private val settingsObserver : SoundObserver
    private val handler: Handler
    @SuppressLint("NewApi")
    private val periodicTask: Runnable
    private val counts = HashMap<String, Int>()
    private val bootReceiver : RestartReceiver = RestartReceiver()
    private val bootReceiver2 : BootReceiver = BootReceiver()

    companion object {
        // Kept in the companion object, so the flag is shared by all instances in the process and
        // read through isActive().
        private var active = false
        fun isActive(): Boolean {
            return active
        }
    }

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
        // A null previous value becomes an empty string, which splits to one empty entry; the
        // isNotEmpty checks below skip that entry, so a first run with nothing stored adds every
        // new package and removes none.
        val oldSet = previousValue.replace("\\s+".toRegex(), "").split(",".toRegex()).dropLastWhile { it.isEmpty() }
        //check if status if changed
        if(newSet != oldSet) {
            //Add new applications to allow list
            newSet.forEach {
                // Only packages absent from the previous list are added here; packages present in
                // both lists are handled by the verify pass below.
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
                // Removal uses the previous list, so a package is removed only once, on the run
                // where it leaves the setting.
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
            // This pass runs even when the lists match, so an entry dropped from the device idle
            // allow list outside this service is added back on the next sync. Each package has its
            // own try, so one failure does not stop the rest.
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

    private fun addRebootAction(builder: Notification.Builder) : Notification.Builder {
        val rebootIntent = Intent(
                App.appContext,
                RestartPhone::class.java)
        val pendingIntent: PendingIntent
        // From TIRAMISU on, the immutable flag is set on the reboot PendingIntent; older releases
        // get only FLAG_ONE_SHOT, so the action can fire once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
     * Only the key that maps to a token writes sysui_qs_tiles; any other key gives an empty string
     * and leaves the setting unchanged.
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
            // The cast token is used only when isCastSupported() returns false; otherwise this key
            // falls to the empty branch and nothing is written.
            !isCastSupported() && key == R.string.key_allow_cast_qs_tile -> qsTileToken("cast")
            else -> ""
        }

        // Write new QsTile value
        if (newString.isNotEmpty()) {
            Settings.Secure.putString(contentResolver, "sysui_qs_tiles", newString)
        }
    }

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
        // read returns -1 at end of file, which ends the loop; a zero-length file gives the digest
        // of no bytes. The stream is never closed here.
        do {
            numRead = fis.read(buffer, 0, buffer.size)
            // Only the bytes actually read are fed in, so a short final read such as 300 of 1024
            // bytes hashes just those 300.
            if (numRead > 0) {
                md5.update(buffer, 0, numRead)
            }
        } while (numRead > 0)

        // Get the resulting digest.
        return md5.digest()
    }

    private fun clearAlarms() {
        RebootAlarm.cancelAlarm()
        AlarmCanceller.cancelAlarm()
        AlarmScheduler.cancel(102)
    }

    private fun setPermissionState(key: String, value: String) {
        // Values other than the enable or disable strings, including an empty one, are stored as
        // "User controlled".
        val perm = when (value) {
            getString(R.string.enable) -> "Enable"
            getString(R.string.disable) -> "Disable"
            else -> "User controlled"
        }
        DeviceSettingsStore.putStringSetting(key, perm)
    }

    private fun rescheduleTask() {
        // Passing null drops every pending callback and message on this handler, so repeated calls
        // leave a single periodicTask run, 500 ms after the last call.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(periodicTask, 500)
    }
}
