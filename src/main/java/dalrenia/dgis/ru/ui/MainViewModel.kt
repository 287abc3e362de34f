package dalrenia.dgis.ru.ui

import androidx.lifecycle.ViewModel

class MainViewModel(
    private val deeplinkDispatcher: DeeplinkDispatcher
) : ViewModel() {

    /**
     * Hands the link to the WebView; a null link is dropped by the dispatcher.
     */
    fun openDeeplink(url: String?) {
        deeplinkDispatcher.setValue(url)
    }
}
