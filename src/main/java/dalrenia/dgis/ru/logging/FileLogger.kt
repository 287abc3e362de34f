/*
 * Appends timestamped text and JSON lines to one file in a logs directory, which is in external
 * app storage when that is available and in internal storage otherwise. Before every write,
 * manageLogFile deletes the file if it was last modified more than 30 days ago. If the file
 * instead exceeds 5 MB, manageLogFile moves it to a single .bak copy. Both file management and
 * appending synchronize on the logger instance. Any I/O failure is written to logcat and is not
 * thrown to the caller.
 */
package dalrenia.dgis.ru.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class FileLogger(private val context: Context) : LogStrategy {

    companion object {
        private const val LOG_FILENAME = "dalrenia.log"
        /**
         * 5 × 1024 × 1024 = 5,242,880 bytes; a larger file is rotated to dalrenia.log.bak.
         */
        private const val MAX_FILE_SIZE_BYTES: Int = 5 * 1024 * 1024 // 5 МБ
        private const val MAX_FILE_AGE_DAYS = 30
    }

    /**
     * The directory is resolved once, on first use. getExternalFilesDir returns null when external
     * storage is unavailable, which leads to the internal fallback.
     */
    private val logFile: File by lazy {
        // Приоритет: внешнее → внутреннее
        val logDir = context.getExternalFilesDir("logs") ?: File(context.filesDir, "logs").apply {
            // Создаем внутреннюю директорию логов, если её нет
            if (!exists()) mkdirs()
        }
        Log.d("FileLogger", "Log directory: ${logDir.absolutePath}")
        // The internal fallback already creates its own directory, so this step also covers a
        // missing external directory.
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        File(logDir, LOG_FILENAME)
    }

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        try {
            manageLogFile()

            // A fresh formatter on each call keeps SimpleDateFormat, which is not thread-safe,
            // from being shared across the IO threads that call this logger.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            val logLevel = when (priority) {
                Log.VERBOSE -> 'V'
                Log.DEBUG -> 'D'
                Log.INFO -> 'I'
                Log.WARN -> 'W'
                Log.ERROR -> 'E'
                else -> '?'
            }

            val logEntry = "$timestamp $logLevel/$tag: $message\n"

            synchronized(this) {
                logFile.appendText(logEntry)
            }
        } catch (ex: Exception) {
            Log.e("FileLogger", "Failed to write log", ex)
        }
    }

    override fun logJson(priority: Int, tag: String?, json: JSONObject) {
        try {
            manageLogFile()

            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            // Unlike log, this writes the raw priority number instead of a letter, for example 4
            // for INFO.
            val logEntry = "$timestamp $priority/$tag: $json\n"

            synchronized(this) {
                logFile.appendText(logEntry)
            }
        } catch (e: Exception) {
            Log.e("FileLogger", "Failed to write JSON log", e)
        }
    }

    private fun manageLogFile() {
        synchronized(this) {
            try {
                // Проверка возраста файла
                if (logFile.exists()) {
                    val lastModified = Date(logFile.lastModified())
                    val calendar = Calendar.getInstance().apply {
                        add(Calendar.DAY_OF_YEAR, -MAX_FILE_AGE_DAYS)
                    }

                    // For example, a file last modified 31 days ago is deleted, and the early
                    // return skips the size check; the following appendText creates the file
                    // again.
                    if (lastModified.before(calendar.time)) {
                        logFile.delete()
                        return
                    }
                }

                // Проверка размера файла
                if (logFile.length() > MAX_FILE_SIZE_BYTES) {
                    val backupFile = File(logFile.parentFile, "dalrenia.log.bak")
                    if (backupFile.exists()) backupFile.delete()
                    // After the rename nothing is left at logFile's path, so createNewFile starts
                    // an empty log, and only one older generation is kept.
                    logFile.renameTo(backupFile)
                    logFile.createNewFile()
                }
            } catch (e: Exception) {
                Log.e("FileLogger", "Failed to manage log file", e)
            }
        }
    }

    /**
     * Every priority is accepted, so what reaches the file depends only on the calling tree's own
     * cutoff.
     */
    override fun isLoggable(priority: Int): Boolean = true // Логируем все уровни
}
