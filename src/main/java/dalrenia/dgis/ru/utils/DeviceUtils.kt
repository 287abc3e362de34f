/*
 * Gives a device identifier. It prefers the system's ANDROID_ID and otherwise falls back to a UUID
 * kept in private SharedPreferences.
 */
package dalrenia.dgis.ru.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

object DeviceUtils {
    private const val PREFS_NAME = "device_utils"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * The system's ANDROID_ID, or, where the system gives none, a random UUID made once and kept.
     */
    @SuppressLint("HardwareIds")
    fun getSecureDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) return androidId

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The UUID is made only when none is stored. apply() writes it asynchronously, and later
        // calls return the same value.
        return prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }
}
