/*
 * Drives the WebView of a WebViewFragment by deciding how each navigation is handled, watching
 * page loads and reporting their outcome. Web links are reloaded in place after per-page state is
 * reset and a load timeout is armed, while phone, mail, SMS, android-app and other links are
 * handed to intents or the fragment. Error callbacks and the timeout write to state shared with
 * the fragment (isError, currentPageUrl, error content) and cancel the pending timeout.
 * onPageFinished then swaps between the page and the error view, updates the top bar, saves
 * cookies and logs one success entry per page.
 */
package dalrenia.dgis.ru.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.net.toUri

import java.net.HttpURLConnection

import dalrenia.dgis.ru.logging.WebLogData
import dalrenia.dgis.ru.logging.logForWeb
import dalrenia.dgis.ru.ui.fragment.WebViewFragment.Companion.LOG_TYPE_PAGE_LOAD_ERROR
import dalrenia.dgis.ru.ui.fragment.WebViewFragment.Companion.LOG_TYPE_PAGE_LOAD_SUCCESS
import dalrenia.dgis.ru.ui.fragment.WebViewFragment.Companion.LOG_TYPE_PLATFORM_LOG
import dalrenia.dgis.ru.ui.fragment.WebViewFragment.Companion.LOG_TYPE_RESOURCE_LOAD_ERROR
import dalrenia.dgis.ru.ui.fragment.WebViewFragment.Companion.PAGE_LOAD_TIMEOUT
import dalrenia.dgis.ru.ui.fragment.WebViewFragment.Companion.SOURCE_WEB_VIEW
import dalrenia.dgis.ru.utils.UrlUtils

import timber.log.Timber

/**
 * Holds per-page load state in its own fields and shares isError and currentPageUrl with the
 * fragment, so both must be reset together whenever a new page starts.
 */
class MyWebViewClient(
    private val webViewFragment: WebViewFragment
) : WebViewClient() {

    /**
     * Stays true until the first success entry is logged, so the first finished page counts as
     * loaded even if its progress is below 100.
     */
    private var firstLoad = true
    /**
     * Status code of the last main-frame HTTP error, or 0; it is reported in the next success
     * entry and then reset.
     */
    private var httpError = 0
    /**
     * The handler and runnable are set together by startPageLoadTimeout and cleared together by
     * cancelPageLoadTimeout, so at most one timeout is tracked at a time.
     */
    private var pageLoadTimeoutHandler: Handler? = null
    private var pageLoadTimeoutRunnable: Runnable? = null
    /**
     * Prevents a second success entry, and stops the timeout from firing, once the current page
     * has been logged as loaded.
     */
    private var pageLoadLogged = false
    /**
     * Read once at construction; error and success entries use this value, while the timeout entry
     * reads the current user agent instead.
     */
    private val cachedUserAgent = webViewFragment.binding.webView.settings.userAgentString

    /**
     * Returns true on every path, so the WebView never continues a navigation by itself; web links
     * are reloaded through loadUrl and all other schemes leave the WebView.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Timber.d("shouldOverrideUrlLoading: url=%s, scheme=%s",
            request?.url, request?.url?.scheme)
        val scheme = request?.url?.scheme?.lowercase()

        when (scheme) {
            "http", "https" -> {
                // The current load is stopped and the timeout is cancelled before the state is
                // reset, so a late callback from the old page cannot match the new currentPageUrl.
                view?.stopLoading()
                val url = request?.url?.toString()
                // Пробрасываем событие в webViewFragment для аналитики
                cancelPageLoadTimeout()
                webViewFragment.isError = false
                pageLoadLogged = false  // Сбрасываем флаг для новой страницы
                webViewFragment.currentPageUrl = url
                // A null URL arms no timeout, because startPageLoadTimeout returns early, and is
                // loaded as an empty string.
                startPageLoadTimeout(url)
                webViewFragment.logPageLoadStart(url)
                view?.loadUrl(url ?: "")
                return true // Указываем, что URL обработан
            }

            "tel" -> {
                // Создаем Intent для звонка
                val callIntent = Intent(
                    Intent.ACTION_DIAL, request!!.url.toString().toUri()
                )
                // A chooser is shown instead of the dial intent directly, so the user picks the
                // app each time.
                webViewFragment.startActivity(
                    Intent.createChooser(
                        callIntent,
                        "Call support"
                    )
                )
                return true // Возвращаем true, так как мы обрабатываем URL
            }

            "mailto" -> {
                // Создаем Intent для отправки электронной почты
                val mailIntent = Intent(
                    Intent.ACTION_SENDTO, request!!.url.toString()
                    .toUri()
                )
                webViewFragment.startActivity(
                    Intent.createChooser(
                        mailIntent,
                        "Send email"
                    )
                )
                return true // Возвращаем true, так как мы обрабатываем URL
            }

            "sms", "smsto" -> {
                // Создаем Intent для отправки СМС
                val smsIntent = Intent(Intent.ACTION_SENDTO, request!!.url.toString()
                    .toUri())
                webViewFragment.startActivity(
                    Intent.createChooser(
                        smsIntent,
                        "Send SMS"
                    )
                )
                return true // Возвращаем true, так как мы обрабатываем URL
            }

            "android-app" -> {
                // Обрабатываем android-app: URL через handleAndroidAppLink
                webViewFragment.handleAndroidAppLink(request!!.url.toString())
                return true // Возвращаем true, так как мы обрабатываем URL
            }
        }

        // Для остальных ссылок (например, content://, file://, app:// и т.д.) пытаемся открыть через Intent.ACTION_VIEW
        try {
            // Any remaining scheme, such as content: or file:, goes to whatever app claims it; if
            // no app does, startActivity throws, and the catch below shows a toast instead of
            // loading the link in the WebView.
            val intent = Intent(Intent.ACTION_VIEW, request?.url)
            webViewFragment.startActivity(intent)
            return true
        } catch (e: Exception) {
            Timber.e(
                e,
                "Failed to open non-HTTP/HTTPS URL: %s",
                request?.url
            )
            Toast.makeText(
                webViewFragment.requireContext(),
                "Не удалось открыть ссылку",
                Toast.LENGTH_SHORT
            ).show()
            return true
        }
    }

    /**
     * The runnable captures this url, so when it fires it can tell whether the user is still on
     * the same page.
     */
    private fun startPageLoadTimeout(url: String?) {
        if (url.isNullOrEmpty()) return

        pageLoadTimeoutHandler = Handler(Looper.getMainLooper())
        // It acts only if no success was logged, currentPageUrl is unchanged and no error is
        // showing. In that case it logs the timeout, fills the error content, sets isError and
        // stops the load, so a later onPageFinished shows the error view.
        pageLoadTimeoutRunnable = Runnable {
            // Проверяем, что страница ещё не загружена и мы всё ещё на той же странице
            if (!pageLoadLogged && url == webViewFragment.currentPageUrl && !webViewFragment.isError) {
                Timber.logForWeb(
                    Log.ERROR, data = WebLogData(
                        message = "Превышен таймаут загрузки страницы",
                        type = LOG_TYPE_PAGE_LOAD_ERROR,
                        source = SOURCE_WEB_VIEW,
                        data = mapOf(
                            "url" to url,
                            "timeoutMs" to PAGE_LOAD_TIMEOUT,
                            "subtype" to "PageLoadTimeout"
                        )
                    , userAgent = webViewFragment.binding.webView.settings.userAgentString)
                )
                // The message gives the delay in whole seconds by integer division; for example, a
                // delay of 15000 ms reads as 15.
                webViewFragment.fillError(
                    "timeout",
                    "Превышен таймаут загрузки страницы (${PAGE_LOAD_TIMEOUT / 1000} сек)",
                    url
                )
                webViewFragment.isError = true
                webViewFragment.binding.webView.stopLoading()
            }
        }
        pageLoadTimeoutHandler?.postDelayed(pageLoadTimeoutRunnable!!, PAGE_LOAD_TIMEOUT)
    }

    /**
     * Removes any pending timeout and clears both fields, so calling it again, or calling it when
     * no timeout is armed, does nothing.
     */
    fun cancelPageLoadTimeout() {
        pageLoadTimeoutRunnable?.let {
            pageLoadTimeoutHandler?.removeCallbacks(it)
        }
        pageLoadTimeoutRunnable = null
        pageLoadTimeoutHandler = null
    }

    override fun onReceivedHttpError(
        view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?
    ) {
        Timber.d(
            "onReceivedHttpError: statusCode=%d, url=%s",
            errorResponse?.statusCode,
            UrlUtils.sanitizeForLogging(request?.url?.toString())
        )

        // Only main-frame responses are recorded; failed images or scripts do not change the
        // status code reported for the page.
        if (request!= null && request.isForMainFrame) {
            httpError = errorResponse?.statusCode ?: 0
        }

        // Recording the status does not set isError, so a page with, for example, a 404 still
        // finishes as loaded and its success entry carries 404 instead of 200.
        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedError(
        view: WebView?, request: WebResourceRequest?, error: WebResourceError?
    ) {
        Timber.d("onReceivedError: %s", error?.description)

        // Once isError is set, later errors are neither logged nor shown until a new navigation
        // clears the flag in shouldOverrideUrlLoading.
        if (!webViewFragment.isError) {

            // Если ошибка главного фрейма пришла не для текущего URL, игнорируем
            if (view?.url != request?.url.toString() && webViewFragment.currentPageUrl != request?.url.toString() && (request?.isForMainFrame == true)) {
                return
            }

            // Maps the WebViewClient error codes to readable messages; unknown codes fall back to
            // the raw number, such as "Ошибка -20".
            val errorMessage = when (error?.errorCode) {
                ERROR_AUTHENTICATION -> "Ошибка аутентификации"
                ERROR_BAD_URL -> "Неправильный URL"
                ERROR_CONNECT -> "Ошибка подключения"
                ERROR_FAILED_SSL_HANDSHAKE -> "Ошибка SSL"
                ERROR_FILE -> "Ошибка файла"
                ERROR_FILE_NOT_FOUND -> "Файл не найден"
                ERROR_HOST_LOOKUP -> "Ошибка DNS"
                ERROR_IO -> "Ошибка ввода-вывода"
                ERROR_PROXY_AUTHENTICATION -> "Ошибка прокси-аутентификации"
                ERROR_REDIRECT_LOOP -> "Слишком много редиректов"
                ERROR_TIMEOUT -> "Таймаут соединения"
                ERROR_TOO_MANY_REQUESTS -> "Слишком много запросов"
                ERROR_UNKNOWN -> "Неизвестная ошибка"
                ERROR_UNSUPPORTED_AUTH_SCHEME -> "Неподдерживаемая схема аутентификации"
                ERROR_UNSUPPORTED_SCHEME -> "Неподдерживаемая схема URL"
                else -> "Ошибка ${error?.errorCode}"
            }

            // Every error that gets this far is logged, main-frame errors as page load errors and
            // subresource errors as resource load errors.
            Timber.logForWeb(
                Log.ERROR, data = WebLogData(
                    message = errorMessage,
                    type = if (request?.isForMainFrame == true) LOG_TYPE_PAGE_LOAD_ERROR else LOG_TYPE_RESOURCE_LOAD_ERROR,
                    source = SOURCE_WEB_VIEW,
                    data = buildMap {
                        put("url", UrlUtils.sanitizeForLogging(request?.url?.toString()))
                        put("errorCode", error?.errorCode)
                        put("error", error?.description)
                        // The subtype is added only for subresource errors; when request is null,
                        // neither this nor the main-frame branch applies.
                        if (request?.isForMainFrame == false) put("subtype", "WebResourceError")
                    },
                    userAgent = cachedUserAgent
                )
            )

            // Обрабатываем только ошибки главного фрейма
            if (request?.isForMainFrame == true) {
                webViewFragment.binding.webView.stopLoading()
                error?.let {
                    // The title is the text after the last colon, so "net::ERR_NAME_NOT_RESOLVED"
                    // becomes "ERR_NAME_NOT_RESOLVED"; a description without a colon is used
                    // whole.
                    webViewFragment.fillError(
                        it.description.toString().substringAfterLast(":"),
                        "Error: ${it.description} (${it.errorCode})",
                        request.url.toString()
                    )
                }
                webViewFragment.isError = true

                // Отменяем таймаут, так как произошла ошибка
                cancelPageLoadTimeout()
            }
        }
    }

    /**
     * An error counts as main-frame only when its URL exactly equals currentPageUrl; any other URL
     * is logged as a resource error and shows no error view.
     */
    override fun onReceivedSslError(
        view: WebView?, handler: SslErrorHandler?, error: SslError?
    ) {
        val errorType = when (error?.primaryError) {
            SslError.SSL_DATE_INVALID -> "Недействительная дата"
            SslError.SSL_EXPIRED -> "Сертификат истек"
            SslError.SSL_IDMISMATCH -> "Несоответствие домена"
            SslError.SSL_INVALID -> "Недействительный сертификат"
            SslError.SSL_NOTYETVALID -> "Сертификат еще не действителен"
            SslError.SSL_UNTRUSTED -> "Ненадежный сертификат"
            else -> "Неизвестная SSL ошибка"
        }

        // Проверяем, относится ли ошибка к текущей странице
        val isForMainFrame = error?.url == webViewFragment.currentPageUrl

        Timber.logForWeb(
            Log.ERROR, data = WebLogData(
                message = "Ошибка SSL: $errorType",
                type = if (isForMainFrame) LOG_TYPE_PAGE_LOAD_ERROR else LOG_TYPE_RESOURCE_LOAD_ERROR,
                source = SOURCE_WEB_VIEW,
                data = mapOf(
                    "url" to UrlUtils.sanitizeForLogging(error?.url),
                    "errorCode" to error.toString(),
                    "subtype" to "SslError"
                ),
                userAgent = cachedUserAgent
            )
        )

        // Обрабатываем только ошибки главного фрейма
        if (isForMainFrame) {
            webViewFragment.isError = true
            webViewFragment.fillError(
                errorType,
                "SSL Error: $errorType",
                error?.url
            )

            // Отменяем таймаут, так как произошла ошибка
            cancelPageLoadTimeout()
        }

        // The request is cancelled for every SSL error, main-frame or not, so no certificate error
        // is ever continued past.
        handler?.cancel()
    }

    /**
     * Catches navigations that did not pass through shouldOverrideUrlLoading, such as loads
     * started by the fragment or redirects, so the success log and timeout checks follow the new
     * URL.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // Логируем начало загрузки страницы только если это новая страница
        if (url != webViewFragment.currentPageUrl) {
            pageLoadLogged = false  // Сбрасываем флаг для новой страницы
            webViewFragment.currentPageUrl = url
            webViewFragment.logPageLoadStart(url)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Timber.d("onPageFinished: %s, %d", url, view?.progress)

        // Так как для разных загрузок разные уровни прогресса, то логировать завершение прогресса будем только для того url который запустил прогресс
        if (view?.url != url.toString()) {
            Timber.d("Игнорируем onPageFinished для пропущенного URL: %s", url)
            return // игнорируем эту страницу
        }

        // The timeout is cancelled for every finish of the shown URL, even one that is not logged
        // as a success below.
        cancelPageLoadTimeout()
        webViewFragment.binding.webView.visibility = if (webViewFragment.isError)
            View.GONE else View.VISIBLE
        webViewFragment.binding.errorContent.root.visibility = if (webViewFragment.isError)
            View.VISIBLE else View.GONE

        // Success handling needs no error and either full progress or the first load, so a finish
        // callback that comes before progress reaches 100 does nothing more here.
        if (!webViewFragment.isError && ((view?.progress ?: 0) >= 100 || firstLoad)) {
            // clearHistory is a one-shot flag; it is reset before the history is cleared, so only
            // this load drops the back stack.
            if (webViewFragment.clearHistory) {
                webViewFragment.clearHistory = false
                webViewFragment.binding.webView.clearHistory()
            }
            // Включаем приём куки и сохраняем их
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            CookieManager.getInstance().acceptCookie()
            CookieManager.getInstance().flush()
            if (webViewFragment.viewModel.isInnerPage(url)) {
                webViewFragment.binding.topBar.visibility = View.GONE
            } else {
                webViewFragment.binding.topBarTitle.text = Uri.parse(url).host.toString()
                webViewFragment.binding.topBar.visibility = View.VISIBLE
            }

            // Логируем успешную загрузку только один раз на страницу
            if (!pageLoadLogged && url == webViewFragment.currentPageUrl) {
                pageLoadLogged = true
                Timber.logForWeb(
                    data = WebLogData(
                        message = "Загрузка страницы завершена",
                        type = LOG_TYPE_PAGE_LOAD_SUCCESS,
                        source = SOURCE_WEB_VIEW,
                        data = mapOf(
                            "url" to url,
                            "statusCode" to (if (this.httpError == 0) HttpURLConnection.HTTP_OK else this.httpError)
                        ),
                        userAgent = cachedUserAgent
                    )
                )
                this.httpError = 0
                firstLoad = false
            }
        }

    }

    /**
     * Logs the host and realm, then answers the challenge with fixed credentials, so the user is
     * never shown an auth prompt.
     */
    override fun onReceivedHttpAuthRequest(
        view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?
    ) {
        Timber.logForWeb(data = WebLogData(
            message = "Запрос HTTP авторизации",
            type = LOG_TYPE_PLATFORM_LOG,
            source = SOURCE_WEB_VIEW,
            data = mapOf(
                "host" to host,
                "realm" to realm
            ),
            userAgent = cachedUserAgent
        ))
        handler?.proceed("HTTP_AUTH_USERNAME_PLACEHOLDER", "HTTP_AUTH_PASSWORD_PLACEHOLDER") // Передаём логин и пароль
    }

}
