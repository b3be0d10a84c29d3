package devicesettings

import android.os.Binder

/**
 * The binder this app publishes to other processes (App.component).
 */
open class AppComponent : Binder()
