package app.devicesettings

/**
 * The reboot that waits for the charger: a power reboot command arms it, BatteryBroadcastReceiver
 * reboots when power is connected, and clearing the reboot alarms disarms it.
 */
object PowerReboot {
    var isPowerRebootEnabled = false
        private set

    fun enablePowerReboot() {
        isPowerRebootEnabled = true
    }

    fun disablePowerReboot() {
        isPowerRebootEnabled = false
    }
}
