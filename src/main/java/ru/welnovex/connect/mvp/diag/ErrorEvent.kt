package ru.welnovex.connect.mvp.diag

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable error report payload.
 */
@Serializable
data class ErrorEvent(
    val severity: String,
    @SerialName("error_type") val errorType: String,
    @SerialName("error_message") val errorMessage: String,
    @SerialName("log_excerpt") val logExcerpt: String? = null,
    @SerialName("occurred_at") val occurredAt: String,
    @SerialName("connection_mode") val connectionMode: String,
    @SerialName("network_type") val networkType: String,
    @SerialName("subscription_type") val subscriptionType: String? = null,
    @SerialName("active_server") val activeServer: ActiveServer? = null,
    val device: DeviceInfo,
    val extra: Map<String, String> = emptyMap(),
)
