package com.welviro.slnkdevicesettings

import android.app.Notification
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import android.telephony.data.ApnSetting

import com.cisco.customsettings.R
import com.welviro.slnkdevicesettings.utils.BatteryBroadcastReceiver

import app.devicesettings.AlarmScheduler
import app.devicesettings.DeviceInfoHelper
import app.devicesettings.DeviceSettingsStore
import app.galrevan.GalreVanHelper

import features.DeviceCapabilities
import features.DeviceFeatureFlags

/**
 * Android service that reapplies device settings (override APNs, input methods, wallpaper error
 * notifications) and registers the receivers that react to package installs, settings updates and
 * reboot dismissals.
 */
class DeviceSettingsService : Service() {

    /**
     * Replaces every override APN this package owns with the list held in the settings store. Old
     * entries are removed first so that repeated runs never add duplicates.
     */
    private fun applyOverrideApns() {
        if (DeviceFeatureFlags.isApnManagementDisabled() || !DeviceCapabilities.isApnOverrideSupported()) {
            return
        }

        // The DevicePolicyManager is named tm here. The override APN calls below need the caller
        // to be a device or profile owner.
        val tm =
            App.appContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

        if (tm != null) {
            // The admin component is built from the package name and an empty class name, and the
            // same value is passed to every override APN call.
            val avc = ComponentName(App.appContext.packageName, "")
            // Only APNs owned by this admin are returned, so APNs from other sources stay in
            // place.
            val apns = tm.getOverrideApns(avc) //list of APNs set by devicesettings
            for (apn in apns) {
                tm.removeOverrideApn(avc, apn.id)
            }

            // Get TelephonyManager system service
            val telephonyManager =
                App.appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // Without a TelephonyManager the old overrides are already cleared but nothing new is
            // added, and the enabled state is left untouched.
            if (telephonyManager == null) {
                return
            }
            // When this secure setting is 1, the store's APNs are not applied. The previous
            // overrides stay removed and the enabled state is not changed.
            val isCarrierPortalEnabled = Settings.Secure.getInt(
                App.appContext.contentResolver,
                "disable_device_settings_apns", 0
            ) == 1

            if (isCarrierPortalEnabled)
                return

            // A count of zero turns overriding off entirely, so the device falls back to the
            // carrier APNs instead of an empty override list.
            val count = DeviceSettingsStore.getIntSetting("cellular_apns_length")
            if (count == 0) {
                App.logInfo("DeviceSettingsService", "Cellular APNs length is 0, disabling override APNs")
                tm.setOverrideApnsEnabled(avc, false)
                return
            }
            logApnList()
            // Indices run from 0 to count minus 1. Each APN's fields are read through
            // buildApnKey(i, field).
            for (i in 0 until count) {
                // Each APN is wrapped on its own so that one bad entry, such as a non-numeric
                // port, is logged and skipped while the rest are still added.
                try {
                    // Retrieve APN properties from Managed Configs
                    val name = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "name")
                    )
                    val apn = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "apn")
                    )
                    val proxy = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "proxy")
                    )
                    val port = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "port")
                    )
                    val username = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "username")
                    )
                    val password = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "password")
                    )
                    val mmsc = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mmsc")
                    )
                    val mmsProxy = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mms_proxy")
                    )
                    val mmsPort = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mms_port")
                    )
                    val mcc = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mcc")
                    )
                    val mnc = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mnc")
                    )
                    val server = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "server")
                    )
                    val authType = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "auth_type")
                    )
                    val apnTypes = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "apn_type")
                    )
                    val protocol = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "apn_protocol")
                    )
                    val roamingProtocol = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "apn_roaming_protocol")
                    )
                    val carrierEnabled = DeviceSettingsStore.getBooleanSetting(
                        buildApnKey(i, "apn_enable")
                    )
                    val bearerBitmap = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "bearer")
                    )
                    val mvnoType = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mvno_type")
                    )
                    val mvnoMatchData = DeviceSettingsStore.getStringSetting(
                        buildApnKey(i, "mvno_value")
                    )
                    //make the apn setting
                    val apnBuilder = ApnSetting.Builder()
                    apnBuilder.setCarrierEnabled(carrierEnabled)
                    App.logInfo("DeviceSettingsService", "Setting carrier enabled to $carrierEnabled")
                    apnBuilder.setEntryName(name)
                    App.logInfo("DeviceSettingsService", "Setting entry name to $name")
                    apnBuilder.setApnName(apn)
                    App.logInfo("DeviceSettingsService", "Setting APN name to $apn")
                    // Empty strings mean the field is unset. The builder is left at its default
                    // rather than given an empty value.
                    if (proxy.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting proxy address to $proxy")
                        apnBuilder.setProxyAddress(proxy)
                    }
                    if (port.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting proxy port to $port")
                        // A port that is not an integer throws NumberFormatException, which drops
                        // only this APN.
                        apnBuilder.setProxyPort(Integer.parseInt(port))
                    }
                    if (mmsc.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting mmsc to $mmsc")
                        apnBuilder.setMmsc(Uri.parse(mmsc))
                    }
                    if (mmsProxy.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting MMS proxy address to $mmsProxy")
                        apnBuilder.setMmsProxyAddress(mmsProxy)
                    }
                    if (mmsPort.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting MMS proxy port to $mmsPort")
                        apnBuilder.setMmsProxyPort(Integer.parseInt(mmsPort))
                    }
                    if (username.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting username to $username")
                        apnBuilder.setUser(username)
                    }
                    if (password.length > 0) {
                        // Only the fact that a password is set is logged, never its value.
                        App.logInfo("DeviceSettingsService", "Setting password")
                        apnBuilder.setPassword(password)
                    }

                    // The server field is skipped when the numeric override flag is disabled,
                    // which is the same rule applied to mcc and mnc below.
                    if (server.length > 0 && !DeviceFeatureFlags.isNumericOverrideDisabled()) {
                        App.logInfo("DeviceSettingsService", "Setting server to $server")
                        apnBuilder.setServer(server)
                    }

                    var operatorSet = false
                    // Operator numeric is mcc followed by mnc. For example, mcc "310" and mnc
                    // "260" give "310260".
                    if (mcc.length > 0 && mnc.length > 0) {
                        val operatorNumeric = mcc + mnc
                        apnBuilder.setOperatorNumeric(operatorNumeric)

                        // Operator numeric is always set when both parts exist. Only the separate
                        // mcc and mnc setters depend on the flag.
                        if (!DeviceFeatureFlags.isNumericOverrideDisabled()) {
                            App.logInfo("DeviceSettingsService", "Setting mcc to $mcc and mnc to $mnc")
                            apnBuilder.setMnc(mnc)
                            apnBuilder.setMcc(mcc)
                        }
                        App.logInfo("DeviceSettingsService", "Setting operator numeric to $operatorNumeric")
                        operatorSet = true
                    }

                    //Use the current operator code if the mcc and mnc are not set
                    if (!operatorSet) {
                        val simOperator = telephonyManager.simOperator
                        App.logInfo(
                            "DeviceSettingsService",
                            "Setting operator numeric to current SIM's: $simOperator"
                        )
                        // A SIM operator string is a 3-digit mcc plus a 2- or 3-digit mnc. Any
                        // other length, including empty when no SIM is present, leaves the
                        // operator unset.
                        if (simOperator.length == 5 || simOperator.length == 6) {
                            apnBuilder.setOperatorNumeric(simOperator)
                            if (!DeviceFeatureFlags.isNumericOverrideDisabled()) {
                                // For example, "310260" splits into mcc "310" and mnc "260".
                                val mcc = simOperator.substring(0, 3)
                                val mnc = simOperator.substring(3)
                                App.logInfo(
                                    "DeviceSettingsService", "Setting mcc to $mcc and mnc to $mnc"
                                )
                                apnBuilder.setMnc(mnc)
                                apnBuilder.setMcc(mcc)
                            }
                        }
                    }
                    val authTypeVal = parseAuthType(authType)
                    App.logInfo("DeviceSettingsService", "Setting auth type to $authTypeVal")
                    apnBuilder.setAuthType(authTypeVal)

                    val typesBitmask = parseApnTypes(apnTypes)
                    App.logInfo("DeviceSettingsService", "Setting APN type bitmask for $apnTypes: $typesBitmask")
                    apnBuilder.setApnTypeBitmask(typesBitmask)

                    App.logInfo("DeviceSettingsService", "Setting APN protocol to $protocol")
                    apnBuilder.setProtocol(parseIpProtocol(protocol))

                    App.logInfo("DeviceSettingsService", "Setting APN roaming protocol to $roamingProtocol")
                    apnBuilder.setRoamingProtocol(parseIpProtocol(roamingProtocol))

                    // The bearer value goes through two steps. It becomes a radio technology
                    // bitmask, and then the network type bitmask that ApnSetting uses in place of
                    // bearers.
                    if (bearerBitmap.length > 0) {
                        // Get a bit mask representing all radio technologies defined for Bearer value
                        val bearerBitMask = ServiceState.getBitmaskFromString(bearerBitmap)
                        // Convert a bearer bitmask to a network type bitmask
                        val networkTypeBitMask =
                            ServiceState.convertBearerBitmaskToNetworkTypeBitmask(bearerBitMask)
                        App.logInfo(
                            "DeviceSettingsService",
                            "Setting network type from bearer: $bearerBitmap, bearer bitmask: $bearerBitMask, network type bitmask: $networkTypeBitMask"
                        )
                        apnBuilder.setNetworkTypeBitmask(networkTypeBitMask)
                    }
                    val mvnoTypeVal = getSimFieldIndex(mvnoType)
                    // A null result means the MVNO type is not recognised, so the builder keeps
                    // its default.
                    if (mvnoTypeVal != null) {
                        App.logInfo("DeviceSettingsService", "Setting mvno type to: $mvnoTypeVal")
                        apnBuilder.setMvnoType(mvnoTypeVal)
                    }
                    if (mvnoMatchData.length > 0) {
                        App.logInfo("DeviceSettingsService", "Setting mvno match data to: $mvnoMatchData")
                        apnBuilder.setMvnoMatchData(mvnoMatchData)
                    }
                    val setting = apnBuilder.build()
                    // Add APN
                    App.logInfo("DeviceSettingsService", "Built APN setting, adding as DPC override")
                    // The APN is added to the list that DevicePolicyManager holds for this admin.
                    // Overriding takes effect only once it is enabled after the loop.
                    tm.addOverrideApn(avc, setting)

                } catch (e: Exception) {
                    App.logException(
                        "DeviceSettingsService",
                        "Invalid APN configuration for index $i",
                        e
                    )
                }
            }
            // Overriding is enabled even if every entry failed to parse. In that case the override
            // list is empty.
            tm.setOverrideApnsEnabled(avc, true)
            logApnList()
        }
    }

    private lateinit var mConfig: GalreVanHelper
    private lateinit var deviceInfoHelper: DeviceInfoHelper
    private val counts = HashMap<String, Int>()

    /**
     * Rebuilds the colon-separated enabled_input_methods list when the keyboard is not managed. It
     * removes SKeyboard, keeps the voice input only if it was already enabled, and adds the Google
     * Latin IME when needed.
     */
    private fun updateInputMethods() {

        if (!DeviceFeatureFlags.isKeyboardManaged()) {

            val enabled = Settings.Secure.getString(contentResolver, "enabled_input_methods")
                ?: return

            val getSKeyboard = enabled.contains(getVoiceInputMethod())

            App.logDebug("DeviceSettingsService", "Already enabled input : $enabled")
            App.logDebug("DeviceSettingsService", "Request to disable Northwind secure keyboard")

            // Trailing empty pieces left by a closing ':' are dropped.
            val sequence = enabled.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val inputBuilder = StringBuilder()

            // The first run is recorded in the store at once, so later runs no longer count as
            // first time.
            val firstTime = !DeviceSettingsStore.getBooleanOrDefault("key_first_time", false)

            if (firstTime) {
                DeviceSettingsStore.putBooleanSetting("key_first_time", true)
            }

            val defInput =
                Settings.Secure.getString(contentResolver, "default_input_method")

            //check default keyboard
            val disableInput =
                !defInput.isNullOrEmpty() && !defInput.contains("com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME") &&
                        !defInput.contains("com.android.inputmethod.latin/.LatinIME") &&
                        !defInput.contains("com.welviro.keyboard/.SKeyboard")

            var activeInputs = 0
            // Process existing enabled inputs
            if (!(firstTime && !disableInput)) {
                for (input in sequence) {
                    if (
                        !input.trim { it <= ' ' }.equals("com.welviro.keyboard/.SKeyboard", true) &&
                        !input.trim { it <= ' ' }.equals(getVoiceInputMethod(), true)
                    ) {
                        inputBuilder.append(input).append(":")
                        activeInputs++
                    }
                }
            }

            //no active keyboard are present or we activate for first time the AOSP keyboard
            val addAOSP = activeInputs == 0 || (firstTime && !disableInput)

            val enableAOSP = "com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME"

            if (addAOSP)
                inputBuilder.append(enableAOSP).append(":")

            if (getSKeyboard) {
                inputBuilder.append(getVoiceInputMethod())
            } else {
                // This removes the trailing ':' added after the last entry. If the builder were
                // empty this would throw, but when no entries were kept the Latin IME has always
                // just been appended.
                inputBuilder.deleteCharAt(inputBuilder.length - 1)
            }

            App.logDebug("DeviceSettingsService", "Enabling input : $inputBuilder")

            Settings.Secure.putString(contentResolver, "enabled_input_methods", inputBuilder.toString())

            // The default input method is changed only when the Latin IME was added in this run.
            if (inputBuilder.toString().contains(enableAOSP) && addAOSP) {
                //enable default keyboard
                Settings.Secure.putString(contentResolver, "default_input_method", enableAOSP)
            }
        }
    }

    /**
     * Removes every enabled_input_methods entry that contains the voice input method id. It
     * returns early only when the keyboard is managed and the device cannot do voice typing.
     */
    private fun disableGoogleVoiceTyping() {

        if (DeviceFeatureFlags.isKeyboardManaged() && !DeviceCapabilities.isVoiceTypingCapable()) {
            return
        }

        // This setting can be null, and the contains call below would then throw.
        val enabledInput = Settings.Secure.getString(contentResolver, "enabled_input_methods")

        App.logDebug("DeviceSettingsService", "Already enabled inputs : $enabledInput")
        App.logDebug("DeviceSettingsService", "Request to disable Google voice typing")

        if (enabledInput.contains(getVoiceInputMethod())) {
            //the voice typing is present, remove it
            val splits = enabledInput.split(":").toTypedArray()
            if (splits.isNotEmpty()) {
                val stringList = splits.filter {
                    !it.contains(getVoiceInputMethod())
                }
                val newList = stringList.joinToString(":")
                App.logDebug("DeviceSettingsService", "Enabling input : $newList")
                Settings.Secure.putString(contentResolver, "enabled_input_methods", newList)
            }
        } else {
            App.logDebug("DeviceSettingsService", "Google voice is already disabled")
        }
    }

    fun dismissCustomWallpaperErrorNotification(key: String) {
        App.logError("DeviceSettingsService", "dismissCustomWallpaperErrorNotification wallpaper : $key")
        // Notification ids are 104 for the lock screen wallpaper and 103 for every other key.
        // These must match showWallpaperErrorNotification.
        val id = if (key == getString(R.string.key_wallpaper_lock_screen)) 104 else 103
        AlarmScheduler.cancelNotification(id)
    }

    fun showWallpaperErrorNotification(key: String) {
        App.logError("DeviceSettingsService", "settingWallpaperErrorNotification wallpaper : $key")
        val title: String
        val id: Int
        if (key == getString(R.string.key_wallpaper_lock_screen)) {
            title = App.appContext.getString(R.string.error_setting_lock_screen_wallpaper)
            id = 104
        } else {
            title = App.appContext.getString(R.string.error_setting_home_screen_wallpaper)
            id = 103
        }
        val notificationBuilder = AlarmScheduler.createNotificationBuilder(
            title,
            "slnk_wallpaper_setting_error_channel",
            R.drawable.ic_device_settings_notification_icon,
            true
        )
        notificationBuilder.setStyle(
            Notification.BigTextStyle()
                .bigText(DeviceSettingsStore.getStringSetting(key))
                .setBigContentTitle(title)
        )
        notificationBuilder.setOngoing(false).setOnlyAlertOnce(true)
        AlarmScheduler.postNotification(id, notificationBuilder)
    }


    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Managed configuration is initialised before applySettings so that settings are applied from
     * the current configuration.
     */
    override fun onCreate() {
        super.onCreate()
        mConfig = GalreVanHelper(App.appContext)
        App.logDebug("DeviceSettingsService", "initializing managed config")
        mConfig.initializeManagedConfiguration()

        schedulePeriodicTask()
        applySettings()

        // receiver for installed packages
        val packageFilter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            // Package broadcasts carry a package: URI, so the filter matches nothing without this
            // data scheme.
            addDataScheme("package")
        }
        // Registered without an export flag, because package broadcasts come from the system.
        registerReceiver(bootReceiver, packageFilter)

        // receiver for updated device settings data
        val apnFilter = IntentFilter().apply {
            addAction("com.welviro.intent.action.UPDATED_DATA")
            addAction("com.welviro.intent.action.SAVE_TASK_UPDATED_DATA")
        }
        // Not exported, so only this app's own broadcasts trigger the APN and settings update.
        registerReceiver(cellularApnReceiver, apnFilter, Context.RECEIVER_NOT_EXPORTED)

        val bootDismisser = IntentFilter().apply {
            addAction("com.cisco.customsettings.ACTION_DISMISS_REBOOT")
        }

        registerReceiver(bootReceiver2, bootDismisser, Context.RECEIVER_NOT_EXPORTED)

        //start the battery receiver
        startService(Intent(applicationContext, BatteryBroadcastReceiver::class.java))
    }

    private val bootReceiver = PackageBootReceiver()
    private val bootReceiver2 : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Int.MAX_VALUE acts as a sentinel for a missing extra or null intent, so nothing is
            // cancelled in that case.
            val notificationID = intent?.getIntExtra(DeviceSettingsContract.NOTIFICATION_ID,Int.MAX_VALUE) ?: return
            if (notificationID == Int.MAX_VALUE) return
            AlarmScheduler.cancelNotification(notificationID)
        }
    }
}
