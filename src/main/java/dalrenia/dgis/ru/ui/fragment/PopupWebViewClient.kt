/*
 * Handles navigations started inside a popup WebView by sending each URL elsewhere and then
 * destroying the popup.
 */
package dalrenia.dgis.ru.ui.fragment

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import timber.log.Timber

class PopupWebViewClient(
    private val webView: WebView,
    private val fragment: ExternalWebViewBottomSheetFragment
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        // Scheme matching ignores case: web links load in the main view, dial and message schemes
        // go to the system, and anything else is only logged.
        when (Uri.parse(url).scheme?.lowercase()) {
            "tel", "mailto", "sms", "smsto" -> ExternalWebViewBottomSheetFragment.openSystemScheme(fragment, url)
            "http", "https" -> webView.loadUrl(url)
            else -> Timber.d("ExternalWebView: consumed unsupported popup scheme: %s", url)
        }
        // Returning true stops the popup from loading the URL itself.
        view?.destroy()
        return true
    }
}
