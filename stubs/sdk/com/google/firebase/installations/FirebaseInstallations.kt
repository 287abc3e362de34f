// Stand-in for Firebase Installations (Google's cloud service): the installation id is made once
// per install and kept, and handed out through a completed Task.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import stubs.InstallIds

class FirebaseInstallations private constructor() {
    val id: Task<String>
        get() = Tasks.forResult(InstallIds.get(InstallIds.application(), "firebase_installation_id"))

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance(): FirebaseInstallations = instance
    }
}
