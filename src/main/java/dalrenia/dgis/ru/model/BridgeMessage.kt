/*
 * Gson model of a bridge message with a required type and status, and an optional payload and id.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class BridgeMessage(
    @SerializedName("type")
    val type: String,

    @SerializedName("status")
    val status: String,

    @SerializedName("payload")
    val payload: Payload? = null,

    @SerializedName("id")
    val id: String? = null,

    @SerializedName("__is_native_bridge_message")
    val isNativeBridgeMessage: Boolean = true
)
