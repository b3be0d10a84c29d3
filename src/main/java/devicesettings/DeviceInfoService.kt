package devicesettings

import android.os.Parcel
import app.devicesettings.DeviceSettingsStore
import com.cisco.customsettings.R
import com.welviro.slnkdevicesettings.App

/**
 * Lets other apps read the device info lines: the first call transaction answers the four lines
 * as a string list.
 */
class DeviceInfoService : AppComponent() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Every other code, including the interface query, gets Binder's default handling.
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags)
        }
        // The list order is the key order, 1 to 4. With a null reply, as on a one-way call,
        // nothing is written, yet the call still counts as handled.
        reply?.writeStringList(listOf(R.string.key_device_info_1, R.string.key_device_info_2,
            R.string.key_device_info_3, R.string.key_device_info_4)
            .map { DeviceSettingsStore.getStringSetting(App.appContext.getString(it)) })
        return true
    }
}
