package dalrenia.dgis.ru.logging

import org.json.JSONObject

/**
 * Интерфейс стратегии логирования с поддержкой JSON-логирования
 */
interface LogStrategy {

    /**
     * Проверка, нужно ли логировать данный уровень для этой стратегии
     */
    fun isLoggable(priority: Int): Boolean

    /**
     * Стандартное логирование
     */
    fun log(priority: Int, tag: String?, message: String, throwable: Throwable?)

    /**
     * Логирование JSON-объектов
     * @param priority Уровень логирования
     * @param tag Тег для логирования
     * @param json JSON-объект для логирования
     */
    fun logJson(priority: Int, tag: String?, json: JSONObject) {
        // По умолчанию ничего не делает
    }

    /**
     * Расширенное логирование для веб-данных
     * @param priority Уровень логирования
     * @param tag Тег для логирования
     * @param logData Данные лога веб-общения
     */
    fun logWebData(priority: Int, tag: String?, logData: WebLogData) {
        // По умолчанию преобразуем данные в JSON и используем стандартное логирование JSON
        logJson(priority, tag, logData.toJson())
    }
}
