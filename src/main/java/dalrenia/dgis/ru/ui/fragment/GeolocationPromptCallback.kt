/*
 * Adapts a WebView geolocation prompt into a Boolean callback that answers for one origin without
 * remembering the choice.
 */
package dalrenia.dgis.ru.ui.fragment

import android.webkit.GeolocationPermissions

internal class GeolocationPromptCallback(
    private val callback: GeolocationPermissions.Callback,
    private val origin: String
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        callback.invoke(origin, granted, false)
    }
}
