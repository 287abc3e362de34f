package dalrenia.dgis.ru.logging

import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Debug-дерево, направляющее логи во все зарегистрированные стратегии.
 */
class DebugTree(private val loggers: List<LogStrategy>) : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // getClassNameTag walks the current stack, so it must run here on the caller's thread;
        // inside the coroutine the Timber frames are gone.
        val actualTag = tag ?: getClassNameTag()

        // Асинхронное выполнение для всех стратегий
        loggingScope.launch {
            // This returns immediately; strategies run on the IO scope, so entries from concurrent
            // calls may arrive out of order.
            loggers.forEach { logger ->
                if (logger.isLoggable(priority)) {
                    logger.log(priority, actualTag, message, t)
                }
            }
        }
    }

    /**
     * Расширенное логирование для веб-общения с поддержкой JSON-логирования
     */
    fun logWebData(priority: Int, tag: String?, logData: WebLogData) {
        // The tag is resolved before launch, for the same reason as in log.
        val actualTag = tag ?: getClassNameTag()

        // Асинхронное выполнение для всех стратегий
        loggingScope.launch {
            loggers.forEach { logger ->
                if (logger.isLoggable(priority)) {
                    logger.logWebData(priority, actualTag, logData)
                }
            }
        }
    }
}
