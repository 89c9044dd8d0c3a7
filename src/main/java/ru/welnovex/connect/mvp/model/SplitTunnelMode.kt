/*
 * Two split-tunnel modes, EXCLUDE and INCLUDE, serializable with kotlinx.serialization.
 */
package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

@Serializable
enum class SplitTunnelMode {
    EXCLUDE, INCLUDE
}
