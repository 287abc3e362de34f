package dalrenia.dgis.ru

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.webkit.WebView
import dalrenia.dgis.ru.delegates.BridgeDelegate
import dalrenia.dgis.ru.firebase.RetrofitClient
import dalrenia.dgis.ru.testing.RecordingWebViewShadow
import dalrenia.dgis.ru.ui.MainActivity
import dalrenia.dgis.ru.utils.DebugConfig
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow

/**
 * The start: launches the app as a phone does (the launcher intent to MainActivity), prints what
 * the screen shows, posts each bridge message of the file named by -Dbridge.messages (one JSON a
 * line) to nativeHandler.postMessage as the page would, prints every message the app sends back,
 * and saves a screenshot (-Dscreenshot, default target/screenshot.png). -Dapp.baseUrl points
 * DebugConfig and the push client at a server on this machine, such as stubs/server/StubServer.
 * Run it as the README says; it is no test and `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingWebViewShadow::class])
class AppStart {

    @Test
    fun start() {
        System.getProperty("app.baseUrl")?.takeIf { it.isNotBlank() }?.let { baseUrl ->
            DebugConfig.setTemporaryBaseUrl(baseUrl.trimEnd('/'))
            RetrofitClient.getClient(baseUrl.trimEnd('/') + "/")
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        settle()
        val webView = activity.requireViewById<WebView>(R.id.webView)
        printScreen("after start", activity)

        val recorder = Shadow.extract<RecordingWebViewShadow>(webView)
        var sent = 0
        System.getProperty("bridge.messages")?.takeIf { it.isNotBlank() }?.let { path ->
            val bridge = shadowOf(webView).getJavascriptInterface("nativeHandler") as BridgeDelegate
            File(path).readLines().filter { it.isNotBlank() }.forEach { line ->
                println("page -> app: $line")
                bridge.postMessage(line)
                settle()
                recorder.scripts.drop(sent).forEach { println("app -> page: ${it.removePrefix("window.postMessage(").removeSuffix(", '*')")}") }
                sent = recorder.scripts.size
            }
        }
        printScreen("after the messages", activity)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        settle()
        printScreen("after the 30 s splash deadline", activity)

        val file = File(System.getProperty("screenshot") ?: "target/screenshot.png")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /** Runs the main looper until background work (IO, network) has stopped posting to it. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(20) {
            looper.idle()
            Thread.sleep(100)
        }
        looper.idle()
    }

    private fun printScreen(moment: String, activity: MainActivity) {
        fun shown(id: Int) = activity.findViewById<View>(id)?.isShown == true
        fun text(root: Int, id: Int) =
            activity.requireViewById<View>(root).requireViewById<android.widget.TextView>(id).text
        val webView = shadowOf(activity.requireViewById<WebView>(R.id.webView))
        println("== screen $moment ==")
        println("splash: ${if (shown(R.id.splash)) "shown" else "hidden"}")
        println("page: ${webView.lastLoadedUrl} headers ${webView.lastAdditionalHttpHeaders}")
        if (shown(R.id.topBar)) println("top bar: ${text(R.id.topBar, R.id.topBar_title)}")
        if (shown(R.id.error_content)) {
            println("error screen: ${text(R.id.error_content, R.id.title)} / ${text(R.id.error_content, R.id.subtitle)}")
            println("  button: ${text(R.id.error_content, R.id.retry)}")
            println("  info: ${text(R.id.error_content, R.id.identifies).toString().replace("\n", " | ")}")
            println("  support: ${text(R.id.error_content, R.id.support_text)}")
        }
    }
}
