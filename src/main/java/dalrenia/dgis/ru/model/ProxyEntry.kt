/*
 * Describes one proxy by source, protocol, host, port and port category; the @SerializedName
 * annotations tie snake_case JSON keys to camelCase properties.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class ProxyEntry(
    @SerializedName("source")        val source:       String,
    @SerializedName("protocol")      val protocol:     String,
    @SerializedName("host")          val host:         String,
    @SerializedName("port")          val port:         Int,
    @SerializedName("port_category") val portCategory: String
)
