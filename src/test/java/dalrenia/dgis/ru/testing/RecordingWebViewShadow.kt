package dalrenia.dgis.ru.testing

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView keeps only the last evaluated script; this one keeps every script, so a
 * test sees each message the bridge sends to the page.
 */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
