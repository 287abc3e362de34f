package dalrenia.dgis.ru.interfaces

/**
 * A single callback, invoked when the component becomes ready.
 */
interface IReadyHandler {
    /**
     * Вызывается, когда компонент готов.
     */
    fun onReady()
}
