package dalrenia.dgis.ru.firebase

import com.google.gson.annotations.SerializedName

/**
 * The push server's answer to a device registration or removal.
 */
data class PushResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("appInstanceId") val appInstanceId: String? = null
)
