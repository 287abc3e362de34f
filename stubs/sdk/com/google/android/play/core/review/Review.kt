// Stand-in for Play in-app review (Google Play's service): the manager prepares a ReviewInfo and
// completes the flow for the activity it is given, with no Play dialog.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ReviewInfo internal constructor(val packageName: String)

class ReviewManager internal constructor(private val context: Context) {

    fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forResult(ReviewInfo(context.packageName))

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> {
        Log.i("ReviewManager", "review flow for ${reviewInfo.packageName} in ${activity.localClassName}")
        return Tasks.forResult(null)
    }
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = ReviewManager(context.applicationContext)
}
