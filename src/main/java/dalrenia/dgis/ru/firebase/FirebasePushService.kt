/*
 * Receives FCM messages and new registration tokens. Each incoming message, unless it carries the
 * af-uinstall-tracking key, gets its data map filled with title, message, clickUrl, uniqueKey and
 * buttons entries. These come from the notification payload or from defaults. The message is then
 * handed to Mindbox to display on the default channel, with the notification icon and MainActivity
 * as the target. A new token goes to AppsFlyer for uninstall tracking and to Mindbox.
 */
package dalrenia.dgis.ru.firebase

import android.content.Intent
import android.text.TextUtils
import cloud.mindbox.mindbox_firebase.MindboxFirebase
import cloud.mindbox.mobile_sdk.Mindbox
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import dalrenia.dgis.ru.R
import dalrenia.dgis.ru.ui.MainActivity

class FirebasePushService : FirebaseMessagingService() {
    override fun handleIntent(intent: Intent?) {
        super.handleIntent(intent)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages with this key are dropped and nothing is shown.
        if (message.data.containsKey("af-uinstall-tracking")) {
            return
        }
        var url = message.data["url"]
        // openl_url is used only when url is null or empty.
        if (TextUtils.isEmpty(url)) {
            url = message.data["openl_url"]
        }
        val channelId = getString(R.string.default_notification_channel_id)
        // A non-empty notification title or body overwrites the title or message data entry, and
        // an empty one leaves that entry unchanged.
        if (!message.notification?.title.isNullOrEmpty()) {
            message.data["title"] = message.notification!!.title
        }
        if (!message.notification?.body.isNullOrEmpty()) {
            message.data["message"] = message.notification!!.body
        }
        if (!url.isNullOrEmpty()) {
            message.data["clickUrl"] = url
        }

        // A sender-supplied uniqueKey is kept; otherwise a random key prefixed with "dalrenia-" is
        // added.
        if (!message.data.containsKey("uniqueKey")) {
            message.data["uniqueKey"] = "dalrenia-" + UUID.randomUUID().toString()
        }

        // When the buttons key is absent, it is set to an empty JSON array.
        if (!message.data.containsKey("buttons")) {
            message.data["buttons"] = "[]"
        }
        Mindbox.handleRemoteMessage(
            applicationContext,
            message,
            channelId,
            getString(R.string.default_notification_channel_name),
            R.drawable.icon_notification,
            MainActivity::class.java
        )
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
        Mindbox.updatePushToken(applicationContext, token, MindboxFirebase)
    }

    companion object {
        const val TAG = "FirebasePushService"
        const val NOTIFICATION_ID = 1
    }
}
