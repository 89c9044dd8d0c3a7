/*
 * Serializable set of DNS provider choices, each with a Russian display label.
 */
package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

@Serializable
enum class DnsProvider(val label: String) {
    SYSTEM("Системный (как сейчас)"),
    CLOUDFLARE("Cloudflare"),
    GOOGLE("Google"),
    ADGUARD("AdGuard"),
    CUSTOM("Свой"),
}
