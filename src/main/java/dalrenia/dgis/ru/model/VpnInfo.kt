/*
 * Records VPN status as three flags mapped from JSON, plus an optional transport description.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class VpnInfo(
    @SerializedName("active")             val active:          Boolean,
    @SerializedName("has_transport_vpn")  val hasTransportVpn: Boolean,
    @SerializedName("not_vpn_capability") val notVpnCapability:Boolean,
    @SerializedName("vpn_transport_info") val vpnTransportInfo: String? = null
)
