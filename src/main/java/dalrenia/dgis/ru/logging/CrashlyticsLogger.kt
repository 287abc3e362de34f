/*
 * Sends log entries to Firebase Crashlytics as breadcrumb text and records any attached throwable
 * as a non-fatal exception.
 */
package dalrenia.dgis.ru.logging

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject

class CrashlyticsLogger : LogStrategy {
    /**
     * This method does not check isLoggable itself, so every call records its text; the trees do
     * the filtering before they call it.
     */
    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        FirebaseCrashlytics.getInstance().apply {
            throwable?.let { recordException(it) }

            val logMessage = "$tag: $message"
            log(logMessage)
        }
    }

    /**
     * Only WARN and above are kept here, so an INFO JSON entry that reaches this method is
     * dropped.
     */
    override fun logJson(priority: Int, tag: String?, json: JSONObject) {
        if (isLoggable(priority)) {
            FirebaseCrashlytics.getInstance()
                .log("$tag: $json")
        }
    }

    override fun isLoggable(priority: Int): Boolean =
        priority >= Log.WARN
}
