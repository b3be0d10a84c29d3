package app.devicesettings

import android.app.Notification
import utils.NotificationHelper

/**
 * The service's notifications, posted through NotificationHelper.
 */
object AlarmScheduler {
    fun cancel(id: Int) = NotificationHelper.cancel(id)

    fun cancelNotification(id: Int) = NotificationHelper.cancel(id)

    fun createNotificationBuilder(title: String, channelId: String, icon: Int, autoCancel: Boolean): Notification.Builder =
        NotificationHelper.getNotificationBuilder(title, channelId, icon, autoCancel)

    fun postNotification(id: Int, builder: Notification.Builder) = NotificationHelper.notify(id, builder)
}
