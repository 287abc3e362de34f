/*
 * Gson model that holds the Mindbox device UUID, which is nullable.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class MindboxData(
    @SerializedName("deviceUUID")
    val deviceUUID: String?
)
