package ru.welnovex.connect.mvp.diag

import kotlinx.serialization.Serializable

/** Элемент FIFO-очереди: стабильный [id] (для выборочного удаления по принятым сервером) + само событие. */
@Serializable
data class QueuedReport(
    val id: String,
    val event: ErrorEvent,
)
