/*
 * Reboots the device as soon as it is started, through PowerManager.reboot with no reason, and
 * cannot be bound.
 */
package com.welviro.slnkdevicesettings

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

class RestartPhone : Service() {
    private val logTag = "SlnkDeviceSettings"

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent, flags: Int, id: Int): Int {
        App.logWarning(logTag, "Restarting Phone")
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // A null reason asks for a plain reboot; the sticky flag below is returned only if the
        // call comes back.
        powerManager.reboot(null)
        return Service.START_NOT_STICKY
    }
}
