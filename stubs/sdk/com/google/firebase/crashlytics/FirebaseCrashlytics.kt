// Stand-in for Firebase Crashlytics (a Google cloud service): keeps the log lines and exceptions
// it is given and writes them to logcat instead of uploading them.
package com.google.firebase.crashlytics

import android.util.Log
import com.google.firebase.Firebase

class FirebaseCrashlytics private constructor() {
    private val lines = mutableListOf<String>()
    private val exceptions = mutableListOf<Throwable>()

    fun log(message: String) {
        synchronized(this) { lines.add(message) }
        Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        synchronized(this) { exceptions.add(throwable) }
        Log.w(TAG, "recorded exception", throwable)
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
