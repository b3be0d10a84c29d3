package com.welviro.slnkdevicesettings.utils

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import app.devicesettings.PowerReboot
import com.welviro.slnkdevicesettings.DeviceSettingsService

/**
 * Runs while the app runs and reboots the phone when power is connected and a power reboot is armed
 * (PowerReboot).
 */
class BatteryBroadcastReceiver : Service() {
    /**
     * Registered in code, so power events are heard only while this service exists.
     */
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_POWER_CONNECTED && PowerReboot.isPowerRebootEnabled) {
                // The reboot is disarmed before the restart starts, so one arming causes one
                // restart, and later plug-ins do nothing.
                PowerReboot.disablePowerReboot()
                DeviceSettingsService.startRestartPhoneService()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(powerReceiver, IntentFilter(Intent.ACTION_POWER_CONNECTED))
    }

    override fun onDestroy() {
        // Undoes the registration made in onCreate, before the service is torn down.
        unregisterReceiver(powerReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? = null
}
