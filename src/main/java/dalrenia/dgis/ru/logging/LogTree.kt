package dalrenia.dgis.ru.logging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import timber.log.Timber

// Глобальный scope для логирования
internal val loggingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Возвращает имя класса, файл и строку места, вызвавшего логгер Timber.
 */
internal fun getClassNameTag(): String {
    val stackTrace = Throwable().stackTrace

    // Поиск индекса вызова из Timber или из расширения logForWeb, которое вызывается мимо Timber.
    val index = stackTrace.indexOfLast {
        it.className.startsWith(Timber::class.java.name) || it.className == "dalrenia.dgis.ru.logging.TimberExtensionsKt"
    } + 1

    val element = stackTrace.getOrNull(index) ?: return "Unknown"

    // Example: com.a.Foo$bar$1 at Foo.kt:42 becomes Foo(Foo.kt:42).
    return "${element.className.substringAfterLast('.').substringBefore('$')}(${element.fileName}:${element.lineNumber})"
}
