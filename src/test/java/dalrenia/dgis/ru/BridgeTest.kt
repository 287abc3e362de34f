/*
 * Runs the app under Robolectric and exercises the bridge the way the page would. Each test
 * launches MainActivity and posts JSON messages through the main WebView. It then reads the
 * messages the app sends back, as recorded evaluateJavascript scripts, and checks their type, id,
 * status and payload. The tests also check the side effects: the hidden splash, the MediaStore
 * insert, the bottom sheet, the theme events and the registered network callbacks.
 */
package dalrenia.dgis.ru

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.view.View

import dalrenia.dgis.ru.testing.AppTestSupport
import dalrenia.dgis.ru.ui.fragment.ExternalWebViewBottomSheetFragment
import dalrenia.dgis.ru.utils.DeviceUtils
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest : AppTestSupport() {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * In this test environment notifications are enabled, so permissionState gives "granted". The
     * day theme gives "light". The answer must also carry the __is_native_bridge_message flag.
     */
    @Test
    fun initAnswersWhatThePageNeedsToStart() {
        val webView = launch().get().mainWebView()

        val answer = webView.postFromPage("""{"type":"init","id":"1"}""").single()

        assertEquals("init", answer.getString("type"))
        assertEquals("1", answer.getString("id"))
        assertEquals("success", answer.getString("status"))
        assertTrue(answer.getBoolean("__is_native_bridge_message"))
        val payload = answer.getJSONObject("payload")
        assertTrue(payload.getJSONArray("availableFeatures").toString().contains("\"spayPay\""))
        assertEquals(DeviceUtils.getSecureDeviceId(context), payload.getString("deviceId"))
        assertTrue(payload.getJSONObject("appsFlyer").getString("appsFlyerId").isNotEmpty())
        assertTrue(payload.getJSONObject("mindbox").getString("deviceUUID").isNotEmpty())
        assertEquals("granted", payload.getJSONObject("permissions").getString("notifications"))
        assertEquals("light", payload.getString("theme"))
    }

    /**
     * The splash is visible right after launch. Hiding it is given to settle as its condition, and
     * then it is asserted.
     */
    @Test
    fun readyHidesTheSplash() {
        val activity = launch().get()
        assertTrue(activity.requireViewById<View>(R.id.splash).isShown)

        activity.mainWebView().postFromPage("""{"type":"ready","id":"2"}""")
        settle { !activity.requireViewById<View>(R.id.splash).isShown }

        assertFalse(activity.requireViewById<View>(R.id.splash).isShown)
    }

    /**
     * A valid and an invalid style get one answer each. The invalid one's message is "code:
     * message" with the code INVALID_PARAM.
     */
    @Test
    fun hapticAnswersSuccessForAValidStyleAndErrorForAnInvalidOne() {
        val webView = launch().get().mainWebView()

        val valid = webView.postFromPage("""{"type":"haptic","id":"3","payload":{"type":"impact","style":"heavy"}}""")
        val invalid = webView.postFromPage("""{"type":"haptic","id":"4","payload":{"type":"impact","style":"huge"}}""")

        assertEquals("success", valid.single().getString("status"))
        assertEquals("error", invalid.single().getString("status"))
        assertTrue(invalid.single().getJSONObject("payload").getString("message").contains("INVALID_PARAM"))
    }

    /**
     * A report.txt is created first, so the app must choose report (1).txt. The output stream is
     * registered at the first MediaStore Downloads item, so the written bytes land in the buffer
     * and can be compared with the decoded text.
     */
    @Test
    fun saveFileWritesTheDecodedBytesUnderDownloadsWithAFreeName() {
        val activity = launch().get()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()
        File(downloads, "report.txt").writeText("taken")
        val written = ByteArrayOutputStream()
        val resolver = shadowOf(activity.contentResolver)
        resolver.registerOutputStream(
            android.net.Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"),
            written
        )

        val answer = activity.mainWebView().postFromPage(
            """{"type":"saveFile","id":"5","payload":{"data":"SGVsbG8=","fileName":"report.txt"}}"""
        ).single()

        assertEquals("success", answer.getString("status"))
        assertEquals("report (1).txt", answer.getJSONObject("payload").getString("fileName"))
        assertEquals("Hello", written.toString())
        val inserted = resolver.insertStatements.single().contentValues
        assertEquals("report (1).txt", inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(Environment.DIRECTORY_DOWNLOADS, inserted.getAsString(MediaStore.Downloads.RELATIVE_PATH))
    }

    /**
     * The answer comes when the sheet is requested. idle() then runs the fragment transaction, so
     * the sheet can be found by its tag.
     */
    @Test
    fun openExternalWebViewShowsTheSheet() {
        val activity = launch().get()

        val answer = activity.mainWebView().postFromPage(
            """{"type":"openExternalWebView","id":"6","payload":{"url":"https://partner.example/pay","title":"Оплата"}}"""
        ).single()
        idle()

        assertEquals("success", answer.getString("status"))
        val sheet = activity.webViewFragment().childFragmentManager
            .findFragmentByTag("ExternalWebViewBottomSheet") as ExternalWebViewBottomSheetFragment
        assertTrue(sheet.isAdded)
    }

    /**
     * In this environment spayIsReady answers supported false. An empty orderNumber is refused by
     * the wrapper, and its own message comes back as payload.message.
     */
    @Test
    fun spayPayWithoutOrderNumberAnswersTheWrappersValidationError() {
        val webView = launch().get().mainWebView()
        val ready = webView.postFromPage("""{"type":"spayIsReady","id":"7"}""").single()

        val answer = webView.postFromPage(
            """{"type":"spayPay","id":"8","payload":{"token":"api-key-12345","merchantLogin":"shop","bankInvoiceId":"inv-1","orderNumber":""}}"""
        ).single()

        assertFalse(ready.getJSONObject("payload").getBoolean("supported"))
        assertEquals("error", answer.getString("status"))
        assertEquals("Номер заказа не может быть пустым", answer.getJSONObject("payload").getString("message"))
    }

    @Test
    fun getAdvertisingIdsAnswersBothIds() {
        val webView = launch().get().mainWebView()

        val payload = webView.postFromPage("""{"type":"getAdvertisingIds","id":"9"}""").single().getJSONObject("payload")

        assertTrue(payload.getString("gaid").isNotEmpty())
        assertTrue(payload.getString("oaid").isNotEmpty())
    }

    /**
     * The +night qualifier makes resources resolve to night values during the configuration
     * change. The resulting theme event must have no id and the theme "dark".
     */
    @Test
    fun nightModeChangeSendsTheTheme() {
        val controller = launch()
        val night = Configuration(controller.get().resources.configuration).apply {
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
        }
        RuntimeEnvironment.setQualifiers("+night")

        controller.configurationChange(night)
        settle { controller.get().mainWebView().recorder().scripts.isNotEmpty() }

        val event = controller.get().mainWebView().recorder().scripts.last().toPageMessage()
        assertEquals("theme", event.getString("type"))
        assertFalse(event.has("id"))
        assertEquals("dark", event.getJSONObject("payload").getString("theme"))
    }

    /**
     * The unknown type is echoed in the error, and the answer without a type keeps its id.
     */
    @Test
    fun unknownTypeAndMissingTypeAreAnsweredWithErrors() {
        val webView = launch().get().mainWebView()

        val unknown = webView.postFromPage("""{"type":"teleport","id":"10"}""").single()
        val untyped = webView.postFromPage("""{"id":"11"}""").single()

        assertEquals("error", unknown.getString("status"))
        assertEquals("teleport", unknown.getString("type"))
        assertEquals("error", untyped.getString("status"))
        assertEquals("11", untyped.getString("id"))
    }

    /**
     * Init must register exactly one network callback. The power-save broadcast must produce an
     * androidSysInfo event after the init answer, which is why more than one script is awaited.
     * Removing the WebView fragment must unregister the callback again.
     */
    @Test
    fun monitorsSendChangesAfterInitAndStopOnDestroy() {
        val activity = launch().get()
        val webView = activity.mainWebView()
        webView.postFromPage("""{"type":"init","id":"12"}""")
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        assertEquals(1, connectivity.networkCallbacks.size)

        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        context.sendBroadcast(android.content.Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        settle { webView.recorder().scripts.size > 1 }
        val event = webView.recorder().scripts.last().toPageMessage()
        assertEquals("androidSysInfo", event.getString("type"))
        assertTrue(event.getJSONObject("payload").getJSONObject("android_sys_info")
            .getJSONObject("power").getBoolean("save_mode_enabled"))

        activity.webViewFragment().parentFragmentManager.beginTransaction()
            .remove(activity.webViewFragment()).commitNow()

        assertEquals(0, connectivity.networkCallbacks.size)
    }
}
