/*
 * Pairs an active flag with an optional list of proxy entries.
 */
package dalrenia.dgis.ru.model

import com.google.gson.annotations.SerializedName

data class ProxyState(
    @SerializedName("active")  val active:  Boolean,
    @SerializedName("entries") val entries: List<ProxyEntry>? = null
)
