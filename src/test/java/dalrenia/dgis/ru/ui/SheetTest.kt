/*
 * Robolectric tests for the external-page bottom sheet, which is opened the same way the web
 * bridge opens it and then found in the main web view fragment's child fragment manager. Each test
 * drives the sheet's WebViewClient or its dialog's back dispatcher directly, then checks the
 * sheet's own WebView, the main WebView, started intents or the DownloadManager. A sheet that can
 * no longer be found by its tag counts as closed. `open` must run first in every test because it
 * is what sets `activity`.
 */
package dalrenia.dgis.ru.ui

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.ComponentDialog
import dalrenia.dgis.ru.R
import dalrenia.dgis.ru.testing.AppTestSupport
import dalrenia.dgis.ru.testing.pageRequest
import dalrenia.dgis.ru.ui.fragment.BaseBottomSheetFragment
import dalrenia.dgis.ru.ui.fragment.ExternalWebViewBottomSheetFragment
import dalrenia.dgis.ru.utils.DebugConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * shadowOf on WebView, DownloadManager and the activity needs Robolectric's runner, which records
 * loaded URLs, enqueued requests and started activities instead of performing them.
 */
@RunWith(RobolectricTestRunner::class)
class SheetTest : AppTestSupport() {
    /**
     * Set only by open; touching it earlier throws UninitializedPropertyAccessException, and each
     * later open replaces it with a newly launched activity.
     */
    private lateinit var activity: MainActivity

    /** Opens the sheet as the bridge does, through WebViewFragment.openExternalWebView. */
    private fun open(
        url: String,
        title: String = "Партнёр",
        variant: String? = null,
        allowDalreniaPaths: List<String> = emptyList()
    ): ExternalWebViewBottomSheetFragment {
        activity = launch().get()
        activity.webViewFragment().openExternalWebView(url, title, variant, allowDalreniaPaths)
        // The lookup below must find the fragment after this; if it is still missing, the !!
        // throws a NullPointerException.
        idle()
        return sheet()!!
    }

    /**
     * Returns null once the sheet is dismissed, which is how the tests check that it closed; a
     * fragment of another type under this tag would throw ClassCastException.
     */
    private fun sheet() = activity.webViewFragment().childFragmentManager
        .findFragmentByTag("ExternalWebViewBottomSheet") as ExternalWebViewBottomSheetFragment?

    private val ExternalWebViewBottomSheetFragment.webView: WebView
        get() = requireView().requireViewById(R.id.external_web_view)

    /** Navigates the sheet's WebView as a tapped link does; true when the sheet took the link. */
    private fun ExternalWebViewBottomSheetFragment.follow(url: String): Boolean =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, pageRequest(url))

    @Test
    fun sheetLoadsItsUrlWithItsTitle() {
        val sheet = open("https://partner.example/pay", title = "Оплата")

        assertEquals("https://partner.example/pay", shadowOf(sheet.webView).lastLoadedUrl)
        assertEquals("Оплата", sheet.requireView().requireViewById<TextView>(R.id.external_top_bar_title).text.toString())
    }

    @Test
    fun curtainVariantAndTheDefaultGiveTheTwoModes() {
        // Two opens in one test launch two activities; a "curtain" variant gives CURTAIN and a
        // null variant gives FULLSCREEN.
        assertEquals(BaseBottomSheetFragment.Mode.CURTAIN, open("https://partner.example", variant = "curtain").mode)
        assertEquals(BaseBottomSheetFragment.Mode.FULLSCREEN, open("https://partner.example").mode)
    }

    @Test
    fun trustedPageOutsideTheAllowedPathsGoesBackToTheMainWebView() {
        val sheet = open("https://partner.example/pay", allowDalreniaPaths = listOf("/payment/result"))

        // false means the sheet's own WebView keeps the load, because this base-URL path is in the
        // allowed list; "/orders" is not, so the next call takes it.
        assertFalse(sheet.follow("${DebugConfig.baseUrl}/payment/result"))
        assertTrue(sheet.follow("${DebugConfig.baseUrl}/orders"))
        // The hand-off and the dismissal are checked only after queued work has run.
        idle()

        assertEquals("${DebugConfig.baseUrl}/orders", shadowOf(activity.mainWebView()).lastLoadedUrl)
        assertNull(sheet())
    }

    @Test
    fun webViewDeeplinkOpensItsPageInTheMainWebView() {
        val sheet = open("https://partner.example/pay")

        assertTrue(sheet.follow("dalrenia://wv/orders?id=5"))
        idle()

        assertEquals("${DebugConfig.baseUrl}/orders?id=5", shadowOf(activity.mainWebView()).lastLoadedUrl)
        assertNull(sheet())
    }

    @Test
    fun startUrlWithATrailingSlashStaysInTheSheet() {
        val sheet = open("${DebugConfig.baseUrl}/promo/landing")

        // A start URL of ".../promo/landing" and a link to ".../promo/landing/" must count as the
        // same page, so the link stays in the sheet.
        assertFalse(sheet.follow("${DebugConfig.baseUrl}/promo/landing/"))
        idle()

        assertTrue(sheet.isAdded)
    }

    @Test
    fun pdfLinkGoesToDownloadManagerWithTheUserAgentAndCookies() {
        val sheet = open("https://partner.example/docs")
        // The cookie is stored before the link is followed, so the download request can copy it
        // into its Cookie header.
        CookieManager.getInstance().setCookie("https://partner.example/files/offer.pdf", "session=abc")

        assertTrue(sheet.follow("https://partner.example/files/offer.pdf"))

        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://partner.example/files/offer.pdf", request.uri.toString())
        // Header pairs become a map, so a repeated header name keeps only its last value.
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals(sheet.webView.settings.userAgentString, headers["User-Agent"])
        assertEquals("session=abc", headers["Cookie"])
    }

    @Test
    fun httpErrorShowsTheConfiguredErrorAndRetryReloads() {
        val sheet = open("https://partner.example/missing")
        val error = sheet.requireView().requireViewById<View>(R.id.external_error_content)

        // The error callback is called directly, so nothing is fetched; a 404 with reason "Not
        // Found" is expected to show as "HTTP 404: Not Found".
        shadowOf(sheet.webView).webViewClient.onReceivedHttpError(
            sheet.webView,
            pageRequest("https://partner.example/missing"),
            WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        )

        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("Страница не найдена", error.requireViewById<TextView>(R.id.title).text.toString())
        assertEquals("HTTP 404: Not Found", error.requireViewById<TextView>(R.id.error_description).text.toString())
        // This moves lastLoadedUrl away from the failed URL, so the final assertion proves that
        // retry loaded it again and is not just a stale value.
        sheet.webView.loadUrl("about:blank")

        error.requireViewById<View>(R.id.retry).performClick()

        assertEquals("https://partner.example/missing", shadowOf(sheet.webView).lastLoadedUrl)
    }

    @Test
    fun telLinkOpensAChooser() {
        val sheet = open("https://partner.example/contacts")

        assertTrue(sheet.follow("tel:+70000000000"))

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        // The chooser is expected to wrap a DIAL intent rather than start dialling directly.
        assertEquals(Intent.ACTION_DIAL, started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test
    fun backWalksTheSheetHistoryThenClosesIt() {
        val sheet = open("https://partner.example/a")
        val dialog = sheet.requireDialog() as ComponentDialog
        // The shadow only reports history it has been told about, so this makes the first back
        // press go back in the WebView instead of closing the sheet.
        shadowOf(sheet.webView).setCanGoBack(true)

        dialog.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(sheet.webView).goBackInvocations)
        assertTrue(sheet.isAdded)

        shadowOf(sheet.webView).setCanGoBack(false)
        dialog.onBackPressedDispatcher.onBackPressed()
        // The dismissal on the second back press is checked only after queued work has run.
        idle()
        assertNull(sheet())
    }
}
