package ru.welnovex.connect.mvp.diag

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Определяет тип канала:
 *  1. По транспорту физической (не-VPN) сети → мобильный / Ethernet / Wi-Fi.
 *  2. Wi-Fi с лимитной (metered) сетью считается мобильной раздачей, иначе — роутером.
 */
object NetworkTypeDetector {

    const val WIFI_ROUTER = "wifi_router"
    const val WIFI_HOTSPOT = "wifi_mobile_hotspot"
    const val MOBILE = "mobile_data"
    const val ETHERNET = "ethernet"
    const val UNKNOWN = "unknown"

    /** Собрать активную сеть и классифицировать. Никогда не бросает — при любой проблеме [UNKNOWN]. */
    fun detect(context: Context): String = try {
        // as? gives null for a missing manager; then every flag is false and the result is
        // UNKNOWN.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Сначала активная не-VPN сеть, иначе первая не-VPN сеть с INTERNET.
        val caps = cm?.let { physicalCapabilities(it) }
        classify(
            cellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
            ethernet = caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true,
            wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
            metered = caps?.let { !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) } ?: false,
        )
    } catch (e: Exception) {
        UNKNOWN
    }

    /**
     * Активная сеть, если она не VPN; иначе первая не-VPN сеть с NET_CAPABILITY_INTERNET, либо null.
     */
    private fun physicalCapabilities(cm: ConnectivityManager): NetworkCapabilities? {
        val active = cm.activeNetwork?.let(cm::getNetworkCapabilities)
        // An active VPN hides the underlying transport, so its capabilities are not used.
        if (active != null && !active.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return active
        // With several matching networks, the order of allNetworks decides which one wins.
        return cm.allNetworks.mapNotNull(cm::getNetworkCapabilities).firstOrNull {
            !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    /**
     * Приоритет: мобильный → проводной → раздача → роутер → неизвестно.
     * Чистая функция от флагов.
     */
    fun classify(cellular: Boolean, ethernet: Boolean, wifi: Boolean, metered: Boolean): String = when {
        // Cellular is checked first, so capabilities with both cellular and Wi-Fi transports give
        // MOBILE.
        cellular -> MOBILE
        ethernet -> ETHERNET
        // лимитный (metered) Wi-Fi = раздача с телефона.
        wifi && metered -> WIFI_HOTSPOT
        wifi -> WIFI_ROUTER
        else -> UNKNOWN
    }
}
