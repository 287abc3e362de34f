package dalrenia.dgis.ru.ui.fragment

import androidx.lifecycle.ViewModel
import dalrenia.dgis.ru.ui.DeeplinkDispatcher
import dalrenia.dgis.ru.ui.common.SingleLiveData
import dalrenia.dgis.ru.utils.DebugConfig
import dalrenia.dgis.ru.utils.UrlUtils

class WebViewViewModel(
    private val deeplinkDispatcher: DeeplinkDispatcher
) : ViewModel() {

    /**
     * Флаг готовности WebView к работе
     */
    var ready: Boolean = false

    /**
     * Базовый URL
     */
    val baseUrl: String get() = DebugConfig.baseUrl

    /**
     * Проверяет, является ли URL внутренней страницей приложения
     */
    fun isInnerPage(url: String?): Boolean {
        // Null handling follows UrlUtils.isTrusted, since this delegates wholly to it.
        return UrlUtils.isTrusted(url)
    }

    /**
     * LiveData диплинков
     */
    val deeplinkLiveData: SingleLiveData<String> get() = deeplinkDispatcher.liveData

    /**
     * Генерирует WebView пользовательский агент
     */
    fun generateUserAgent(viewUserAgent: String): String {
        // A blank agent falls back to the system http.agent plus a space, or just the app suffix
        // when that property is null; "X" becomes "X Dalrenia/1.2.2".
        return if (viewUserAgent.isBlank()) {
            "${System.getProperty("http.agent")?.let { "$it " } ?: ""}Dalrenia/1.2.2"
        } else {
            "$viewUserAgent Dalrenia/1.2.2"
        }
    }

}
