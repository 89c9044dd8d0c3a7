package ru.welnovex.connect.mvp.model

import kotlinx.serialization.Serializable

/**
 * Network settings: DNS provider and transport, IP query strategy, QUIC policy,
 * IPv6 and TUN MTU.
 */
@Serializable
data class NetworkSettings(
    val dnsProvider: DnsProvider = DnsProvider.SYSTEM,
    val dnsTransport: DnsTransport = DnsTransport.UDP,
    val customDns: String = "",
    val ipStrategy: IpStrategy = IpStrategy.AUTO,
    val quic: QuicPolicy = QuicPolicy.AUTO,
    /** Turns local IPv6 off; see [effectiveQueryStrategy]. */
    val disableIPv6: Boolean = false,
    /**
     * True when the MTU is chosen automatically; false when [mtu] is an explicit
     * user choice.
     */
    val mtuAuto: Boolean = true,
    /** TUN MTU in bytes. */
    val mtu: Int = 1500,
) {
    companion object {
        /**
         * Falls inside MTU_RANGE.
         */
        const val DEFAULT_MTU_AUTO = 8500

        /** Sane TUN MTU bounds. */
        val MTU_RANGE = 576..9000

        /** Parses the custom field: split on newlines/commas, trim, drop blanks and `#` comments. */
        fun parseCustomDns(raw: String): List<String> = raw
            .split('\n', ',')
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }

        private val IPV4_LITERAL = Regex("""^((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)$""")
    }

    /** Effective query strategy: [disableIPv6] forces IPv4 unless the user picked a strategy explicitly. */
    val effectiveQueryStrategy: IpStrategy
        get() = if (disableIPv6 && ipStrategy == IpStrategy.AUTO) IpStrategy.IPV4 else ipStrategy

    /** Resolvers the chosen provider maps to (bare / tcp:// / https:// / tls://). */
    val dnsServers: List<String>
        get() = when (dnsProvider) {
            // Empty list, so announcedIpv4 is null.
            DnsProvider.SYSTEM -> emptyList()
            DnsProvider.CUSTOM -> parseCustomDns(customDns)
            DnsProvider.CLOUDFLARE -> when (dnsTransport) {
                DnsTransport.UDP -> listOf("1.1.1.1", "1.0.0.1")
                DnsTransport.TCP -> listOf("tcp://1.1.1.1", "tcp://1.0.0.1")
                // One DoH URL and no IPv4 literal, so announcedIpv4 is null. TCP and TLS entries
                // carry a scheme prefix and also give null.
                DnsTransport.HTTPS -> listOf("https://cloudflare-dns.com/dns-query")
                DnsTransport.TLS -> listOf("tls://1.1.1.1", "tls://1.0.0.1")
            }
            DnsProvider.GOOGLE -> when (dnsTransport) {
                DnsTransport.UDP -> listOf("8.8.8.8", "8.8.4.4")
                DnsTransport.TCP -> listOf("tcp://8.8.8.8", "tcp://8.8.4.4")
                DnsTransport.HTTPS -> listOf("https://dns.google/dns-query")
                DnsTransport.TLS -> listOf("tls://8.8.8.8", "tls://8.8.4.4")
            }
            DnsProvider.ADGUARD -> when (dnsTransport) {
                DnsTransport.UDP -> listOf("94.140.14.14", "94.140.15.15")
                DnsTransport.TCP -> listOf("tcp://94.140.14.14", "tcp://94.140.15.15")
                DnsTransport.HTTPS -> listOf("https://dns.adguard-dns.com/dns-query")
                DnsTransport.TLS -> listOf("tls://94.140.14.14", "tls://94.140.15.15")
            }
        }

    /**
     * The first plain IPv4 literal among [dnsServers], or null when there is none
     * (system DNS, DoH/DoT or custom entries that aren't bare IPv4 addresses).
     */
    val announcedIpv4: String?
        get() = dnsServers.firstOrNull { it.matches(IPV4_LITERAL) }

    /** Whether QUIC (UDP/443) outbounds are blocked: Block always, Auto for every protocol except Hysteria2. */
    fun blocksQuic(protocol: ProxyProtocol): Boolean = when (quic) {
        QuicPolicy.BLOCK -> true
        // Under AUTO, only Hysteria2 keeps QUIC.
        QuicPolicy.AUTO -> protocol != ProxyProtocol.HYSTERIA2
        QuicPolicy.ALLOW -> false
    }
}
