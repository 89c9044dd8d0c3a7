package ru.welnovex.connect.mvp.model

import java.util.UUID
import kotlinx.serialization.Serializable

/** Подписка: ссылка, по которой приходят серверы, и то, что сервер сообщил о ней. */
@Serializable
data class Subscription(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val url: String,
    val updatedAt: Long = 0L,
    val serverCount: Int = 0,
    val announceText: String? = null,
    val info: SubscriptionInfo? = null,
    val action: SubscriptionAction? = null,
)
