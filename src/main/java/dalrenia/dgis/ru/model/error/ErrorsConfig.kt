package dalrenia.dgis.ru.model.error

/**
 * Корневая модель конфигурации ошибок
 */
data class ErrorsConfig(
    val errors: List<ErrorJsonConfig>
)
