/*
 * Gson model for the MyTracker instance id, which is declared non-null.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class MyTrackerData(
    @SerializedName("instanceId")
    val instanceId: String
)
