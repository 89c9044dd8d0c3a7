/*
 * Holds the app's saved settings, subscriptions and servers as one serializable value; every
 * property has a default, so missing fields decode to those defaults.
 */
package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

@Serializable
data class AppData(
    val subscriptions: List<Subscription> = emptyList(),
    val servers: List<ServerProfile> = emptyList(),
    val selectedServerId: String? = null,
    val pingTimeoutMs: Int = 3000,
    val routing: RoutingSettings = RoutingSettings(),
    val xrayLogLevel: XrayLogLevel = XrayLogLevel.WARNING,
    val network: NetworkSettings = NetworkSettings(),
    val excludedApps: Set<String> = emptySet(),
    val includedApps: Set<String> = emptySet(),
    val splitTunnelMode: SplitTunnelMode = SplitTunnelMode.EXCLUDE,
    val favoriteServerIds: Set<String> = emptySet(),
    val notificationControls: Boolean = false,
    val reportToken: String? = null,
    val announcementToken: String? = null,
) {
    /**
     * Returns includedApps only for INCLUDE and excludedApps for any other mode; passing a mode
     * reads that list without changing splitTunnelMode.
     */
    fun splitApps(mode: SplitTunnelMode = splitTunnelMode): Set<String> =
        if (mode == SplitTunnelMode.INCLUDE) includedApps else excludedApps
}
