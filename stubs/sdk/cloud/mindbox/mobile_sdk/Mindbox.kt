// Stand-in for the Mindbox SDK (its work is Mindbox's cloud service): the device UUID and push
// token are kept on the device, and a push message is shown as a notification here.
package cloud.mindbox.mobile_sdk

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import stubs.InstallIds

/** A push provider handed to [Mindbox.updatePushToken]. */
interface MindboxPushService

object Mindbox {

    /** The last token given to [updatePushToken]. */
    var pushToken: String? = null
        private set

    fun getDeviceUuid(context: Context): String = InstallIds.get(context, "mindbox_device_uuid")

    fun updatePushToken(context: Context, token: String, pushService: MindboxPushService) {
        pushToken = token
        InstallIds.put(context, "mindbox_push_token", token)
    }

    /**
     * Shows the message's "title" and "message" as a notification whose tap opens [activity] with
     * the "clickUrl" as the intent's data. Returns false, showing nothing, for a message without
     * title and text.
     */
    fun handleRemoteMessage(
        context: Context,
        message: RemoteMessage,
        channelId: String,
        channelName: String,
        pushSmallIcon: Int,
        activity: Class<out Activity>
    ): Boolean {
        val values = message.data
        val title = values["title"]
        val text = values["message"]
        if (title.isNullOrEmpty() && text.isNullOrEmpty()) return false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                )
            }
        }
        val notificationId = (values["uniqueKey"] ?: "$title$text").hashCode()
        val tapIntent = Intent(context, activity).apply {
            values["clickUrl"]?.let {
                action = Intent.ACTION_VIEW
                data = Uri.parse(it)
            }
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(pushSmallIcon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return false
        manager.notify(notificationId, notification)
        return true
    }
}
