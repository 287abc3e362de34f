package dalrenia.dgis.ru.model.error

import android.content.Context
import org.json.JSONObject
import dalrenia.dgis.ru.R

/**
 * Утилитарный класс для загрузки конфигурации ошибок из JSON файла.
 */
object ErrorJsonLoader {

    private lateinit var errorConfigs: MutableMap<String, ErrorJsonConfig>
    private lateinit var cachedMessages: MutableMap<String, ErrorJsonConfig>

    /**
     * Загружает конфигурацию ошибок из JSON файла.
     * @param context Контекст приложения.
     */
    fun loadErrorConfigs(context: Context) {
        val inputStream = context.resources.openRawResource(R.raw.error_config)
        val jsonString = inputStream.bufferedReader().use { it.readText() }
        val jsonObject = JSONObject(jsonString)

        // Загружаем тексты сообщений, на которые ссылаются ошибки
        val messagesSection = jsonObject.getJSONObject("error_messages")

        cachedMessages = mutableMapOf()

        for (messageKey in messagesSection.keys()) {
            val messageObject = messagesSection.getJSONObject(messageKey)
            cachedMessages.put(
                messageKey,
                ErrorJsonConfig(
                    title = messageObject.getString("title"),
                    description = messageObject.getString("description"),
                    buttonText = messageObject.getString("buttonText"),
                    debugInfo = null
                )
            )
        }

        // Загружаем основную секцию ошибок
        val errorsSection = jsonObject.getJSONObject("errors")

        // A fresh map is assigned, so reloading replaces earlier entries instead of merging them.
        errorConfigs = mutableMapOf()

        // Проходим по всем категориям (VPN, common)
        for (category in errorsSection.keys()) {
            val categoryObject = errorsSection.getJSONObject(category)
            
            // Проходим по всем кодам ошибок в категории
            for (errorCode in categoryObject.keys()) {
                val errorObject = categoryObject.get(errorCode)
                
                // Если значение - это объект, читаем структуру
                if (errorObject is JSONObject) {
                    // A missing "message" field throws JSONException and aborts the whole load.
                    val messageKey = errorObject.getString("message")
                    val messageConfig = cachedMessages[messageKey]
                    
                    if (messageConfig != null) {
                        // Проверяем наличие debugInfo
                        val debugInfo = errorObject.optJSONObject("debugInfo")?.let {
                            DebugInfo(
                                showErrorCode = it.optBoolean("showErrorCode", false)
                            )
                        }
                        
                        // copy keeps the shared message texts and adds this code's debugInfo.
                        // Cached messages always have debugInfo null.
                        val errorConfig = messageConfig.copy(debugInfo = debugInfo)
                        // The category and code are joined with a dot. Category names must match
                        // "VPN" or "common" exactly for lookup.
                        errorConfigs.put("$category.$errorCode", errorConfig)
                    } else {
                        // An unknown message key still stores the built-in default, so this code
                        // never reaches the category's "default" entry.
                        errorConfigs.put("$category.$errorCode", createDefaultErrorConfig())
                    }
                } else {
                    // Если значение не объект, используем fallback
                    errorConfigs.put("$category.$errorCode", createDefaultErrorConfig())
                }
            }
        }
    }

    /**
     * Определяет конфигурацию ошибки по коду.
     * @param errorCode Код ошибки.
     * @param vpn True, если ошибка привязана к VPN.
     * @return Конфигурация ошибки или null, если не найдена даже конфигурация по умолчанию.
     */
    fun getErrorConfigByCode(errorCode: String, vpn: Boolean): ErrorJsonConfig? {
        val category = if (vpn) "VPN" else "common"
        // Lookup falls back in order: exact code, then the category's "default", then
        // "common.default". For example, vpn=true and code "42" tries "VPN.42", then
        // "VPN.default", then "common.default". Null only if all three are absent. Throws if
        // loadErrorConfigs has not run.
        return errorConfigs["$category.$errorCode"] ?: errorConfigs["$category.default"] ?: errorConfigs["common.default"]
    }

    private fun createDefaultErrorConfig(): ErrorJsonConfig {
        // Конфигурация по умолчанию, если для ошибки нет подходящего сообщения
        return ErrorJsonConfig(
            title = "Неизвестная ошибка",
            description = "Произошла неизвестная ошибка. Попробуйте позже.",
            buttonText = "Перезагрузить",
            debugInfo = null
        )
    }
}
