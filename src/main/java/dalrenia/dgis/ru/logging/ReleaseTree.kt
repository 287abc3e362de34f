/*
 * Drops VERBOSE and DEBUG entries and hands the rest, on the shared IO logging scope, to each
 * strategy whose isLoggable accepts the priority.
 */
package dalrenia.dgis.ru.logging

import android.util.Log
import kotlinx.coroutines.launch
import timber.log.Timber

class ReleaseTree(private val loggers: List<LogStrategy>) : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority < Log.INFO)
            return

        // The tag is computed before launch because getClassNameTag reads the current stack, and
        // inside the coroutine that stack would no longer contain the logging call.
        val actualTag = tag ?: getClassNameTag()

        loggingScope.launch {
            loggers.forEach { logger -> 
                if (logger.isLoggable(priority)) {
                    logger.log(priority, actualTag, message, t)
                }
            }
        }
    }

    /**
     * Расширенное логирование для веб-общения
     */
    fun logWebData(priority: Int, tag: String?, logData: WebLogData) {
        if (priority < Log.INFO)
            return

        val actualTag = tag ?: getClassNameTag()

        loggingScope.launch {
            loggers.forEach { logger ->
                if (logger.isLoggable(priority)) {
                    logger.logWebData(priority, actualTag, logData)
                }
            }
        }
    }
}
