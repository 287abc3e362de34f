package dalrenia.dgis.ru.logging

import android.util.Log
import timber.log.Timber

/**
 * Расширение для Timber.Tree, предоставляющее удобный способ логирования веб-данных
 * @param priority Уровень логирования (по умолчанию INFO)
 * @param tag Тег для логирования
 * @param data Данные лога веб-общения
 */
fun Timber.Tree.logForWeb(priority: Int = Log.INFO, tag: String? = null, data: WebLogData) {
    // Для всех посаженных деревьев; остальные получают JSON строкой
    Timber.forest().forEach { tree ->
        when (tree) {
            is ReleaseTree -> tree.logWebData(priority, tag, data)
            is DebugTree -> tree.logWebData(priority, tag, data)
            else -> tree.log(priority, tag, data.toJson().toString(), null)
        }
    }
}
