package devicesettings

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.galrevan.ProviderPreferences

/**
 * Tells a screen when the setting that rules whether settings are editable changes: uiEditable,
 * which the managed-configuration mirror writes. The callback runs on the main thread while the
 * screen is resumed, from start() until the screen is destroyed.
 */
class SettingsObserver private constructor() {

    /**
     * The handler is on the main looper, so onChange always runs on the main thread.
     */
    class Binding<T : ComponentActivity> internal constructor(
        private val host: T,
        private val callback: (T) -> Unit
    ) : ContentObserver(Handler(Looper.getMainLooper())), LifecycleEventObserver {

        fun start() {
            host.contentResolver.registerContentObserver(
                ProviderPreferences.buildPreferenceUri(host, "boolean", "uiEditable"), false, this)
            host.lifecycle.addObserver(this)
        }

        override fun onChange(selfChange: Boolean) {
            // Changes that arrive while the screen is not resumed are dropped, not replayed on
            // resume.
            if (host.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                callback(host)
            }
        }

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            // Unregistering on destroy keeps the resolver from holding the destroyed activity
            // through this observer.
            if (event == Lifecycle.Event.ON_DESTROY) {
                host.contentResolver.unregisterContentObserver(this)
                host.lifecycle.removeObserver(this)
            }
        }
    }

    companion object companion {
        /**
         * Nothing is observed until start() is called on the returned binding.
         */
        fun <T : ComponentActivity> bind(host: T, callback: (T) -> Unit): Binding<T> = Binding(host, callback)
    }
}
