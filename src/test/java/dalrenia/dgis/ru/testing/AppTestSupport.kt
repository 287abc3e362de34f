package dalrenia.dgis.ru.testing

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import dalrenia.dgis.ru.R
import dalrenia.dgis.ru.delegates.BridgeDelegate
import dalrenia.dgis.ru.ui.MainActivity
import dalrenia.dgis.ru.ui.fragment.WebViewFragment
import dalrenia.dgis.ru.utils.DebugConfig
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import timber.log.Timber

/**
 * Starts each test with the app as the system starts it, its log backend a local MockWebServer
 * that DebugConfig's temporary base URL points at, and tears Koin and the log trees down after.
 */
@Config(shadows = [RecordingWebViewShadow::class])
abstract class AppTestSupport {
    protected val server = MockWebServer()

    @Before
    fun pointAppAtLocalServer() {
        server.start()
        DebugConfig.setTemporaryBaseUrl(server.url("/").toString().trimEnd('/'))
    }

    @After
    fun tearDownApp() {
        DebugConfig.clearTemporaryBaseUrl()
        Timber.uprootAll()
        stopKoin()
        server.shutdown()
    }

    protected fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val controller = if (intent == null) {
            Robolectric.buildActivity(MainActivity::class.java)
        } else {
            Robolectric.buildActivity(MainActivity::class.java, intent)
        }
        return controller.setup().also { idle() }
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until work on other threads (IO, network) has stopped posting to it. */
    protected fun settle(timeoutMs: Long = 5_000, until: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + timeoutMs
        do {
            idle()
            Thread.sleep(20)
        } while (!until() && System.currentTimeMillis() < deadline)
        idle()
    }

    /** Posts [json] as the page would and returns the messages the app sent back meanwhile. */
    protected fun WebView.postFromPage(json: String, expected: Int = 1): List<JSONObject> {
        val before = recorder().scripts.size
        (shadowOf(this).getJavascriptInterface("nativeHandler") as BridgeDelegate).postMessage(json)
        settle { recorder().scripts.size - before >= expected }
        return recorder().scripts.drop(before).map { it.toPageMessage() }
    }

    protected fun String.toPageMessage(): JSONObject =
        JSONObject(removePrefix("window.postMessage(").removeSuffix(", '*')"))

    protected fun FragmentActivity.webViewFragment(): WebViewFragment =
        supportFragmentManager.findFragmentById(R.id.fragment_container) as WebViewFragment

    protected fun FragmentActivity.mainWebView(): WebView = requireViewById<WebView>(R.id.webView)

    protected fun WebView.recorder(): RecordingWebViewShadow = Shadow.extract<RecordingWebViewShadow>(this)
}
