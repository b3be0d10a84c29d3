package com.welviro.slnkdevicesettings

/**
 * Names shared by the service and the broadcasts sent to it.
 */
object DeviceSettingsContract {
    /** Int extra of ACTION_DISMISS_REBOOT: the id of a notification to cancel. */
    const val NOTIFICATION_ID = "notification_id"
}
