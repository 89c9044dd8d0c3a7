package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

/**
 * Предпочтение IP-стека; [xrayValue] — соответствующее значение стратегии для Xray.
 */
@Serializable
enum class IpStrategy(val xrayValue: String, val label: String) {
    /**
     * Serialized by constant name; xrayValue is the string passed to Xray.
     */
    AUTO("UseIP", "Автоматически (A + AAAA)"),
    IPV4("UseIPv4", "Только IPv4"),
    IPV6("UseIPv6", "Только IPv6"),
}
