package dalrenia.dgis.ru.ui.fragment

import androidx.fragment.app.Fragment
import dalrenia.dgis.ru.utils.review.ReviewHelper

/**
 * Launches the store review on the fragment's activity once preparing it succeeded.
 */
class FeedbackStoreCallback(private val fragment: Fragment) : (Boolean) -> Unit {
    override fun invoke(prepared: Boolean) {
        if (prepared) {
            ReviewHelper.launchFlow(fragment.activity)
        }
    }
}
