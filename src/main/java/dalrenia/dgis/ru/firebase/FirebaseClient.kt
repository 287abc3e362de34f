/*
 * Wraps the Firebase Messaging token and Firebase Installations ID lookups as suspend calls. After
 * the first successful lookup, each value is cached in an instance field. Later calls on the same
 * instance then resume at once, without asking Firebase again.
 */
package dalrenia.dgis.ru.firebase

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

class FirebaseClient {
    private var token: String? = null
    private var installationId: String? = null

    /**
     * When a token is cached, resumes with it. Otherwise it waits for the Firebase task and
     * resumes with the task result, or throws an Exception that wraps the task's failure.
     */
    suspend fun getToken(): String = suspendCoroutine {
        when (token) {
            null -> FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    token = task.result
                    it.resume(token!!)
                } else {
                    Timber.w(task.exception, "Fetching FCM registration token failed")
                    it.resumeWithException(
                        Exception("Fetch FCM registration token failed: ${task.exception}")
                    )
                }
            }
            else -> it.resume(token!!)
        }
    }

    /**
     * Follows the same caching pattern as getToken, but a failed lookup is raised as a plain
     * Throwable rather than an Exception.
     */
    suspend fun getInstallationId(): String = suspendCoroutine {
        when (installationId) {
            null -> FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    installationId = task.result
                    it.resume(installationId!!)
                } else {
                    Timber.e("Unable to get Installation ID")
                    it.resumeWithException(Throwable("fail to fetch InstallationId"))
                }
            }
            else -> it.resume(installationId!!)
        }
    }
}
