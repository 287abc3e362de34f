/*
 * Gson model that carries the AppsFlyer identifier, which is nullable.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class AppsFlyerData(
    @SerializedName("appsFlyerId")
    val appsFlyerId: String?
)
