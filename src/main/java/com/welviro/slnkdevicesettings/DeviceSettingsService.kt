package com.welviro.slnkdevicesettings

import android.bluetooth.BluetoothAdapter
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler

internal class DeviceSettingsService {
    internal object NameSetter {
        class WifiDirectNameListener internal constructor() : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                App.logDebug("DeviceSettingsService", "setWifiDirectDeviceName succeeded")
            }

            override fun onFailure(reason: Int) {
                App.logDebug(App.tag, "setWifiDirectDeviceName failed")
            }

        }

        /**
         * Sets the bluetooth device name and, while the name has not taken and the deadline
         * has not passed, tries again every half second.
         */
        class BluetoothNameRetryTask internal constructor(
            private val adapter: BluetoothAdapter,
            private val name: String?,
            private val deadline: Long,
            private val handler: Handler) : Runnable {
            /**
             * Reposts itself on the same handler until the name matches or the deadline passes.
             */
            override fun run() {
                if (adapter.isEnabled) {
                    adapter.name = name
                    // Names are compared ignoring case; once the name matches, the adapter is
                    // switched off.
                    if(adapter.name.equals(name, ignoreCase = true)) {
                        App.logDebug("DeviceSettingsService", "setBluetoothDeviceName succeeded")
                        adapter.disable()
                    }
                }

                // This check also runs when the adapter was off and no name was set, so a disabled
                // adapter keeps retrying until the currentTimeMillis deadline.
                if (!adapter.name.equals(name, ignoreCase = true) && System.currentTimeMillis() < deadline) { //it didn't take, but we're not out of time. Try again in half a second.
                    handler.postDelayed(this, 500)
                    val message = if (adapter.isEnabled) "setBluetoothDeviceName: waiting for bluetooth enable" else "setBluetoothDeviceName: will attempt to set device name again"
                    App.logDebug("DeviceSettingsService", message)
                }
            }

        }
    }
}
