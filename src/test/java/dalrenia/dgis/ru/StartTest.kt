/*
 * Checks how MainActivity starts under Robolectric: what its WebView loads first and with which
 * device header, how VIEW intents deliver links, that the device id stays stable, and how
 * DebugConfig's temporary base URL replaces the default. Each test inherits AppTestSupport, which
 * points the temporary base URL at its local MockWebServer before the test and clears it
 * afterwards. Until a test clears it itself, DebugConfig.baseUrl is therefore that server's
 * address.
 */
package dalrenia.dgis.ru

import android.content.Intent
import android.net.Uri
import dalrenia.dgis.ru.testing.AppTestSupport
import dalrenia.dgis.ru.utils.DebugConfig
import dalrenia.dgis.ru.utils.DeviceUtils
import dalrenia.dgis.ru.utils.UrlUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport() {

    @Test
    fun launcherStartLoadsTheBaseUrlWithTheDeviceHeader() {
        // A MAIN intent with the LAUNCHER category is what the home screen sends. launch runs
        // setup and idles the main looper, so the first load has happened by the time get returns.
        val activity = launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get()

        assertNotNull(activity.webViewFragment())
        val webView = shadowOf(activity.mainWebView())
        assertEquals(DebugConfig.baseUrl, webView.lastLoadedUrl)
        // The header must carry the same id that DeviceUtils gives for this activity. A missing
        // header reads as null and fails the comparison.
        assertEquals(
            DeviceUtils.getSecureDeviceId(activity),
            webView.lastAdditionalHttpHeaders["x-set-device-id"]
        )
    }

    @Test
    fun viewIntentsLoadTheirLinkOnce() {
        val first = "${DebugConfig.baseUrl}/orders/1"
        val second = "${DebugConfig.baseUrl}/orders/2"
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse(first)))
        assertEquals(first, shadowOf(controller.get().mainWebView()).lastLoadedUrl)

        // newIntent hands the second link to the running activity instead of creating a new one.
        // idle() runs whatever that posts to the main looper.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(second)))
        idle()
        assertEquals(second, shadowOf(controller.get().mainWebView()).lastLoadedUrl)

        controller.recreate()
        idle()
        // After recreate, the new WebView has loaded no URL at all. A link that was already
        // handled is not loaded again, and the base URL is not loaded either.
        assertEquals(null, shadowOf(controller.get().mainWebView()).lastLoadedUrl)
    }

    @Test
    fun deviceIdIsKeptAcrossCalls() {
        val context = RuntimeEnvironment.getApplication()

        assertEquals(DeviceUtils.getSecureDeviceId(context), DeviceUtils.getSecureDeviceId(context))
    }

    @Test
    fun temporaryBaseUrlReplacesTheDefaultUntilCleared() {
        val context = RuntimeEnvironment.getApplication()
        // Captured before init, while the temporary URL from AppTestSupport is still set.
        val local = DebugConfig.baseUrl
        DebugConfig.init(context)

        assertTrue(DebugConfig.hasCustomBaseUrl())
        assertEquals(local, DebugConfig.baseUrl)
        // The test expects isTrusted to accept a path under the temporary base and to reject the
        // default host while the temporary base is active.
        assertTrue(UrlUtils.isTrusted("$local/profile"))
        assertFalse(UrlUtils.isTrusted("https://app.example/profile"))

        DebugConfig.clearTemporaryBaseUrl()
        // init runs again after clearing, so the default base URL comes back and a later launch
        // loads it.
        DebugConfig.init(context)

        assertFalse(DebugConfig.hasCustomBaseUrl())
        assertEquals("https://app.example", DebugConfig.baseUrl)
        assertTrue(UrlUtils.isTrusted("https://app.example/profile"))
        val activity = launch().get()
        assertEquals("https://app.example", shadowOf(activity.mainWebView()).lastLoadedUrl)
    }
}
