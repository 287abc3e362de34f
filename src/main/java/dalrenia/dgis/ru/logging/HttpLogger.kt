/*
 * Sends log entries as JSON to a remote endpoint over HTTP, and keeps entries that fail to send in
 * a local Room database for a later retry. log() and logWebData() filter by priority and build a
 * payload with createLogPayload. The payload is sent on an IO coroutine, or on the calling thread
 * when synchronous mode is on and the entry is ERROR or higher. Failed sends become PendingLog
 * rows, and each new instance resends those rows in one batch from init. To have an error sent
 * before continuing, a caller runs enableSynchronousMode, then logs, then calls
 * waitForLoggingComplete.
 */
package dalrenia.dgis.ru.logging

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.room.Room
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import dalrenia.dgis.ru.logging.data.LogDatabase
import dalrenia.dgis.ru.logging.data.PendingLog
import dalrenia.dgis.ru.utils.DebugConfig

class HttpLogger(
    private val context: Context,
    private val deviceId: String
) : LogStrategy {

    // Flag to indicate if we're in synchronous mode for critical errors
    private var isSynchronousMode = false
    
    /**
     * Each call replaces the latch with a fresh one, set to a count of 1. The next log() call that
     * passes isLoggable releases it.
     */
    fun enableSynchronousMode() {
        isSynchronousMode = true
        logCompleteLatch = CountDownLatch(1)
    }
    
    /**
     * This clears the flag but leaves the latch untouched, so a thread already in
     * waitForLoggingComplete waits until its timeout unless log() runs.
     */
    fun disableSynchronousMode() {
        isSynchronousMode = false
    }
    
    /**
     * Wait for logging to complete
     * @param timeoutMs Timeout in milliseconds
     */
    fun waitForLoggingComplete(timeoutMs: Long = 2000) {
        // If enableSynchronousMode was never called, the latch is null and this returns at once.
        // Otherwise it blocks until log() counts the latch down or the timeout passes, whichever
        // comes first.
        logCompleteLatch?.await(timeoutMs, TimeUnit.MILLISECONDS)
    }
    
    /**
     * Writes straight to Logcat under one tag, so this class's own failures are never sent back
     * through log().
     */
    private object InternalLogger {
        private const val TAG = "HttpLogger"
        fun e(message: String) {
            Log.e(TAG, message)
        }
        fun e(throwable: Throwable, message: String) {
            Log.e(TAG, message, throwable)
        }
        fun i(message: String) {
            Log.i(TAG, message)
        }
    }

    /**
     * Passes INFO (4) and above, so WARN, ERROR and ASSERT pass too, while VERBOSE and DEBUG are
     * dropped.
     */
    override fun isLoggable(priority: Int): Boolean = priority >= Log.INFO

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        if (!isLoggable(priority)) {
            return
        }

        try {
            // Only the first line becomes the message: "Boom\nat x" is sent as "Boom". The full
            // trace travels separately in "stack" when a throwable is given.
            val shortMessage = message.split("\n").first()
            val data = mutableMapOf<String, String>().apply {
                put("level", getTypeFromPriority(priority))
                throwable?.let {
                    put("stack", Log.getStackTraceString(throwable))
                    put("error_type", throwable.javaClass.simpleName)
                    // A throwable with a null message yields "" here, so the key is always
                    // present.
                    put("error_message", throwable.message.orEmpty())
                }
            }

            val webLogData = WebLogData(
                message = shortMessage,
                type = "PlatformLog",
                source = tag,
                data = data
            )

            val logJson = createLogPayload(webLogData)
            // Both conditions are needed. For example, a WARN logged in synchronous mode still
            // goes down the coroutine path.
            val shouldLogSync = isSynchronousMode && priority >= Log.ERROR

            if (shouldLogSync) {
                try {
                    // Runs on the caller's thread. If the send fails, the entry is stored at once
                    // so it survives even if the process ends right after.
                    if (!sendLogSync(logJson)) {
                        savePendingLogSync(logJson)
                    }
                } catch (e: Exception) {
                    InternalLogger.e(e, "Error in synchronous log")
                }
            } else {
                // Returns immediately. The send and any fallback to storage happen later on the IO
                // dispatcher.
                scope.launch(Dispatchers.IO) {
                    try {
                        if (!sendLog(logJson)) {
                            savePendingLog(logJson)
                        }
                    } catch (e: Exception) {
                        InternalLogger.e(e, "Error in log coroutine")
                    }
                }
            }
        } catch (e: Exception) {
            InternalLogger.e(e, "Error preparing log")
        }
        
        // Synchronous mode covers a single call: whatever its priority, the first loggable log()
        // call releases the latch and turns the mode off. A call dropped by isLoggable returns
        // earlier and leaves both as they are.
        if (isSynchronousMode) {
            logCompleteLatch?.countDown()
            isSynchronousMode = false
        }
    }

    /**
     * Unlike log(), this neither counts down the latch nor turns synchronous mode off.
     */
    override fun logWebData(priority: Int, tag: String?, logData: WebLogData) {
        if (!isLoggable(priority)) {
            return
        }
        try {
            val logJson = createLogPayload(logData)
            val shouldLogSync = isSynchronousMode && priority >= Log.ERROR

            if (shouldLogSync) {
                try {
                    // The row is written before the send and removed only on success. If the
                    // process dies mid-request, the entry is already stored for
                    // processPendingLogs.
                    val pendingLog = createPendingLog(logJson)
                    db.logDao().insertSync(pendingLog)
                    val success = sendLogSync(logJson, logData.userAgent)
                    if (success) {
                        db.logDao().deleteSync(pendingLog)
                    }
                } catch (e: Exception) {
                    InternalLogger.e(e, "Error in synchronous web log")
                }
            } else {
                scope.launch(Dispatchers.IO) {
                    try {
                        val success = sendLog(logJson, logData.userAgent)
                        if (!success) {
                            savePendingLog(logJson)
                        }
                    } catch (e: Exception) {
                        InternalLogger.e(e, "Error in logWebData coroutine")
                    }
                }
            }
        } catch (e: Exception) {
            InternalLogger.e(e, "Error preparing web log")
        }
    }

    /**
     * Produces {"common": device fields, "logs": [one entry]}. This is the same shape
     * processPendingLogs later merges, so both must stay in step.
     */
    private fun createLogPayload(logData: WebLogData): JSONObject {
        val timestamp = synchronized(isoDateFormat) { isoDateFormat.format(logData.timestamp) }
        return JSONObject().apply {
            put("common", commonJson)
            val logsArray = JSONArray().apply {
                put(JSONObject().apply {
                    // Each entry gets its own random id, separate from the id of any PendingLog
                    // row that stores it.
                    put("id", UUID.randomUUID().toString())
                    put("message", logData.message)
                    put("type", logData.type)
                    put("timestamp", timestamp)
                    logData.source?.let { put("source", it) }
                    // A null data map omits "data" entirely instead of writing an empty object.
                    logData.data?.let { dataMap ->
                        val dataJson = JSONObject()
                        dataMap.forEach { (key, value) ->
                            when (value) {
                                is JSONObject -> dataJson.put(key, value)
                                is Map<*, *> -> {
                                    val nestedJson = JSONObject()
                                    // Only one level of nesting is turned into a JSONObject.
                                    // Deeper values are passed to put as they are.
                                    value.forEach { (nestedKey, nestedValue) ->
                                        nestedJson.put(nestedKey.toString(), nestedValue)
                                    }
                                    dataJson.put(key, nestedJson)
                                }
                                else -> dataJson.put(key, value)
                            }
                        }
                        put("data", dataJson)
                    }
                })
            }
            put("logs", logsArray)
        }
    }

    private val client = OkHttpClient()
    /**
     * The database name "logs-db" must match wherever else this database is opened so pending rows
     * are shared.
     */
    private val db = Room.databaseBuilder(
        context,
        LogDatabase::class.java, "logs-db"
    ).build()
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Parsed once from the companion constant and reused for every request body.
     */
    private val jsonMediaType = JSON_MEDIA_TYPE.toMediaType()
    private var logCompleteLatch: CountDownLatch? = null
    
    /**
     * With the UTC zone, the XXX pattern prints the offset as "Z". SimpleDateFormat is not
     * thread-safe, so it is used only while holding its own lock.
     */
    private val isoDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Built once from deviceId and Build.VERSION.RELEASE. Every payload holds this same object, so
     * it must not be mutated after construction.
     */
    private val commonJson = JSONObject().apply {
        put("device_id", deviceId)
        put("platform", "android")
        put("app_version", "1.2.2")
        put("os_version", Build.VERSION.RELEASE)
        put("vendor", "GooglePlay")
    }

    /**
     * Kotlin runs initializers in textual order, so this block must stay below client, db and
     * scope. Placed earlier, it would launch before they exist.
     */
    init {
        scope.launch {
            processPendingLogs()
        }
    }

    /**
     * Switches to the IO dispatcher around the blocking OkHttp call and turns any exception into
     * false, so callers only check the Boolean.
     */
    private suspend fun sendLog(logJson: JSONObject, userAgent: String? = null): Boolean =
        try {
            withContext(Dispatchers.IO) {
                sendLogInternal(logJson, userAgent, isSynchronous = false)
            }
        } catch (e: Exception) {
            InternalLogger.e(e, "Exception in sendLog")
            false
        }
    
    /**
     * Synchronous method for sending logs, used only for critical errors
     */
    private fun sendLogSync(logJson: JSONObject, userAgent: String? = null): Boolean {
        // Runs the blocking request on whatever thread called log(), so a slow network delays that
        // caller.
        try {
            return sendLogInternal(logJson, userAgent, isSynchronous = true)
        } catch (e: Exception) {
            InternalLogger.e(e, "Exception in sendLogSync")
            return false
        }
    }
    
    private fun sendLogInternal(logJson: JSONObject, userAgent: String?, isSynchronous: Boolean): Boolean {
        val body = logJson.toString()
            .toRequestBody(jsonMediaType)
        // A caller-supplied agent takes priority; otherwise the fixed string from
        // getWebViewUserAgent is used.
        val effectiveUserAgent = userAgent ?: getWebViewUserAgent()

        val request = Request.Builder()
            .url("${DebugConfig.baseUrl}/api/_/native_log/android")
            .header("Content-Type", JSON_MEDIA_TYPE)
            .header("User-Agent", effectiveUserAgent)
            .post(body)
            .build()

        return try {
            // execute() blocks until the response arrives, and use closes the response body on
            // every path. Only 2xx codes count as success.
            client.newCall(request).execute().use { response ->
                val success = response.isSuccessful
                if (!success) {
                    // Only the asynchronous path includes the payload in its failure message; the
                    // synchronous path reports just the response.
                    val logMessage = if (isSynchronous) {
                        "Failed to send log synchronously. Details: $response"
                    } else {
                        "Failed to send log. Details: $response, Data: $logJson"
                    }
                    InternalLogger.e(logMessage)
                } else {
                    val successMessage = if (isSynchronous) {
                        "Log sent successfully (synchronous)"
                    } else {
                        "Log sent successfully"
                    }
                    InternalLogger.i(successMessage)
                }
                success
            }
        } catch (e: Exception) {
            InternalLogger.e(e, "Network error in " + if (isSynchronous) "sendLogSync" else "sendLog")
            false
        }
    }

    private suspend fun savePendingLog(logJson: JSONObject) {
        try {
            val pendingLog = createPendingLog(logJson)
            db.logDao().insert(pendingLog)
        } catch (e: Exception) {
            InternalLogger.e(e, "Failed to save pending log asynchronously")
        }
    }
    
    private fun savePendingLogSync(logJson: JSONObject) {
        try {
            val pendingLog = createPendingLog(logJson)
            db.logDao().insertSync(pendingLog)
        } catch (e: Exception) {
            InternalLogger.e(e, "Failed to save pending log synchronously")
        }
    }
    
    /**
     * The row timestamp is the time of storing, not of the event. processPendingLogs uses it for
     * its seven-day cutoff.
     */
    private fun createPendingLog(logJson: JSONObject): PendingLog {
        return PendingLog(
            id = UUID.randomUUID().toString(),
            payload = logJson.toString(),
            timestamp = Date()
        )
    }

    /**
     * Runs once per instance, launched from init. Rows are deleted only after the whole batch
     * succeeds, so after a failed send every row stays and is retried by the next instance.
     */
    private suspend fun processPendingLogs() {
        try {
            // Seven days is 604,800,000 ms before now. Rows on the far side of this cutoff are
            // passed to deleteOldLogs, and the rest are fetched for resending.
            val lastLoggingWeek = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))

            try {
                db.logDao().deleteOldLogs(lastLoggingWeek)
            } catch (e: Exception) {
                InternalLogger.e(e, "Error deleting old logs")
            }

            val logs = try {
                db.logDao().getLogsAfter(lastLoggingWeek)
            } catch (e: Exception) {
                InternalLogger.e(e, "Error fetching logs")
                // A failed fetch ends the run without sending anything.
                return
            }

            if (logs.isEmpty()) return

            try {
                // The batch reuses the common block of the first row only. Rows written by a
                // different deviceId or app version are sent under that first row's fields.
                val commonFields = JSONObject(logs.first().payload).optJSONObject("common") ?: JSONObject()

                val allLogsArray = JSONArray()
                // One malformed payload makes JSONObject throw, which abandons the whole batch at
                // the outer catch.
                logs.forEach { log ->
                    val logObject = JSONObject(log.payload)
                    val logsArray = logObject.optJSONArray("logs")

                    // A row without a "logs" array adds no entries but is still deleted if the
                    // batch succeeds.
                    if (logsArray != null) {
                        for (i in 0 until logsArray.length()) {
                            allLogsArray.put(logsArray.get(i))
                        }
                    }
                }

                val batchPayload = JSONObject().apply {
                    put("common", commonFields)
                    put("logs", allLogsArray)
                }

                val success = sendLog(batchPayload)
                if (success) {
                    // Each delete has its own try, so one failure does not stop the rest. A row
                    // left behind is sent again next time.
                    logs.forEach { log ->
                        try {
                            db.logDao().delete(log)
                        } catch (e: Exception) {
                            InternalLogger.e(e, "Error deleting processed log: ${log.id}")
                        }
                    }
                    // For example, three rows holding one entry each give "Processed and sent 3
                    // log entries from 3 pending logs".
                    InternalLogger.i("Processed and sent ${allLogsArray.length()} log entries from ${logs.size} pending logs")
                }
            } catch (e: Exception) {
                InternalLogger.e(e, "Error in batch processing of pending logs")
            }
        } catch (e: Exception) {
            InternalLogger.e(e, "Error in processPendingLogs")
        }
    }


    /**
     * Only the five standard levels have names, so ASSERT (7), which passes isLoggable, is
     * labelled "UNKNOWN".
     */
    private fun getTypeFromPriority(priority: Int): String {
        return when (priority) {
            Log.VERBOSE -> "VERBOSE"
            Log.DEBUG -> "DEBUG"
            Log.INFO -> "INFO"
            Log.WARN -> "WARNING"
            Log.ERROR -> "ERROR"
            else -> "UNKNOWN"
        }
    }

    /**
     * Only the Android release varies; the rest of the string is fixed text.
     */
    private fun getWebViewUserAgent(): String {
        val androidVersion = Build.VERSION.RELEASE

        return "Mozilla/5.0 (Linux; Android $androidVersion) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/132.0.0.0 Mobile Safari/537.36 Dalrenia/1.2.2"
    }

    companion object {
        private const val JSON_MEDIA_TYPE = "application/json"
    }
}
