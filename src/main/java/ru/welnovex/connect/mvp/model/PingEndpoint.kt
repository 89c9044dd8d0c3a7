/*
 * Serializable host-port target; tag defaults to "proxy" and fallback to false.
 */
package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

@Serializable
data class PingEndpoint(
    val host: String,
    val port: Int,
    val tag: String = "proxy",
    val fallback: Boolean = false
)
