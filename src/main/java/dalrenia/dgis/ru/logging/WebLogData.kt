/*
 * Holds one structured log entry and turns it into a JSONObject. Optional fields that are null are
 * left out rather than written as null.
 */
package dalrenia.dgis.ru.logging

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * One log entry of the web shell: page loads, errors, bridge calls and platform logs.
 */
data class WebLogData(
    val message: String,
    val type: String,
    val source: String? = null,
    val data: Map<String, Any?>? = null,
    val userAgent: String? = null,
    val timestamp: Date = Date()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("message", message)
        put("type", type)
        source?.let { put("source", it) }
        data?.let { put("data", JSONObject(it)) }
        userAgent?.let { put("userAgent", it) }
        // The timestamp is formatted in UTC, so the offset prints as Z. A new SimpleDateFormat is
        // made on each call, which avoids sharing a formatter that is not thread-safe.
        put("timestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(timestamp))
    }
}
