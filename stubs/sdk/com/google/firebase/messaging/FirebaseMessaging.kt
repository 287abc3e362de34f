// Stand-in for Firebase Cloud Messaging's token source (Google's cloud service): the FCM token is
// made once per install and kept, and handed out through a completed Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import stubs.InstallIds

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(InstallIds.get(InstallIds.application(), "fcm_token"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
