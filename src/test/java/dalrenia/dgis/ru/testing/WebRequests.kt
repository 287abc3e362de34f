package dalrenia.dgis.ru.testing

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest

/** A page's request as the WebView reports it to its client. */
fun pageRequest(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** A load error as the WebView reports it, such as "net::ERR_INTERNET_DISCONNECTED". */
fun loadError(description: String, code: Int = -2): WebResourceError = object : WebResourceError() {
    override fun getErrorCode() = code
    override fun getDescription(): CharSequence = description
}
