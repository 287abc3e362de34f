package dalrenia.dgis.ru.ui

import dalrenia.dgis.ru.ui.common.StateLiveDataDispatcher

/**
 * Carries deeplink URLs from the activity to the WebView fragment.
 */
class DeeplinkDispatcher : StateLiveDataDispatcher<String>()
