/*
 * Runs a JSON message protocol between the page in a WebView and the device. The page's messages
 * arrive on the JavaScript bridge thread and are moved onto the main thread. There they are
 * parsed, logged and dispatched by type to handlers. The handlers answer at once, from a
 * permission, link, SDK or haptic callback, or from a coroutine that does blocking work on the IO
 * dispatcher. Each answer and each unasked event is serialized and run in the page as a
 * window.postMessage script. The network, power-save and screenshot monitors only start on init,
 * and destroy stops them. Destroy also cancels the coroutines and drops any main-thread tasks that
 * have not run yet.
 */
package dalrenia.dgis.ru.delegates

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.NotificationManagerCompat
import cloud.mindbox.mobile_sdk.Mindbox
import com.appsflyer.AppsFlyerLib
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import dalrenia.dgis.ru.R
import dalrenia.dgis.ru.firebase.PushRegistratorService
import dalrenia.dgis.ru.interfaces.IExternalWebViewHandler
import dalrenia.dgis.ru.interfaces.ILinkHandler
import dalrenia.dgis.ru.interfaces.IReadyHandler
import dalrenia.dgis.ru.interfaces.IRequestPermission
import dalrenia.dgis.ru.logging.WebLogData
import dalrenia.dgis.ru.logging.logForWeb
import dalrenia.dgis.ru.model.AndroidSysInfo
import dalrenia.dgis.ru.model.AppsFlyerData
import dalrenia.dgis.ru.model.BridgeMessage
import dalrenia.dgis.ru.model.MindboxData
import dalrenia.dgis.ru.model.NetworkInfo
import dalrenia.dgis.ru.model.Payload
import dalrenia.dgis.ru.model.Permissions
import dalrenia.dgis.ru.model.PowerInfo
import dalrenia.dgis.ru.sdk.SpaySdkWrapper
import dalrenia.dgis.ru.utils.AdvertisingIdUtils
import dalrenia.dgis.ru.utils.DeviceUtils
import dalrenia.dgis.ru.utils.FileUtils
import dalrenia.dgis.ru.utils.HapticFeedbackManager
import dalrenia.dgis.ru.utils.NetworkMonitor
import dalrenia.dgis.ru.utils.NotificationUtils
import dalrenia.dgis.ru.utils.PowerSaveModeMonitor
import dalrenia.dgis.ru.utils.ScreenshotMonitor
import dalrenia.dgis.ru.utils.UrlUtils
import timber.log.Timber

/**
 * The page's side of the app. The page calls nativeHandler.postMessage(json) with
 * {"type", "id", "payload"}; each request with an id is answered once, with the same type and id
 * and status "success" or "error", through window.postMessage. Work runs on the main thread.
 */
open class BridgeDelegate(
    private val webView: WebView,
    private val requestLauncher: IRequestPermission,
    private val linkHandler: ILinkHandler,
    private val readyHandler: IReadyHandler,
    private val externalWebViewHandler: IExternalWebViewHandler,
) : KoinComponent {

    /**
     * The WebView's context is used for the system services, files, the SDK calls and the string
     * resources.
     */
    private val context: Context = webView.context
    /**
     * One Gson instance reads incoming messages and writes outgoing ones. Gson leaves out null
     * fields by default, so an answer without an id has no id key.
     */
    private val gson = Gson()
    /**
     * Every incoming message and every outgoing script goes through this handler. Because of that,
     * destroy can drop them all with one call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the others. The Main
     * dispatcher makes the answers from launch blocks run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * These are resolved from Koin on first use, so they only need Koin to be running by the first
     * message that reaches them.
     */
    private val spaySdkWrapper: SpaySdkWrapper by inject()
    private val pushRegistratorService: PushRegistratorService by inject()

    /**
     * The helpers are created on first use, which can be in init, in an androidSysInfo request or
     * in destroy.
     */
    private val hapticFeedbackManager by lazy { HapticFeedbackManager(context) }
    private val networkMonitor by lazy { NetworkMonitor(context) }
    private val powerSaveModeMonitor by lazy { PowerSaveModeMonitor(context) }
    private val screenshotMonitor by lazy { ScreenshotMonitor(context) }

    @JavascriptInterface
    fun postMessage(json: String) {
        // WebView calls JavascriptInterface methods on a background thread. Posting moves the
        // handling to the main thread and keeps the messages in the order they arrived.
        mainHandler.post { handleMessage(json) }
    }

    private fun handleMessage(json: String) {
        val message = try {
            gson.fromJson(json, BridgeMessage::class.java)
        } catch (e: RuntimeException) {
            Timber.w(e, "Bridge: unreadable message")
            null
        }
        val id = message?.id
        // Gson leaves a missing type null, whatever the Kotlin type says.
        val type: String = message?.type ?: run {
            // The error answer carries an empty type, because there is none to echo. The page can
            // still match it by its id.
            error("", id, "Message type is missing")
            return
        }
        val payload = message?.payload
        Timber.logForWeb(
            data = WebLogData(
                message = "Сообщение от веб-приложения",
                type = LOG_TYPE_BRIDGE_MESSAGE,
                source = SOURCE_BRIDGE,
                data = mapOf("messageType" to type, "id" to id)
            )
        )

        when (type) {
            // Init takes a non-null id, so a missing id is answered with an empty string.
            INIT -> init(id.orEmpty())
            READY -> {
                readyHandler.onReady()
                success(type, id)
            }
            // The answer waits until the permission launcher calls back with the user's result.
            REQUEST_NOTIFICATION_PERMISSION -> requestLauncher.requestNotification { granted ->
                success(type, id, Payload(permissions = Permissions(permissionState(granted))))
            }
            // Success is sent once registerPush returns. If destroy cancels the scope first, no
            // answer is sent.
            REGISTER_PUSH -> scope.launch {
                pushRegistratorService.registerPush(payload?.token)
                success(type, id)
            }
            // The payload's own type, style and kind go to the haptic manager. They are separate
            // from the message type.
            HAPTIC -> haptic(type, id, payload)
            SAVE_FILE -> saveFile(type, id, payload)
            // Both link types share openLink, which picks the in-app browser or the system by
            // comparing the type.
            OPEN_IN_APP_BROWSER, OPEN_IN_SYSTEM -> openLink(type, id, payload?.url)
            OPEN_EXTERNAL_WEB_VIEW -> openExternalWebView(type, id, payload)
            FEEDBACK_STORE -> {
                feedbackStore()
                success(type, id)
            }
            // The SDK's reason is passed to the page as payload.message next to supported.
            SPAY_IS_READY -> spaySdkWrapper.isReadyForSPaySdk { supported, cause ->
                success(type, id, Payload(supported = supported, message = cause))
            }
            SPAY_PAY -> spayPay(type, id, payload)
            GET_ADVERTISING_IDS -> scope.launch {
                // Both advertising ID lookups run on the IO dispatcher. The answer is then built
                // back on Main.
                val (gaid, oaid) = withContext(Dispatchers.IO) {
                    AdvertisingIdUtils.getGaid(context) to AdvertisingIdUtils.getOaid(context)
                }
                success(type, id, Payload(gaid = gaid, oaid = oaid))
            }
            // This answers at once with the current network and power states, without waiting for
            // a change.
            ANDROID_SYS_INFO -> success(
                type,
                id,
                sysInfoPayload(networkMonitor.currentState, powerSaveModeMonitor.getCurrentState())
            )
            else -> error(type, id, "Unknown message type: $type")
        }
    }

    /**
     * Answers with what the page needs to start and starts the network, power-save and
     * screenshot monitors, whose changes are then sent unasked.
     */
    open fun init(id: String) {
        // The monitors start before the answer is built. Their later change events are sent
        // without an id.
        startMonitors()
        val payload = Payload(
            availableFeatures = FEATURES,
            deviceId = DeviceUtils.getSecureDeviceId(context),
            appsFlyer = AppsFlyerData(AppsFlyerLib.getInstance().getAppsFlyerUID(context)),
            mindbox = MindboxData(Mindbox.getDeviceUuid(context)),
            permissions = Permissions(
                permissionState(NotificationManagerCompat.from(context).areNotificationsEnabled())
            ),
            theme = context.getString(R.string.themeName)
        )
        success(INIT, id, payload)
    }

    /**
     * The store review; the fragment's bridge prepares and launches it.
     */
    open fun feedbackStore() {
        Timber.d("Bridge: store review requested")
    }

    /**
     * Tells the page the new theme after a night-mode switch.
     */
    fun updateNightMode(theme: String) {
        sendEvent(THEME, Payload(theme = theme))
    }

    /**
     * Stops the monitors and any work the bridge started.
     */
    fun destroy() {
        networkMonitor.stopMonitoring()
        powerSaveModeMonitor.stopMonitoring()
        screenshotMonitor.stopMonitoring()
        scope.cancel()
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun startMonitors() {
        networkMonitor.startMonitoring { network ->
            mainHandler.post {
                sendEvent(ANDROID_SYS_INFO, sysInfoPayload(network, powerSaveModeMonitor.getCurrentState()))
            }
        }
        powerSaveModeMonitor.startMonitoring { power ->
            sendEvent(ANDROID_SYS_INFO, sysInfoPayload(networkMonitor.currentState, power))
        }
        screenshotMonitor.startMonitoring {
            val capturedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
            sendEvent(SCREENSHOT, Payload(capturedAt = capturedAt, page = UrlUtils.sanitizeForLogging(webView.url)))
        }
    }

    private fun sysInfoPayload(network: NetworkInfo, power: PowerInfo) =
        Payload(androidSysInfo = AndroidSysInfo(network, power))

    private fun haptic(type: String, id: String?, payload: Payload?) {
        // An Error result becomes "code: message". For example, an unknown style gives a message
        // that starts with INVALID_PARAM, as BridgeTest checks.
        when (val result = hapticFeedbackManager.performHapticFeedback(payload?.type, payload?.style, payload?.kind)) {
            is HapticFeedbackManager.HapticResult.Success -> success(type, id)
            is HapticFeedbackManager.HapticResult.Error -> error(type, id, "${result.code}: ${result.message}")
        }
    }

    private fun saveFile(type: String, id: String?, payload: Payload?) {
        val fileName = payload?.fileName
        // Both fields are required, and an empty string counts as missing. Such a request is
        // rejected before any IO starts.
        if (payload?.data.isNullOrEmpty() || fileName.isNullOrEmpty()) {
            error(type, id, "data and fileName are required")
            return
        }
        scope.launch {
            try {
                val saved = withContext(Dispatchers.IO) {
                    // The file is written off the main thread. A null result means nothing was
                    // saved, and second is the name actually used.
                    FileUtils.saveFileInDownloads(context, payload?.data, fileName)
                }
                if (saved == null) {
                    error(type, id, "File could not be saved")
                } else {
                    // The name can differ from the requested one. BridgeTest shows report.txt
                    // becoming report (1).txt when report.txt already exists. That final name is
                    // both shown in the notification and returned.
                    NotificationUtils.showDownloadNotification(context, saved.second)
                    success(type, id, Payload(fileName = saved.second))
                }
            } catch (e: Exception) {
                Timber.e(e, "Bridge: saveFile failed")
                error(type, id, e.message ?: "File could not be saved")
            }
        }
    }

    private fun openLink(type: String, id: String?, url: String?) {
        if (url.isNullOrEmpty()) {
            error(type, id, "url is required")
            return
        }
        // One callback serves both link targets and turns the handler's result into exactly one
        // answer.
        val callback = { ok: Boolean, message: String? ->
            if (ok) success(type, id) else error(type, id, message ?: "Link could not be opened")
        }
        if (type == OPEN_IN_APP_BROWSER) {
            linkHandler.openInAppBrowser(url, callback)
        } else {
            linkHandler.openInSystem(url, callback)
        }
    }

    private fun openExternalWebView(type: String, id: String?, payload: Payload?) {
        val url = payload?.url
        if (url.isNullOrEmpty()) {
            error(type, id, "url is required")
            return
        }
        // The sheet is only requested here. The answer is success as soon as the request is handed
        // off, not once the sheet is shown. A missing title is passed as an empty string and a
        // missing allowDalreniaPaths as an empty list.
        externalWebViewHandler.openExternalWebView(
            url,
            payload?.title.orEmpty(),
            payload?.variant,
            payload?.allowDalreniaPaths.orEmpty()
        )
        success(type, id)
    }

    private fun spayPay(type: String, id: String?, payload: Payload?) {
        // The SDK is handed the WebView's context. When the page gives no language, "ru" is used.
        spaySdkWrapper.makePayment(
            webView.context,
            payload?.token,
            payload?.merchantLogin,
            payload?.bankInvoiceId,
            payload?.language ?: DEFAULT_LANGUAGE,
            payload?.orderNumber
        ) { isError, status, message ->
            if (isError) {
                // When the SDK gives no message, the status is used as the error text.
                error(type, id, message ?: status)
            } else {
                // On success the SDK status goes to payload.result and its message to
                // payload.description.
                success(type, id, Payload(result = status, description = message))
            }
        }
    }

    private fun permissionState(granted: Boolean) = if (granted) GRANTED else DENIED

    /**
     * With a null id, the answer has no id key.
     */
    private fun success(type: String, id: String?, payload: Payload? = null) {
        send(BridgeMessage(type = type, status = STATUS_SUCCESS, payload = payload, id = id))
    }

    private fun error(type: String, id: String?, message: String) {
        // Each error is also written to the web log as a warning, together with its type and id,
        // before it is sent.
        Timber.logForWeb(
            Log.WARN,
            data = WebLogData(
                message = message,
                type = LOG_TYPE_BRIDGE_ERROR,
                source = SOURCE_BRIDGE,
                data = mapOf("messageType" to type, "id" to id)
            )
        )
        send(BridgeMessage(type = type, status = STATUS_ERROR, payload = Payload(message = message), id = id))
    }

    private fun sendEvent(type: String, payload: Payload) {
        // Events carry success but no id, so the page cannot mistake them for the answer to a
        // request.
        send(BridgeMessage(type = type, status = STATUS_SUCCESS, payload = payload))
    }

    /**
     * Each message goes to the page in a main-thread task of its own.
     */
    private fun send(message: BridgeMessage) {
        // The message's JSON becomes an object literal in the script. The '*' target origin lets
        // the page's own listener receive it.
        val script = "window.postMessage(${gson.toJson(message)}, '*')"
        // The script's result is ignored because the callback is null.
        mainHandler.post { webView.evaluateJavascript(script, null) }
    }

    companion object {
        const val INIT = "init"
        const val READY = "ready"
        const val REQUEST_NOTIFICATION_PERMISSION = "requestNotificationPermission"
        const val REGISTER_PUSH = "registerPush"
        const val HAPTIC = "haptic"
        const val SAVE_FILE = "saveFile"
        const val OPEN_IN_APP_BROWSER = "openInAppBrowser"
        const val OPEN_IN_SYSTEM = "openInSystem"
        const val OPEN_EXTERNAL_WEB_VIEW = "openExternalWebView"
        const val FEEDBACK_STORE = "feedbackStore"
        const val SPAY_IS_READY = "spayIsReady"
        const val SPAY_PAY = "spayPay"
        const val GET_ADVERTISING_IDS = "getAdvertisingIds"
        const val ANDROID_SYS_INFO = "androidSysInfo"
        const val SCREENSHOT = "screenshot"
        const val THEME = "theme"

        /**
         * These are sent as availableFeatures on init. The list holds the request types and also
         * the types sent unasked: screenshot and theme, with androidSysInfo being both.
         */
        val FEATURES = listOf(
            INIT, READY, REQUEST_NOTIFICATION_PERMISSION, REGISTER_PUSH, HAPTIC, SAVE_FILE,
            OPEN_IN_APP_BROWSER, OPEN_IN_SYSTEM, OPEN_EXTERNAL_WEB_VIEW, FEEDBACK_STORE,
            SPAY_IS_READY, SPAY_PAY, GET_ADVERTISING_IDS, ANDROID_SYS_INFO, SCREENSHOT, THEME
        )

        private const val STATUS_SUCCESS = "success"
        private const val STATUS_ERROR = "error"
        private const val GRANTED = "granted"
        private const val DENIED = "denied"
        private const val DEFAULT_LANGUAGE = "ru"
        private const val SOURCE_BRIDGE = "bridge"
        private const val LOG_TYPE_BRIDGE_MESSAGE = "BridgeMessage"
        private const val LOG_TYPE_BRIDGE_ERROR = "BridgeError"
    }
}
