/*
 * Serializable record pairing a label with optional context and two optional URLs.
 */
package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionAction(
    val label: String,
    val context: String? = null,
    val tgUrl: String? = null,
    val webUrl: String? = null,
)
