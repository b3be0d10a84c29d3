package device

import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.SystemProperties
import com.welviro.slnkdevicesettings.App

/**
 * What this device has. Each answer comes from the device: its package manager features and
 * packages, framework resources, or a read-only property of its build (ro.devicesettings.*).
 */
object DeviceCapabilities {
    private fun hasFeature(name: String) = App.appContext.packageManager.hasSystemFeature(name)

    /**
     * Only NameNotFoundException is turned into false; any other exception propagates.
     */
    internal fun hasPackage(name: String) = try {
        App.appContext.packageManager.getPackageInfo(name, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Only the exact text "true" counts. An unset property, "TRUE" or "1" all give false.
     */
    internal fun buildFlag(name: String) = SystemProperties.get("ro.devicesettings.$name") == "true"

    // 0 three buttons, 1 two buttons, 2 gestures
    private fun navigationMode(): Int {
        // getIdentifier returns 0 when the resource does not exist, and three-button mode is then
        // assumed.
        val id = Resources.getSystem().getIdentifier("config_navBarInteractionMode", "integer", "android")
        return if (id == 0) 0 else Resources.getSystem().getInteger(id)
    }

    /**
     * Same answer as hasTelephony(), exposed as a property.
     */
    val isTelephonyAvailable: Boolean
        get() = hasTelephony()

    fun hasTelephony() = hasFeature(PackageManager.FEATURE_TELEPHONY)

    fun hasCellularData() = hasFeature(PackageManager.FEATURE_TELEPHONY_DATA)

    fun isWatch() = hasFeature(PackageManager.FEATURE_WATCH)

    fun isVoiceTypingCapable() = hasFeature(PackageManager.FEATURE_MICROPHONE)

    fun isApnOverrideSupported() = hasTelephony()

    // The lock screen button is managed on devices without telephony, as a change to it is.
    fun hidesEmergencyCallButton() = hasTelephony()

    fun usesGoogleTtsVoiceInput() = hasPackage("com.google.android.tts")

    /**
     * In gesture mode (2), this and hasTwoButtonNavigation both return false.
     */
    fun hasThreeButtonNavigation() = navigationMode() == 0

    fun hasTwoButtonNavigation() = navigationMode() == 1

    fun supportsTwoButtonNavigation() = hasPackage("com.android.internal.systemui.navbar.twobutton")

    fun isTwoButtonNavigationBlocked() = buildFlag("two_button_navigation_blocked")

    fun isLegacyModel() = buildFlag("legacy_model")

    fun isLegacyVariant() = buildFlag("legacy_variant")

    fun isLegacyBuild() = buildFlag("legacy_build")

    fun isLegacyHardware() = buildFlag("legacy_hardware")
}
