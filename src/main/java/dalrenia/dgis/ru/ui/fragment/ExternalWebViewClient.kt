/*
 * Steers navigation in a WebView shown inside ExternalWebViewBottomSheetFragment and reports its
 * loading state back to that fragment. Each navigation is checked in one order: convertible
 * Dalrenia deeplinks, and http(s) URLs that pass UrlUtils.isTrusted but are neither the initial
 * URL nor an allowed path, go to the main WebView through handleInnerPage. Other non-http(s)
 * schemes are handed to the system or consumed, likely downloads go to the fragment's download
 * handler, and the rest load here. Start, finish and error callbacks drive the fragment's loader,
 * back button, error view and its shared isError, isRetryingAfterError and currentPageUrl fields,
 * and log each outcome.
 */
package dalrenia.dgis.ru.ui.fragment

import android.graphics.Bitmap
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.net.toUri

import java.util.Locale

import dalrenia.dgis.ru.databinding.FragmentExternalWebviewBottomSheetBinding
import dalrenia.dgis.ru.logging.logForWeb
import dalrenia.dgis.ru.logging.WebLogData
import dalrenia.dgis.ru.ui.fragment.ExternalWebViewBottomSheetFragment.Companion.DALRENIA_SCHEME
import dalrenia.dgis.ru.ui.fragment.ExternalWebViewBottomSheetFragment.Companion.LOG_TYPE_PAGE_LOAD_ERROR
import dalrenia.dgis.ru.ui.fragment.ExternalWebViewBottomSheetFragment.Companion.LOG_TYPE_PAGE_LOAD_SUCCESS
import dalrenia.dgis.ru.ui.fragment.ExternalWebViewBottomSheetFragment.Companion.LOG_TYPE_RESOURCE_LOAD_ERROR
import dalrenia.dgis.ru.ui.fragment.ExternalWebViewBottomSheetFragment.Companion.SOURCE_EXTERNAL_WEB_VIEW
import dalrenia.dgis.ru.ui.fragment.ExternalWebViewBottomSheetFragment.Companion.WEB_VIEW_HOST
import dalrenia.dgis.ru.utils.DebugConfig
import dalrenia.dgis.ru.utils.UrlUtils

import timber.log.Timber

internal class ExternalWebViewClient(
    view: WebView,
    private val fragment: ExternalWebViewBottomSheetFragment,
    private val initialExternalWebViewUrl: String,
    private val allowDalreniaPaths: List<String>,
    private val binding: FragmentExternalWebviewBottomSheetBinding
) : WebViewClient() {
    /**
     * Read once from the WebView settings at construction, then reused for download parameters and
     * every log entry.
     */
    private val cachedUserAgent: String? = view.settings.userAgentString
    /**
     * Holds the last main-frame URL with an unsupported scheme, so later error and finish
     * callbacks for that same URL can be ignored.
     */
    private var lastExternalSchemeUrl: String? = null
    /**
     * Set once an inner page has been handed off, so the several callbacks that can detect the
     * same URL invoke the callback and dismiss only once.
     */
    private var innerPageHandled = false

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val rawUrl = request?.url?.toString() ?: return false
        val isForMainFrame = request.isForMainFrame
        Timber.d("ExternalWebView shouldOverrideUrlLoading: $rawUrl")

        // Checks run in a fixed order, so a Dalrenia deeplink is routed before it could be treated
        // as an unsupported scheme.
        if (shouldRouteTrustedDalreniaUrlToMainWebView(rawUrl)) {
            handleInnerPage(rawUrl)
            return true
        }

        if (!canWebViewLoadUrl(rawUrl)) {
            // For the main frame, the URL is recorded as consumed only when the system cannot open
            // it; subframe URLs are only logged.
            if (isForMainFrame && !ExternalWebViewBottomSheetFragment.openSystemScheme(fragment, rawUrl)) {
                consumeExternalScheme(rawUrl)
            } else if (!isForMainFrame) {
                consumeExternalScheme(rawUrl, isForMainFrame = false)
            }
            // Returning true for every non-http(s) URL keeps the WebView from trying to load it
            // itself.
            return true
        }

        // Check if URL is a download (only for main frame)
        if (isForMainFrame && fragment.isLikelyDownloadUrl(rawUrl)) {
            fragment.handleDownload(
                ExternalWebViewBottomSheetFragment.DownloadParams(
                    rawUrl,
                    cachedUserAgent,
                    null,
                    null
                )
            )
            return true
        }
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Timber.d("ExternalWebView onPageStarted: $url")
        // Repeats the checks from shouldOverrideUrlLoading, because loads that start here can
        // bypass that callback, and stops loading before handing the URL off.
        if (url != null && shouldRouteTrustedDalreniaUrlToMainWebView(url)) {
            view?.stopLoading()
            handleInnerPage(url)
            return
        }

        if (url != null && !canWebViewLoadUrl(url)) {
            consumeExternalScheme(url)
            return
        }

        // Check if URL is a download (to prevent loading in WebView)
        if (url != null && fragment.isLikelyDownloadUrl(url)) {
            view?.stopLoading()
            fragment.handleDownload(
                ExternalWebViewBottomSheetFragment.DownloadParams(
                    url,
                    cachedUserAgent,
                    null,
                    null
                )
            )
            fragment.stopLoader(binding)
            fragment.updateBackButton(binding)
            return
        }

        super.onPageStarted(view, url, favicon)
        // Only a new URL resets the error flag and records currentPageUrl; while retrying after an
        // error, the content view stays hidden until onPageFinished succeeds.
        if (fragment.currentPageUrl != url) {
            if (!fragment.isRetryingAfterError) {
                fragment.showWebViewContent(binding)
            }
            fragment.isError = false
            fragment.currentPageUrl = url
        }
        fragment.startLoader(binding)
        fragment.updateBackButton(binding)
        fragment.logPageLoadStart(url, cachedUserAgent)
    }

    override fun doUpdateVisitedHistory(
        view: WebView?,
        url: String?,
        isReload: Boolean
    ) {
        super.doUpdateVisitedHistory(view, url, isReload)
        Timber.d("ExternalWebView doUpdateVisitedHistory: $url")
        // Reloads skip routing, so reloading the current page never triggers a hand-off or a
        // scheme consumption; the back button is refreshed in every case.
        if (!isReload && url != null && shouldRouteTrustedDalreniaUrlToMainWebView(url)) {
            view?.stopLoading()
            handleInnerPage(url)
        } else if (!isReload && url != null && !canWebViewLoadUrl(url)) {
            consumeExternalScheme(url)
        }
        fragment.updateBackButton(binding)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        val failingUrl = request?.url?.toString()
        val isMainFrame = request?.isForMainFrame == true
        // Every HTTP error is logged, but only a main-frame one replaces the page with the error
        // view.
        Timber.logForWeb(
            Log.ERROR,
            data = WebLogData(
                message = "HTTP ошибка загрузки ",
                type = if (isMainFrame) LOG_TYPE_PAGE_LOAD_ERROR else LOG_TYPE_RESOURCE_LOAD_ERROR,
                source = SOURCE_EXTERNAL_WEB_VIEW,
                data = mapOf(
                    "url" to UrlUtils.sanitizeForLogging(failingUrl),
                    "statusCode" to errorResponse?.statusCode,
                    "reasonPhrase" to errorResponse?.reasonPhrase,
                    "subtype" to "HttpError"
                ),
                userAgent = cachedUserAgent
            )
        )

        if (isMainFrame) {
            // For example, status 404 with reason "Not Found" gives code "http_404" and message
            // "HTTP 404: Not Found"; a missing response gives code "http_0".
            val errorCode = "http_${errorResponse?.statusCode ?: 0}"
            val errorMessage = "HTTP ${errorResponse?.statusCode}: ${errorResponse?.reasonPhrase ?: ""}"
            fragment.showError(binding, errorCode, errorMessage, failingUrl)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        val isMainFrame = request?.isForMainFrame == true
        val rawUrl = request?.url?.toString()
        // WebView reports a load error for a scheme it cannot load, so errors for the URL already
        // consumed are dropped rather than shown.
        if (isMainFrame && isHandledExternalScheme(rawUrl)) {
            Timber.d("ExternalWebView: ignored load error for handled external scheme: $rawUrl")
            return
        }
        val errorDescription = error?.description?.toString() ?: "Ошибка загрузки ресурса"

        Timber.logForWeb(
            Log.ERROR,
            data = WebLogData(
                message = errorDescription,
                type = if (isMainFrame) LOG_TYPE_PAGE_LOAD_ERROR else LOG_TYPE_RESOURCE_LOAD_ERROR,
                source = SOURCE_EXTERNAL_WEB_VIEW,
                data = mapOf(
                    "url" to UrlUtils.sanitizeForLogging(rawUrl),
                    "errorCode" to error?.errorCode,
                    "error" to error?.description,
                    "subtype" to "WebResourceError"
                ),
                userAgent = cachedUserAgent
            )
        )

        // The isError check lets only the first main-frame error show; a missing error code
        // becomes -1, giving "web_-1".
        if (isMainFrame && !fragment.isError) {
            view?.stopLoading()
            fragment.showError(
                binding,
                "web_${error?.errorCode ?: -1}",
                "Error: $errorDescription (${error?.errorCode ?: -1})",
                rawUrl
            )
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        val sslError = when (error?.primaryError) {
            SslError.SSL_DATE_INVALID -> ""
            SslError.SSL_EXPIRED -> "Сертификат истек"
            SslError.SSL_IDMISMATCH -> ""
            SslError.SSL_INVALID -> ""
            SslError.SSL_NOTYETVALID -> "Сертификат еще не действителен"
            SslError.SSL_UNTRUSTED -> ""
            else -> "Неизвестная SSL ошибка"
        }

        // The frame is inferred by comparing the failing URL with the fragment's current page URL,
        // because this callback receives no request.
        val isMainFrame =
            error?.url == fragment.currentPageUrl

        Timber.logForWeb(
            Log.ERROR,
            data = WebLogData(
                message = "Ошибка SSL: $sslError",
                type = if (isMainFrame) LOG_TYPE_PAGE_LOAD_ERROR else LOG_TYPE_RESOURCE_LOAD_ERROR,
                source = SOURCE_EXTERNAL_WEB_VIEW,
                data = mapOf(
                    "url" to UrlUtils.sanitizeForLogging(error?.url),
                    "errorCode" to error.toString(),
                    "subtype" to "SslError"
                ),
                userAgent = cachedUserAgent
            )
        )

        if (isMainFrame) {
            fragment.showError(
                binding,
                "ssl_${error?.primaryError ?: 0}",
                "SSL Error: $sslError",
                error?.url
            )
        }
        // The handler is cancelled for every SSL error, so the connection is never continued
        // whatever the error type.
        handler?.cancel()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // A finish event for a consumed external scheme only stops the loader, so it neither
        // clears the error state nor shows content nor logs success.
        if (isHandledExternalScheme(url)) {
            Timber.d("ExternalWebView: ignored page finish for handled external scheme: $url")
            fragment.stopLoader(binding)
            fragment.updateBackButton(binding)
            return
        }
        super.onPageFinished(view, url)
        fragment.stopLoader(binding)
        fragment.updateBackButton(binding)
        // Content is shown and the retry flag cleared only after an error-free load; the success
        // log below is written either way.
        if (!fragment.isError) {
            fragment.isRetryingAfterError = false
            fragment.showWebViewContent(binding)
        }
        Timber.logForWeb(
            data = WebLogData(
                message = "Загрузка external WebView завершена",
                type = LOG_TYPE_PAGE_LOAD_SUCCESS,
                source = SOURCE_EXTERNAL_WEB_VIEW,
                data = mapOf("url" to UrlUtils.sanitizeForLogging(url)),
                userAgent = cachedUserAgent
            )
        )
    }

    private fun handleInnerPage(url: String) {
        if (innerPageHandled) return
        Timber.d("ExternalWebView: inner page detected, navigating: $url")
        // A URL that does not convert, such as an http(s) URL routed by
        // shouldRouteTrustedDalreniaUrlToMainWebView, is passed through unchanged.
        val mainWebViewUrl = convertDalreniaWebViewDeeplinkToHttps(url) ?: url
        innerPageHandled = true
        // The flag is set before the callback and dismissal, so a callback fired during dismissal
        // returns early.
        fragment.onInnerPageRequested?.invoke(mainWebViewUrl)
        fragment.dismissAllowingStateLoss()
    }

    /**
     * Returns null unless the URL has the Dalrenia scheme, the web view host and a non-blank path.
     * For example, a base URL ending in "/" is trimmed, then path "/a/b", query "x=1" and fragment
     * "top" give the base followed by "/a/b?x=1#top", with the encoded parts copied unchanged.
     */
    private fun convertDalreniaWebViewDeeplinkToHttps(url: String): String? {
        val uri = runCatching { url.toUri() }.getOrNull() ?: return null
        if (!uri.scheme.equals(DALRENIA_SCHEME, ignoreCase = true) ||
            !uri.host.equals(WEB_VIEW_HOST, ignoreCase = true) ||
            uri.path.isNullOrBlank()
        ) {
            return null
        }
        return buildString {
            append(DebugConfig.baseUrl.trimEnd('/'))
            append(uri.encodedPath.orEmpty())
            uri.encodedQuery?.let { query ->
                append('?')
                append(query)
            }
            uri.encodedFragment?.let { fragment ->
                append('#')
                append(fragment)
            }
        }
    }

    private fun shouldRouteTrustedDalreniaUrlToMainWebView(url: String): Boolean {
        // A URL that cannot be parsed has no scheme and falls to the else branch, so it is never
        // routed.
        val uri = runCatching { url.toUri() }.getOrNull()
        val scheme = uri?.scheme?.lowercase(Locale.ROOT)
        val path = uri?.path.orEmpty()
        return when (scheme) {
            DALRENIA_SCHEME -> convertDalreniaWebViewDeeplinkToHttps(url) != null
            "http", "https" ->
                UrlUtils.isTrusted(url) &&
                    !isInitialExternalWebViewUrl(url) &&
                    !isAllowedExternalDalreniaPath(path)

            else -> false
        }
    }

    /**
     * Scheme and host compare case-insensitively, port and encoded query exactly, and the fragment
     * is ignored; paths are normalised first, so "/a/" matches "/a".
     */
    private fun isInitialExternalWebViewUrl(url: String): Boolean {
        val initialUri = runCatching { initialExternalWebViewUrl.toUri() }.getOrNull()
        val targetUri = runCatching { url.toUri() }.getOrNull()
        return initialUri != null && targetUri != null &&
            initialUri.scheme.equals(targetUri.scheme, ignoreCase = true) &&
            initialUri.host.equals(targetUri.host, ignoreCase = true) &&
            initialUri.port == targetUri.port &&
            initialUri.encodedPath.normalizePath() == targetUri.encodedPath.normalizePath() &&
            initialUri.encodedQuery == targetUri.encodedQuery
    }

    /**
     * Null or empty becomes "/", and trailing slashes are trimmed from longer paths: "/a//"
     * becomes "/a", while "/" stays "/".
     */
    private fun String?.normalizePath(): String {
        val value = this.orEmpty().ifEmpty { "/" }
        return if (value.length > 1) value.trimEnd('/') else value
    }

    /**
     * Matches only the whole path, with or without one trailing slash: an entry "help" matches
     * "/help" and "/help/" but not "/help/x"; blank entries never match.
     */
    private fun isAllowedExternalDalreniaPath(path: String): Boolean {
        return allowDalreniaPaths.any { allowedPath ->
            allowedPath.isNotBlank() &&
                (path == allowedPath.ensureLeadingSlash() ||
                    path == "${allowedPath.ensureLeadingSlash()}/")
        }
    }

    private fun String.ensureLeadingSlash(): String {
        return if (startsWith("/")) this else "/$this"
    }

    /**
     * Only http and https, compared case-insensitively, count as loadable here; every other scheme
     * goes through the external scheme handling.
     */
    private fun canWebViewLoadUrl(url: String): Boolean {
        val scheme = url.toUri().scheme?.lowercase(Locale.ROOT)
        return scheme == "http" || scheme == "https"
    }

    private fun isHandledExternalScheme(url: String?): Boolean {
        return url != null && url == lastExternalSchemeUrl && !canWebViewLoadUrl(url)
    }

    /**
     * Only main-frame URLs are remembered, and a repeat of the same main-frame URL returns before
     * logging, so each is logged once in a row.
     */
    private fun consumeExternalScheme(url: String, isForMainFrame: Boolean = true) {
        if (isForMainFrame) {
            if (lastExternalSchemeUrl == url) return
            lastExternalSchemeUrl = url
        }
        Timber.d(
            "ExternalWebView: consumed unsupported %s scheme: %s",
            if (isForMainFrame) "main-frame" else "subframe",
            url
        )
    }
}
