// Stand-in for Firebase Cloud Messaging's service base class (Google's cloud service delivers the
// intents on a phone): a message intent becomes a RemoteMessage for onMessageReceived, a token
// intent calls onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleIntent(intent)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun handleIntent(intent: Intent?) {
        val extras = intent?.extras ?: return
        if (intent.action == ACTION_NEW_TOKEN) {
            extras.getString(EXTRA_TOKEN)?.let { onNewToken(it) }
            return
        }
        // Every string extra but the notification's own keys is a data entry.
        val data = extras.keySet()
            .filter { !it.startsWith(NOTIFICATION_PREFIX) }
            .mapNotNull { key -> extras.getString(key)?.let { key to it } }
            .toMap()
        val title = extras.getString(KEY_TITLE)
        val body = extras.getString(KEY_BODY)
        val notification = if (title != null || body != null) RemoteMessage.Notification(title, body) else null
        onMessageReceived(RemoteMessage(data, notification))
    }

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    companion object {
        private const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        private const val EXTRA_TOKEN = "token"
        private const val NOTIFICATION_PREFIX = "gcm.notification."
        private const val KEY_TITLE = NOTIFICATION_PREFIX + "title"
        private const val KEY_BODY = NOTIFICATION_PREFIX + "body"
    }
}
