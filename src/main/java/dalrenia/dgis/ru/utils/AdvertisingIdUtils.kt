/*
 * Fetches advertising identifiers, one from Google Play services and one through the OAID client.
 * Each returns null when the identifier is missing, fails to load, or the user limits ad tracking,
 * so callers never see an exception.
 */
package dalrenia.dgis.ru.utils

import android.content.Context
import com.appsflyer.oaid.OaidClient
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import timber.log.Timber

object AdvertisingIdUtils {

    /**
     * Получает AdvertisingId пользователя (GAID).
     * Возвращает null если AdvertisingId недоступен или отслеживание ограничено.
     */
    fun getGaid(context: Context): String? {
        return try {
            // Any exception from this call is caught below and becomes null, including the one it
            // throws when run on the main thread.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            
            // When tracking is limited, this returns null straight from the function and skips the
            // id.
            if (adInfo.isLimitAdTrackingEnabled) {
                Timber.d("AdvertisingIdUtils: GAID tracking is limited by user")
                return null
            }
            
            val id = adInfo.id
            Timber.d("AdvertisingIdUtils: GAID obtained")
            id
        } catch (e: Exception) {
            Timber.d(e, "AdvertisingIdUtils: GAID not available")
            null
        }
    }

    /**
     * Получает OAID (Open Anonymous Device Identifier).
     * Возвращает null если OAID недоступен или отслеживание ограничено.
     */
    fun getOaid(context: Context): String? {
        return try {
            val oaidInfo = OaidClient(context).fetch()
            
            // A null fetch result skips this check and yields a null id below, so only an explicit
            // true lat flag counts as limited.
            if (oaidInfo?.lat == true) {
                Timber.d("AdvertisingIdUtils: OAID tracking is limited by user")
                return null
            }
            
            val id = oaidInfo?.id
            // This logs whenever no exception occurs, even when oaidInfo or its id is null.
            Timber.d("AdvertisingIdUtils: OAID obtained")
            id
        } catch (e: Exception) {
            Timber.d(e, "AdvertisingIdUtils: OAID not available")
            null
        }
    }
}
