/*
 * Reports whether the active network is a VPN and which proxies are configured, and can push
 * changes in that report to a callback. Each read of currentState builds a new NetworkInfo. It
 * combines VPN details from the active network's capabilities with proxy entries taken from JVM
 * system properties, the global HTTP proxy setting and the network's link properties.
 * startMonitoring registers a default-network callback whose events recompute the state and notify
 * only when its string form differs from the last one seen. startMonitoring calls stopMonitoring
 * first, so at most one callback is registered at a time.
 */
package dalrenia.dgis.ru.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import dalrenia.dgis.ru.model.NetworkInfo
import dalrenia.dgis.ru.model.ProxyEntry
import dalrenia.dgis.ru.model.ProxyState
import dalrenia.dgis.ru.model.VpnInfo
import timber.log.Timber

class NetworkMonitor(private val context: Context) {

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Non-null only while a callback is registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Change detection compares NetworkInfo.toString() values, so two states with equal strings
     * count as unchanged.
     */
    private var lastNetworkStateKey: String? = null

    /**
     * Not cached: each access queries the system again.
     */
    val currentState: NetworkInfo
        get() = buildNetworkInfo()

    private fun buildNetworkInfo(): NetworkInfo = NetworkInfo(
        collectVpnInfo(),
        collectProxyState(),
    )

    /**
     * When there are no capabilities or anything throws, this returns VpnInfo(false, false, true),
     * the same values as a network without VPN transport. The first two arguments both receive the
     * VPN transport flag.
     */
    private fun collectVpnInfo(): VpnInfo {
        return try {
            val activeNetwork = connectivityManager.activeNetwork
            val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
                ?: return VpnInfo(false, false, true)

            val hasTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            val notVpn = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)

            val transportInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                readVpnTransportInfo(caps)
            } else null

            VpnInfo(
                hasTransport,
                hasTransport,
                notVpn,
                transportInfo,
            )
        } catch (e: Exception) {
            Timber.e(e, "NetworkMonitor: failed to collect VPN info")
            VpnInfo(false, false, true)
        }
    }

    /**
     * Matches on the simple class name rather than a type check, and returns the object's toString
     * with a null sessionId field removed. The three replaces cover that field followed by a
     * comma, preceded by one, or standing alone.
     */
    private fun readVpnTransportInfo(caps: NetworkCapabilities): String? {
        return try {
            val ti = caps.transportInfo ?: return null
            val className = ti.javaClass.simpleName
            if (className != "VpnTransportInfo") return null
            ti.toString()
                .replace(", sessionId=null", "")
                .replace("sessionId=null, ", "")
                .replace("sessionId=null", "")
        } catch (e: Exception) {
            Timber.w(e, "NetworkMonitor: cannot read VpnTransportInfo")
            null
        }
    }

    /**
     * Sources are queried in a fixed order, and the first entry for a given host and port wins, so
     * a proxy found in several sources is listed once under the earliest one. An exception stops
     * collection but keeps the entries already added. An empty list is reported as null, with the
     * flag false.
     */
    private fun collectProxyState(): ProxyState {
        val entries = mutableListOf<ProxyEntry>()
        try {
            addPropertyProxy(entries, "http_property", "http", "http.proxyHost", "http.proxyPort")
            addPropertyProxy(entries, "https_property", "https", "https.proxyHost", "https.proxyPort")
            addPropertyProxy(entries, "socks_property", "socks", "socksProxyHost", "socksProxyPort")
            addSettingsGlobalProxy(entries)
            addConnectivityManagerProxy(entries)
        } catch (e: Exception) {
            Timber.e(e, "NetworkMonitor: failed to collect proxy state")
        }
        return ProxyState(
            entries.isNotEmpty(),
            entries.ifEmpty { null },
        )
    }

    private fun addPropertyProxy(
        entries: MutableList<ProxyEntry>,
        source: String,
        protocol: String,
        hostProp: String,
        portProp: String,
    ) {
        // Needs both a non-blank host and a numeric port; a host whose port is missing or not a
        // number is skipped.
        val host = System.getProperty(hostProp)?.takeIf { it.isNotBlank() } ?: return
        val port = System.getProperty(portProp)?.toIntOrNull() ?: return
        if (entries.hasDuplicate(host, port)) return
        entries.add(ProxyEntry(source, protocol, host, port, categorizePort(port)))
    }

    @Suppress("DEPRECATION")
    private fun addSettingsGlobalProxy(entries: MutableList<ProxyEntry>) {
        val value = Settings.Global.getString(context.contentResolver, Settings.Global.HTTP_PROXY)
        // Null, blank and ":0" values add nothing.
        if (value.isNullOrBlank() || value == ":0") return
        val hostAndPort = value.split(" ").first()
        val colon = hostAndPort.lastIndexOf(':')
        if (colon <= 0) return
        val host = hostAndPort.substring(0, colon).takeIf { it.isNotBlank() } ?: return
        val port = hostAndPort.substring(colon + 1).toIntOrNull() ?: return
        if (entries.hasDuplicate(host, port)) return
        entries.add(ProxyEntry("system_settings", "http", host, port, categorizePort(port)))
    }

    @Suppress("DEPRECATION")
    private fun addConnectivityManagerProxy(entries: MutableList<ProxyEntry>) {
        // Q and later read the active network's link proxy; earlier versions read the deprecated
        // default proxy. A null at any step returns without adding.
        val proxyInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val network = connectivityManager.activeNetwork ?: return
            connectivityManager.getLinkProperties(network)?.httpProxy ?: return
        } else {
            connectivityManager.defaultProxy ?: return
        }
        val host = proxyInfo.host?.takeIf { it.isNotBlank() } ?: return
        // Ports of zero or below count as unset.
        val port = proxyInfo.port.takeIf { it > 0 } ?: return
        if (entries.hasDuplicate(host, port)) return
        entries.add(ProxyEntry("network_link", "network", host, port, categorizePort(port)))
    }

    /**
     * Branches are tried top to bottom: 7010 falls in 7000..7044 and gives "transparent", 16050
     * gives "socks", and 1234 gives "unknown".
     */
    private fun categorizePort(port: Int): String = when (port) {
        9050, 9051, 9150 -> "tor"
        in 16000..16100, 1080, 9000, 5555 -> "socks"
        4080, in 7000..7044, 8082, 12345 -> "transparent"
        3128, 8080, 8081, 8888, 3127, 8000 -> "http"
        80, 443 -> "http_or_transparent"
        else -> "unknown"
    }

    /**
     * Compares exact host strings and ports, so one proxy written once as a hostname and once as
     * an IP appears twice.
     */
    private fun MutableList<ProxyEntry>.hasDuplicate(host: String, port: Int) =
        any { it.host == host && it.port == port }

    /**
     * Seeds the change key from the current state before registering, so notifications come only
     * for later changes, not for the starting state. If registration fails, the error is logged
     * and no callback is stored.
     */
    fun startMonitoring(onNetworkChanged: (NetworkInfo) -> Unit) {
        stopMonitoring()
        lastNetworkStateKey = currentState.toString()

        // All three events run the same check; the network argument is ignored and the active
        // network is read again.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                checkAndNotify(onNetworkChanged)
            }

            override fun onLost(network: Network) {
                checkAndNotify(onNetworkChanged)
            }

            override fun onAvailable(network: Network) {
                checkAndNotify(onNetworkChanged)
            }
        }

        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
            Timber.d("NetworkMonitor: monitoring started")
        } catch (e: Exception) {
            Timber.e(e, "NetworkMonitor: failed to register network callback")
            networkCallback = null
        }
    }

    /**
     * Events that leave the state string unchanged, such as repeated capability updates, produce
     * no notification.
     */
    private fun checkAndNotify(onNetworkChanged: (NetworkInfo) -> Unit) {
        val newState = currentState
        val newKey = newState.toString()
        if (newKey == lastNetworkStateKey) return
        lastNetworkStateKey = newKey

        Timber.d("NetworkMonitor: network state changed → %s", newKey)

        onNetworkChanged(newState)
    }

    /**
     * Does nothing when no callback is stored. The field is cleared even if unregistering throws,
     * so a later start does not try to unregister it again.
     */
    fun stopMonitoring() {
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
                Timber.d("NetworkMonitor: monitoring stopped")
            } catch (e: Exception) {
                Timber.e(e, "NetworkMonitor: failed to unregister network callback")
            }
            networkCallback = null
        }
    }
}
