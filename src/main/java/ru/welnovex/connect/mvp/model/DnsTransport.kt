package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

/**
 * Транспорт DNS: обычный UDP 53, TCP 53, DoH (HTTPS) или DoT (TLS).
 */
@Serializable
enum class DnsTransport(val label: String) {
    /** Обычный DNS по UDP, порт 53 — без шифрования. */
    UDP("Обычный (UDP 53)"),

    /** DNS по TCP, порт 53 — шифрования нет, но надёжнее для больших ответов. */
    TCP("DNS over TCP"),

    /** DNS over HTTPS — запрос идёт обычным HTTPS-трафиком. */
    HTTPS("DNS over HTTPS (DoH)"),

    /** DNS over TLS — запрос идёт в TLS-сессии. */
    TLS("DNS over TLS (DoT)"),
}
