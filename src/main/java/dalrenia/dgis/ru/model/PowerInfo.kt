/*
 * Holds a single power-saving flag, read from the JSON key save_mode_enabled.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class PowerInfo(
    @SerializedName("save_mode_enabled") val saveModeEnabled: Boolean
)
