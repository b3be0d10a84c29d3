package utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.welviro.slnkdevicesettings.App

/**
 * Builds, posts and cancels the app's notifications; each channel is made on first use.
 */
object NotificationHelper {
    /**
     * The getter has no backing field, so the system service is looked up again on every access.
     */
    private val manager: NotificationManager
        get() = App.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * The channel is created on every call, not only the first. For an id that already exists, the
     * platform keeps the channel and only updates its name, which here is the title.
     */
    fun getNotificationBuilder(title: String, channelId: String, icon: Int, autoCancel: Boolean): Notification.Builder {
        manager.createNotificationChannel(NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH))
        return Notification.Builder(App.appContext, channelId)
            .setContentTitle(title)
            .setSmallIcon(icon)
            .setAutoCancel(autoCancel)
    }

    /**
     * Posting again with the same id replaces the notification already shown under that id.
     */
    fun notify(id: Int, builder: Notification.Builder) = manager.notify(id, builder.build())

    /**
     * Only the notification posted with this id is removed.
     */
    fun cancel(id: Int) = manager.cancel(id)
}
