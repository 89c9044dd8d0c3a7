package ru.welnovex.connect.mvp.vpn

import java.net.Inet4Address
import java.net.InetAddress

/**
 * Минимальный Xray-core конфиг: локальные socks/http входы на 127.0.0.1
 * и VLESS-выход через xhttp поверх TLS.
 */
object XrayConfig {
    /** Локальные порты socks/http входов. */
    const val SOCKS_PORT = 1082
    /**
     * json() binds both ports on 127.0.0.1. If another process holds either one, the start error
     * is the kind that XrayStartError.isBindConflict recognises.
     */
    const val HTTP_PORT = 1083

    /** Ожидаемый внешний IP сервера. */
    const val EXPECTED_EGRESS_IP = "203.0.113.44"

    /** DNS-имя сервера (для SNI/Host). */
    const val SERVER_HOST = "cdn.mesh.example"
    /**
     * SERVER_HOST fills the vnext address, the TLS serverName and the xhttp host in json(), so
     * changing it changes all three together.
     */
    const val SERVER_PORT = 443
    const val USER_ID = "00000000-0000-0000-0000-000000000000"

    /**
     * Resolve [SERVER_HOST] → IPv4 at runtime.
     * Returns an empty string when no IPv4 address is found or lookup fails.
     */
    fun resolvePinnedIp(): String = try {
        // getAllByName can return several addresses. Only the first IPv4 one is kept, so a host
        // with only IPv6 records gives the same result as a failed lookup.
        InetAddress.getAllByName(SERVER_HOST)
            .firstOrNull { it is Inet4Address }
            ?.hostAddress ?: ""
    } catch (_: Exception) { "" }

    /** Сгенерировать полный JSON для xray-core. */
    fun json(): String = """
{
  "log": { "loglevel": "warning" },
  "inbounds": [
    {
      "tag": "socks-in",
      "listen": "127.0.0.1",
      "port": $SOCKS_PORT,
      "protocol": "socks",
      "settings": { "auth": "noauth", "udp": true }
    },
    {
      "tag": "http-in",
      "listen": "127.0.0.1",
      "port": $HTTP_PORT,
      "protocol": "http",
      "settings": {}
    }
  ],
  "outbounds": [
    {
      "tag": "proxy",
      "protocol": "vless",
      "settings": {
        "vnext": [
          {
            "address": "$SERVER_HOST",
            "port": $SERVER_PORT,
            "users": [ { "id": "$USER_ID", "encryption": "none" } ]
          }
        ]
      },
      "streamSettings": {
        "network": "xhttp",
        "security": "tls",
        "tlsSettings": {
          "serverName": "$SERVER_HOST",
          "allowInsecure": false
        },
        "xhttpSettings": {
          "mode": "auto",
          "path": "/api/uploadFile/",
          "host": "$SERVER_HOST"
        }
      }
    }
  ]
}
""".trimIndent()
}
