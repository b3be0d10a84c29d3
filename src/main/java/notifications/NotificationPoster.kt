package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class NotificationPoster(context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun createNotificationChannel(channel: NotificationChannel) = manager.createNotificationChannel(channel)

    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)
}
