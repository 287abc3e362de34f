package dalrenia.dgis.ru.ui.fragment

import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import dalrenia.dgis.ru.R

/**
 * The support e-mail of the error screen: opens a mailto link, drawn in the link colour without
 * underline.
 */
class EmailClickableSpan(private val linkColor: Int) : ClickableSpan() {

    override fun onClick(widget: View) {
        val email = widget.context.getString(R.string.support_text_email)
        widget.context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
    }

    override fun updateDrawState(drawState: TextPaint) {
        super.updateDrawState(drawState)
        drawState.color = linkColor
        drawState.isUnderlineText = false
    }
}
