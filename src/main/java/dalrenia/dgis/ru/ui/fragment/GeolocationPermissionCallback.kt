package dalrenia.dgis.ru.ui.fragment

import android.webkit.GeolocationPermissions
import dalrenia.dgis.ru.interfaces.IRequestPermission

/**
 * Answers the page's geolocation prompt after the first permission request: granted answers
 * true, refused asks the parent for the fallback (coarser) permission and answers with its result.
 */
internal class GeolocationPermissionCallback(
    private val parent: IRequestPermission,
    private val fallbackPermission: String,
    private val callback: GeolocationPermissions.Callback,
    private val origin: String
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        val promptCallback = GeolocationPromptCallback(callback, origin)
        if (granted) {
            promptCallback(true)
        } else {
            parent.request(fallbackPermission, promptCallback)
        }
    }
}
