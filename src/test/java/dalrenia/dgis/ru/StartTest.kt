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
        val activity = launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get()

        assertNotNull(activity.webViewFragment())
        val webView = shadowOf(activity.mainWebView())
        assertEquals(DebugConfig.baseUrl, webView.lastLoadedUrl)
        assertEquals(
            DeviceUtils.getSecureDeviceId(activity),
            webView.lastAdditionalHttpHeaders["x-set-device-id"]
        )
    }
}
