/*
 * Gson model for a permissions object holding one notifications string.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class Permissions(
    @SerializedName("notifications") val notifications: String
)
