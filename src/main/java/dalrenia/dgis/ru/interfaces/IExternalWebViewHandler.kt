package dalrenia.dgis.ru.interfaces

/**
 * Only url and title are required; variant defaults to null and allowDalreniaPaths to an empty list.
 */
interface IExternalWebViewHandler {
    /**
     * Открывает URL во встроенном WebView
     *
     * @param url URL для открытия
     * @param title Заголовок для экрана
     * @param variant Вариант экрана (необязательно)
     * @param allowDalreniaPaths Дополнительные пути, которые разрешено обрабатывать
     */
    fun openExternalWebView(
        url: String,
        title: String,
        variant: String? = null,
        allowDalreniaPaths: List<String> = emptyList()
    )
}
