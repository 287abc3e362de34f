/*
 * Posts a download-complete notification that opens the system downloads list when tapped.
 * createDownloadNotificationChannel registers the channel on Android 8.0+ and does nothing on
 * older versions. showDownloadNotification builds and posts the notification under the same
 * CHANNEL_ID, so on 8.0+ the channel call has to come first for the notification to appear. Both
 * are stateless companion functions that take a Context on each call.
 */
package dalrenia.dgis.ru.utils

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import dalrenia.dgis.ru.R
import timber.log.Timber

class NotificationUtils {
    companion object {
        /**
         * Used by both channel creation and the notification builder; the two must match for
         * posted notifications to land in this channel.
         */
        private const val CHANNEL_ID = "file_downloads"
        private const val NOTIFICATION_ID_BASE = 1000
        
        /**
         * Создает канал уведомлений для скачанных файлов (только для Android 8.0+)
         */
        fun createDownloadNotificationChannel(context: Context) {
            // Notification channels exist only from API 26, and below that the builder ignores the
            // channel ID. Registering an existing ID again is allowed by the platform and updates
            // its name and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.download_channel_name)
                val description = context.getString(R.string.download_channel_description)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                    this.description = description
                }
                
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
                Timber.d("Download notification channel created")
            }
        }
        
        /**
         * Показывает уведомление об успешном скачивании файла
         */
        fun showDownloadNotification(context: Context, fileName: String) {
            try {
                // Создаем Intent для открытия списка загрузок
                val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply {
                    // NEW_TASK is needed because the Context may not be an Activity; CLEAR_TASK
                    // opens the downloads screen in a fresh task.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                
                // Создаем PendingIntent для уведомления
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // Строим уведомление
                val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(context.getString(R.string.download_complete))
                    .setContentText(context.getString(R.string.file_saved_notification, fileName))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
                
                // Проверяем разрешения и показываем уведомление
                val notificationManager = NotificationManagerCompat.from(context)
                
                // Проверяем, есть ли разрешение на показ уведомлений
                if (notificationManager.areNotificationsEnabled()) {
                    // Используем хеш имени файла как ID для уникальности
                    val notificationId = NOTIFICATION_ID_BASE + fileName.hashCode()
                    // The ID is the base plus the file name's hash, with Int overflow wrapping.
                    // The same file name always gives the same ID, so a repeat download of that
                    // name replaces the earlier notification instead of adding a new one.
                    notificationManager.notify(notificationId, notification)
                    Timber.d("Download notification shown for file: %s", fileName)
                } else {
                    Timber.w("Notifications are disabled, skipping notification for: %s", fileName)
                }
                
            } catch (e: Exception) {
                // Any failure while building or posting is logged and swallowed, so this method
                // never throws to its callers.
                Timber.e(e, "Error showing download notification")
            }
        }
    }
}
