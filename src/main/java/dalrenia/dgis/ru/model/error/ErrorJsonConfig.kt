package dalrenia.dgis.ru.model.error

/**
 * Модель конфигурации ошибки, загружаемая из JSON файла
 */
data class ErrorJsonConfig(
    val title: String,
    val description: String,
    val buttonText: String,
    val debugInfo: DebugInfo?
)
