/*
 * Serializable proxy protocol kinds, plus a lenient parser from names.
 */
package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

@Serializable
enum class ProxyProtocol {
    VLESS, TROJAN, HYSTERIA2, VMESS, SHADOWSOCKS, UNKNOWN;

    companion object {
        /**
         * Lowercases then trims, so " SS" gives SHADOWSOCKS; null or any unlisted name gives
         * UNKNOWN.
         */
        fun fromString(s: String?): ProxyProtocol = when (s?.lowercase()?.trim()) {
            "vless" -> VLESS
            "trojan" -> TROJAN
            "hysteria2", "hysteria", "hy2" -> HYSTERIA2
            "vmess" -> VMESS
            "shadowsocks", "ss" -> SHADOWSOCKS
            else -> UNKNOWN
        }
    }
}
