/*
 * Holds subscription expiry and traffic counters and derives status from them, reading timestamps
 * as Unix seconds against the current clock.
 */
package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable
import kotlin.ranges.coerceAtLeast

@Serializable
data class SubscriptionInfo(
    val expireTimestamp: Long = 0L,
    val totalBytes: Long = 0L,
    val uploadBytes: Long = 0L,
    val downloadBytes: Long = 0L,
    val profileTitle: String = "",
) {
    val isExpired: Boolean
        get() = expireTimestamp > 0 && expireTimestamp < System.currentTimeMillis() / 1000

    val expiresSoon: Boolean
        get() {
            if (expireTimestamp <= 0) return false
            val now = System.currentTimeMillis() / 1000
            // An already expired subscription also counts as expiring soon, because its gap is
            // negative.
            return expireTimestamp - now <= 72 * 3600
        }

    val daysLeft: Int
        get() = kotlin.math.ceil(
            (expireTimestamp - System.currentTimeMillis() / 1000).toDouble() / 86400
        ).toInt()

    val isUnlimited: Boolean
        get() = totalBytes <= 0 || totalBytes > 1_000_000_000_000_000L

    val usedBytes: Long
        get() = uploadBytes + downloadBytes

    val remainingBytes: Long
        get() = if (isUnlimited) -1 else (totalBytes - usedBytes).coerceAtLeast(0)
}
