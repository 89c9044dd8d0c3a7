package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

/**
 * QUIC block policy; [label] is the user-facing description.
 *
 * - [AUTO]: automatic, except for hysteria2.
 * - [BLOCK]: always block.
 * - [ALLOW]: never block.
 */
@Serializable
enum class QuicPolicy(val label: String) {
    /**
     * Serialized by constant name, so renaming a constant breaks stored values while labels can
     * change freely.
     */
    AUTO("Автоматически (кроме hysteria2)"),
    BLOCK("Всегда блокировать"),
    ALLOW("Никогда не блокировать")
}
