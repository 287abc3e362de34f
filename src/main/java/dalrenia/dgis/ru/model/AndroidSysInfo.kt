/*
 * Gson-mapped snapshot that pairs the device's network state and power state.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class AndroidSysInfo(
    @SerializedName("network")
    val network: NetworkInfo,

    @SerializedName("power")
    val power: PowerInfo,
)
