package device

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import com.welviro.slnkdevicesettings.App
import device.DeviceCapabilities.buildFlag
import device.DeviceCapabilities.hasPackage

/**
 * Which settings this kind of device leaves alone. Each flag comes from the device: its features,
 * packages, display, lock task state, framework resources, or a read-only property of its build
 * (ro.devicesettings.<flag>).
 */
object DeviceFeatureFlags {
    /**
     * Every getter reads its property again on each access. ro. properties are fixed once set, so
     * the answers do not change while the app runs.
     */
    val isTimeConfigLocked get() = buildFlag("time_config_locked")
    val isQsTilesLocked get() = buildFlag("qs_tiles_locked")
    val isDndLocked get() = buildFlag("dnd_locked")
    val isDarkThemeLocked get() = buildFlag("dark_theme_locked")
    val isDarkThemeSupported get() = buildFlag("dark_theme_supported")
    val isDarkThemeDisabled get() = buildFlag("dark_theme_disabled")
    val isDarkThemeOverridden get() = buildFlag("dark_theme_overridden")
    val isCallingSupported
        get() = App.appContext.getSystemService(TelephonyManager::class.java)?.isVoiceCapable == true
    val isPocketSensorLocked get() = buildFlag("pocket_sensor_locked")
    val isPocketLocked get() = buildFlag("pocket_locked")
    val isNotifLocked get() = buildFlag("notif_locked")
    val isNotifSupported get() = buildFlag("notif_supported")
    val isBatterySaverLocked get() = buildFlag("battery_saver_locked")
    val isWifiCallingLocked get() = buildFlag("wifi_calling_locked")
    val isSoundsLocked get() = buildFlag("sounds_locked")

    /**
     * True when the package is not installed.
     */
    fun lacksSecureKeyboard() = !hasPackage("com.welviro.keyboard")
    fun isKeyboardManaged() = buildFlag("keyboard_managed")
    fun isSettingsSyncDisabled() = buildFlag("settings_sync_disabled")
    fun isApnManagementDisabled() = buildFlag("apn_management_disabled")
    fun isNumericOverrideDisabled() = buildFlag("numeric_override_disabled")
    fun isSoundSyncUnsupported() = buildFlag("sound_sync_unsupported")
    fun isSoundSyncRestricted() = buildFlag("sound_sync_restricted")
    fun isSoundSyncDisabled() = buildFlag("sound_sync_disabled")
    fun isSoundSyncManagedElsewhere() = buildFlag("sound_sync_managed_elsewhere")
    fun isNavigationUnsupported(): Boolean {
        // If the resource is missing, the device counts as having no navigation bar.
        val id = Resources.getSystem().getIdentifier("config_showNavigationBar", "bool", "android")
        return id == 0 || !Resources.getSystem().getBoolean(id)
    }
    fun isNavigationRestricted() = buildFlag("navigation_restricted")
    fun isNavigationDisabled() = buildFlag("navigation_disabled")
    fun isNavigationManagedElsewhere() = buildFlag("navigation_managed_elsewhere")
    /**
     * The stable density ignores the user's display size setting; more than xhigh (320 dpi) means
     * xxhigh or higher.
     */
    fun hasHighDensityDisplay() = DisplayMetrics.DENSITY_DEVICE_STABLE > DisplayMetrics.DENSITY_XHIGH
    fun isWifiValidationSupported() =
        App.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)
    fun isPocketSensorAbsent() =
        !App.appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)
    fun skipsPocketMode() = buildFlag("skips_pocket_mode")
    /**
     * Gives the same answer as isPocketSensorAbsent.
     */
    fun lacksPocketMode() = isPocketSensorAbsent()
    fun hidesPocketMode() = buildFlag("hides_pocket_mode")
    fun skipsLongPressTurnOff() = buildFlag("skips_long_press_turn_off")
    fun lacksLongPressTurnOff() = buildFlag("lacks_long_press_turn_off")
    fun lacksTimeConfigRestrictions() = buildFlag("lacks_time_config_restrictions")
    fun usesStockQuickSettings() = buildFlag("stock_quick_settings")
    fun lacksDndTileRestriction() = buildFlag("lacks_dnd_tile_restriction")
    /**
     * True below Android 10 (Q).
     */
    fun lacksDarkThemeTile() = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    /**
     * True when the Google Play services package is not installed.
     */
    fun lacksNearbyShareTile() = !hasPackage("com.google.android.gms")
    fun hidesDarkThemeTile() = buildFlag("hides_dark_theme_tile")
    fun hidesNearbyShareTile() = buildFlag("hides_nearby_share_tile")
    fun isLockedDown() = buildFlag("locked_down")
    /**
     * Both lock task modes, locked and pinned, count as kiosk mode.
     */
    fun isKioskMode() = (App.appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        .lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    fun isNotifShadeLocked() = buildFlag("notif_shade_locked")
    fun isStatusBarLocked() = buildFlag("status_bar_locked")
    fun isSoundTogglesLocked() = buildFlag("sound_toggles_locked")
    fun isSoundLocked() = buildFlag("sound_locked")
}
