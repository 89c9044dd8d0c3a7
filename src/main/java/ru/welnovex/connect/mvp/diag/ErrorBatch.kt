package ru.welnovex.connect.mvp.diag

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Пакет событий для `/errors`. */
@Serializable
data class ErrorBatch(val events: List<ErrorEvent>)

/** Сервер, к которому подключён туннель: адрес и название без пояснения. */
@Serializable
data class ActiveServer(val host: String, val name: String)

/** Устройство, с которого пришёл отчёт. */
@Serializable
data class DeviceInfo(
    @SerialName("device_id") val deviceId: String,
    val hwid: String,
    val app_version: String,
    val os_version: String,
)
