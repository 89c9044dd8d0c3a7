/*
 * Serializable direct, proxy and block rule texts, each empty by default.
 */
package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

@Serializable
data class RoutingSettings(
    val direct: String = "",
    val proxy: String = "",
    val block: String = ""
) {
    fun isEmpty(): Boolean {
        // Fields holding only whitespace count as empty.
        return direct.isBlank() && proxy.isBlank() && block.isBlank()
    }
}
