package app.devicesettings

import android.content.Context
import com.cisco.customsettings.R

/**
 * Shows the four device info lines of the store in the device info overlay.
 */
class DeviceInfoHelper(private val context: Context) {
    fun display() {
        val lines = listOf(R.string.key_device_info_1, R.string.key_device_info_2,
            R.string.key_device_info_3, R.string.key_device_info_4)
            .map { DeviceSettingsStore.getStringSetting(context.getString(it)) }
            .filter { it.isNotEmpty() }
        DeviceInfoOverlay.show(context, OVERLAY_ID, lines.joinToString("\n"))
    }

    fun update() = display()

    companion object {
        // The id the service hides when device info display is turned off.
        const val OVERLAY_ID = 100
    }
}
