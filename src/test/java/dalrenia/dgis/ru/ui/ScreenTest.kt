/*
 * Drives MainActivity's screen under Robolectric. The tests cover the error panel for failed and
 * timed-out loads, the VPN texts, retry and copy, the top bar for outside pages, handing tel and
 * android-app links to the system, the geolocation fallback from fine to coarse, and back
 * handling. WebView engine callbacks are invoked directly on the shadow's clients, and looper time
 * is advanced by hand.
 */
package dalrenia.dgis.ru.ui

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import android.widget.TextView
import dalrenia.dgis.ru.R
import dalrenia.dgis.ru.testing.AppTestSupport
import dalrenia.dgis.ru.testing.loadError
import dalrenia.dgis.ru.testing.pageRequest
import dalrenia.dgis.ru.ui.common.BaseFragment
import dalrenia.dgis.ru.utils.DebugConfig
import dalrenia.dgis.ru.utils.DeviceUtils
import java.time.Duration
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ScreenTest : AppTestSupport() {

    /**
     * The error texts are looked up inside the error_content container.
     */
    private fun MainActivity.errorText(id: Int): String =
        requireViewById<View>(R.id.error_content).requireViewById<TextView>(id).text.toString()

    private fun MainActivity.errorShown() = requireViewById<View>(R.id.error_content).visibility == View.VISIBLE

    /** Navigates the main WebView as a tapped link does. */
    private fun WebView.follow(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, pageRequest(url))

    @Test
    fun failedMainFrameLoadShowsTheConfiguredErrorWithTheInfoBlock() {
        val activity = launch().get()
        val webView = activity.mainWebView()
        // The query is there so the test can check that the info block shows the URL without it.
        val page = "${DebugConfig.baseUrl}/catalog?query=secret"
        webView.follow(page)

        shadowOf(webView).webViewClient.onReceivedError(webView, pageRequest(page), loadError("net::ERR_INTERNET_DISCONNECTED"))

        assertTrue(activity.errorShown())
        assertEquals("Нет подключения к интернету", activity.errorText(R.id.title))
        assertEquals("Повторить", activity.errorText(R.id.retry))
        val info = activity.errorText(R.id.identifies)
        assertTrue(info.contains("UUID: ${DeviceUtils.getSecureDeviceId(activity)}"))
        // The URL line must end at the path, either followed by a newline or at the end of the
        // text.
        assertTrue(info.contains("URL: ${DebugConfig.baseUrl}/catalog\n") || info.endsWith("URL: ${DebugConfig.baseUrl}/catalog"))
        assertTrue(activity.errorText(R.id.support_text).contains("support@company.example"))
    }

    @Test
    fun errorUnderVpnShowsTheVpnTexts() {
        val activity = launch().get()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance()
        // Gives the active network's capabilities a VPN transport, which switches the error texts.
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
        val webView = activity.mainWebView()

        shadowOf(webView).webViewClient.onReceivedError(
            webView, pageRequest(DebugConfig.baseUrl), loadError("net::ERR_CONNECTION_REFUSED")
        )

        assertEquals("Не удаётся подключиться через VPN", activity.errorText(R.id.title))
        // The description is formatted as "Error: <description> (<code>)", with -2 as loadError's
        // default code.
        assertEquals("Error: net::ERR_CONNECTION_REFUSED (-2)", activity.errorText(R.id.error_description))
    }

    @Test
    fun retryReloadsTheCurrentPageAndCopyPutsTheInfoOnTheClipboard() {
        val activity = launch().get()
        val webView = activity.mainWebView()
        val page = "${DebugConfig.baseUrl}/cart"
        webView.follow(page)
        shadowOf(webView).webViewClient.onReceivedError(webView, pageRequest(page), loadError("net::ERR_TIMED_OUT"))
        // Moving to about:blank after the error proves that retry reloads the page remembered from
        // the failed load, not the WebView's current URL.
        webView.loadUrl("about:blank")

        activity.requireViewById<View>(R.id.copy_error).performClick()
        activity.requireViewById<View>(R.id.retry).performClick()
        // Advances the main looper by one second so that any delayed retry work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith("UUID: "))
        assertTrue(clip.endsWith("Error: net::ERR_TIMED_OUT (-2)"))
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.errorShown())
    }

    @Test
    fun pageThatNeverFinishesShowsTheTimeoutError() {
        val activity = launch().get()
        // The fragment is marked ready before the slow page is followed. With no onPageFinished,
        // 30 s of looper time must bring up the timeout error.
        activity.webViewFragment().onReady()
        activity.mainWebView().follow("${DebugConfig.baseUrl}/slow")

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

        assertTrue(activity.errorShown())
        assertEquals("Страница загружается слишком долго", activity.errorText(R.id.title))
    }

    @Test
    fun outsidePagesShowTheTopBarAndCloseStepsBackPastThem() {
        val activity = launch().get()
        val webView = activity.mainWebView()
        val client = shadowOf(webView).webViewClient
        // Loads the home page, then two outside pages. Each gets a history entry and an
        // onPageFinished callback.
        for (url in listOf("${DebugConfig.baseUrl}/home", "https://partner.example/a", "https://partner.example/b")) {
            webView.loadUrl(url)
            shadowOf(webView).pushEntryToHistory(url)
            client.onPageFinished(webView, url)
        }

        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.topBar).visibility)
        // The top bar title is the outside page's host.
        assertEquals("partner.example", activity.requireViewById<TextView>(R.id.topBar_title).text.toString())

        activity.requireViewById<View>(R.id.close_button).performClick()
        idle()
        // go(-2) steps back over both outside entries to the app's own page.
        assertEquals("window.history.go(-2)", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun telAndAndroidAppLinksGoToTheSystem() {
        val activity = launch().get()
        val webView = activity.mainWebView()
        val app = RuntimeEnvironment.getApplication()
        val target = Uri.parse("android-app://com.example.maps/https/maps.example/route")
        // Installs the package and a resolver entry, so the https URL inside the android-app link
        // resolves to that package.
        shadowOf(app.packageManager).installPackage(
            android.content.pm.PackageInfo().apply { packageName = "com.example.maps" }
        )
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/route")).setPackage("com.example.maps"),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.example.maps"; name = "Maps" }
            }
        )

        webView.follow("tel:+70000000000")
        val dial = shadowOf(activity).nextStartedActivity
        webView.follow(target.toString())
        val maps = shadowOf(activity).nextStartedActivity

        // The tel link is wrapped in a chooser whose EXTRA_INTENT is a DIAL intent.
        assertEquals(Intent.ACTION_CHOOSER, dial.action)
        assertEquals(Intent.ACTION_DIAL, (dial.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.action)
        assertEquals("com.example.maps", maps.`package`)
        // The android-app link becomes a VIEW of its embedded https URL, aimed at the named
        // package.
        assertEquals(Uri.parse("https://maps.example/route"), maps.data)
    }

    /** Answers a permission request as the system does, through the activity's dispatch. */
    private fun MainActivity.answerPermissionRequest(requestCode: Int, permissions: Array<String>, result: Int) {
        // The extras carry the names and results that Activity's dispatch reads.
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
        // Calls Activity's private dispatchRequestPermissionsResult through reflection, the same
        // path a system result takes.
        android.app.Activity::class.java
            .getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(this, requestCode, data)
    }

    @Test
    fun refusedFineLocationThenGrantedCoarseAnswersThePromptWithTrue() {
        val activity = launch().get()
        val webView = activity.mainWebView()
        var answer: Boolean? = null
        val prompt = GeolocationPermissions.Callback { _, allow, _ -> answer = allow }

        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://app.example", prompt)
        val fine = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, fine.requestedPermissions.single())
        // Denying fine location must make the app ask for coarse location next.
        activity.answerPermissionRequest(fine.requestCode, fine.requestedPermissions, PackageManager.PERMISSION_DENIED)
        idle()

        val coarse = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, coarse.requestedPermissions.single())
        // Granting in the shadow makes later permission checks agree with the result sent below.
        shadowOf(activity.application as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.answerPermissionRequest(coarse.requestCode, coarse.requestedPermissions, PackageManager.PERMISSION_GRANTED)
        idle()

        assertEquals(true, answer)
    }

    /** A screen that takes back presses and leaves them to BaseFragment. */
    class PlainBackFragment : BaseFragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            View(inflater.context)

        /**
         * Registers BaseFragment's back callback once the view exists.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) = addOnBackPressedCallback()
    }

    @Test
    fun backCallbacksLeaveWithTheirFragmentAndPassBackOn() {
        val activity = launch().get()
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, PlainBackFragment()).commitNow()

        activity.onBackPressedDispatcher.onBackPressed()

        // With no WebView history involved, BaseFragment's callback passes the press on and the
        // activity finishes.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWalksWebViewHistoryBeforeLeaving() {
        val activity = launch().get()
        val webView = shadowOf(activity.mainWebView())
        // While the WebView can go back, a back press calls goBack instead of finishing.
        webView.setCanGoBack(true)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        webView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // The count stays at 1, showing that this press skipped goBack and finished the activity.
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
