/*
 * Wraps the Play in-app review API as a singleton: prepare requests a ReviewInfo, caches it in
 * shared state and reports readiness through a callback, and launchFlow later shows the review
 * using that cached object. launchFlow does nothing until prepare has stored a ReviewInfo. Errors
 * are logged with Timber, and prepare reports them as false rather than throwing.
 */
package dalrenia.dgis.ru.utils.review

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import timber.log.Timber

object ReviewHelper {

    private fun getManager(context: Context): ReviewManager {
        return ReviewManagerFactory.create(context)
    }

    /**
     * Written by prepare's listener and read by launchFlow; once set, prepare skips the request
     * and reports true at once.
     */
    private var reviewInfo: ReviewInfo? = null

    fun prepare(context: Context, onComplete: (Boolean) -> Unit) {
        if (!isAllowed()) {
            onComplete.invoke(false)
            return
        }

        if (reviewInfo != null) {
            onComplete.invoke(true)
            return
        }

        try {
            // The outer catch covers errors while creating the manager or starting the request,
            // while the inner catch covers errors raised when reading the result.
            getManager(context).requestReviewFlow().addOnCompleteListener { task ->
                try {
                    reviewInfo = task.result
                    if (task.isSuccessful) {
                        onComplete.invoke(true)
                    } else {
                        Timber.e(task.exception, "Review prepare failed.")
                        onComplete.invoke(false)
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Review prepare error.")
                    onComplete.invoke(false)
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Review manager error.")
            onComplete.invoke(false)
        }
    }

    fun launchFlow(host: Activity?) {
        if (!isAllowed()) return
        // A missing ReviewInfo or Activity makes this call a silent no-op.
        if (reviewInfo == null || host == null) return

        try {
            getManager(host).launchReviewFlow(host, reviewInfo!!).addOnCompleteListener { _ ->
            }
        } catch (e: Exception) {
            Timber.e(e, "Review flow error.")
        }
    }

    /**
     * Both entry points check this first; false makes prepare report false and launchFlow return.
     */
    private fun isAllowed(): Boolean {
        return true
    }
}
