/*
 * Serializable, immutable record of one proxy server entry, holding connection settings,
 * protocol-specific options, origin metadata and the last latency measurement. Derived members
 * decide whether a raw xray config applies, which endpoints to ping, and an identity key.
 */
package ru.welnovex.connect.mvp.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ServerProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val protocol: ProxyProtocol = ProxyProtocol.VLESS,
    val server: String = "",
    val port: Int = 0,
    val auth: String = "",
    val tls: Boolean = false,
    val sni: String? = null,
    val alpn: String? = null,
    val fingerprint: String? = null,
    val allowInsecure: Boolean = false,
    val realityPublicKey: String? = null,
    val realityShortId: String? = null,
    val transport: String = "tcp",
    val wsPath: String? = null,
    val wsHost: String? = null,
    val grpcServiceName: String? = null,
    val flow: String? = null,
    val hy2Obfs: String? = null,
    val hy2ObfsPassword: String? = null,
    val xrayConfig: String? = null,
    val kind: String? = null,
    val sourceSubscriptionId: String? = null,
    val countryCode: String? = null,
    val note: String? = null,
    val welnovexLocked: Boolean = false,
    val welnovexGrace: Boolean = false,
    val endpoints: List<PingEndpoint> = emptyList(),
    val latencyMs: Int? = null,
    val latencyKind: String? = null,
    val pinging: Boolean = false,
    val latencyAt: Long? = null,
    val isPlaceholder: Boolean = false,
) {
    /**
     * A blank or whitespace-only config counts as absent, the same as null.
     */
    val usesReadyConfig: Boolean get() = !xrayConfig.isNullOrBlank()

    /**
     * A profile with no listed endpoints still yields exactly one ping target, built from its own
     * server and port.
     */
    fun pingTargets(): List<PingEndpoint> =
        endpoints.ifEmpty {
            listOf(PingEndpoint(server, port, "proxy", false))
        }

    /**
     * Only these four fields form the key, so profiles differing just in id, name or TLS settings
     * share one; server a.com, port 443, auth x gives "<protocol>:a.com:443:x".
     */
    val endpointKey: String get() = "$protocol:$server:$port:$auth"
}
