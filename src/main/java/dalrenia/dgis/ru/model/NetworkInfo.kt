/*
 * Gson model that groups VPN and proxy state, both of them non-null.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class NetworkInfo(
    @SerializedName("vpn")
    val vpn: VpnInfo,

    @SerializedName("proxy")
    val proxy: ProxyState,
)
