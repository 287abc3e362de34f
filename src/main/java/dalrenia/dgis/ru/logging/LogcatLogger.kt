/*
 * Writes every entry straight to logcat at its own priority, using "App" when there is no tag, and
 * prints JSON as its string form.
 */
package dalrenia.dgis.ru.logging

import android.util.Log
import org.json.JSONObject

class LogcatLogger : LogStrategy {
    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        Log.println(priority, tag ?: "App", message)
    }

    override fun logJson(priority: Int, tag: String?, json: JSONObject) {
        Log.println(priority, tag ?: "App", json.toString())
    }

    override fun isLoggable(priority: Int): Boolean = true
}
