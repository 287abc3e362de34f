package dalrenia.dgis.ru.model.error

/**
 * Модель для отладочной информации ошибки
 */
data class DebugInfo(
    val showErrorCode: Boolean
)
