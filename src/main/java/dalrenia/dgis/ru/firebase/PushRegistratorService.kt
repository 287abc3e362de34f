/*
 * Registers the device with the push server. It fetches the FCM token and installation ID, then
 * builds PushRegistrationData from the device model, the UTC offset and fixed locale and version
 * strings. With an auth token it enqueues one authenticated PUT. Without one it enqueues a DELETE,
 * and PusherCallback enqueues the anonymous PUT once the DELETE gets a response.
 */
package dalrenia.dgis.ru.firebase

import android.os.Build
import java.util.TimeZone
import kotlin.math.abs
import dalrenia.dgis.ru.model.PushRegistrationData
import retrofit2.Call
import timber.log.Timber

class PushRegistratorService(private val fcmClient: FirebaseClient) {

    /**
     * Exceptions from the Firebase lookups or from building the calls are logged and not rethrown.
     */
    suspend fun registerPush(authToken: String?) {
        try {
            val fcmToken = fcmClient.getToken()
            val installationId = fcmClient.getInstallationId()
            Timber.d("installationId: %s", installationId)
            val model = Build.MODEL
            val tz = getTimeZone()
            val regData = PushRegistrationData(
                fcmToken,
                model,
                tz,
                "ru_Ru",
                "1.2.2"
            )
            val firstCall: Call<PushResponse> = if (!authToken.isNullOrEmpty()) {
                Common.retrofitService.putDeviceAuth(
                    installationId,
                    authToken,
                    "dalrenia-android",
                    installationId,
                    regData
                )
            } else {
                Common.retrofitService.deleteDevice(installationId)
            }

            // Without an auth token the device is deleted first and then registered anonymously
            val secondCall = if (authToken.isNullOrEmpty()) {
                Common.retrofitService.putDevice(
                    installationId,
                    "dalrenia-android",
                    installationId,
                    regData
                )
            } else null

            firstCall.enqueue(PusherCallback(secondCall))

        } catch (ex: Exception) {
            Timber.w(ex, "Cant register push client")
        }
    }

    private fun getTimeZone(): String {
        val tz = TimeZone.getDefault()
        val rawOffset = tz.rawOffset
        val hrs = rawOffset / 3600000
        // The raw offset leaves out daylight saving time. For example, -12600000 ms gives hrs -3
        // and mins -30 (-210 % 60), and abs turns this into UTC-03:30.
        val mins = rawOffset / 60000 % 60
        val sign = if (rawOffset >= 0) "+" else "-"
        return String.format("UTC%s%02d:%02d", sign, abs(hrs), abs(mins))
    }
}
