/*
 * Two ways of opening a URL, each reporting success and an optional message through a callback.
 */
package dalrenia.dgis.ru.interfaces

interface ILinkHandler {
    fun openInAppBrowser(url: String, callback: (success: Boolean, message: String?) -> Unit)
    fun openInSystem(url: String, callback: (success: Boolean, message: String?) -> Unit)
}
