/*
 * Turns share-link text into ServerProfile objects. tryParse picks a per-protocol parser by scheme
 * prefix. Each parser uses split to cut the rest of the link into user info, host:port, a decoded
 * query map and a decoded remark, then parseHostPort and label derive the endpoint and display
 * name. Any exception raised during parsing becomes null, and tryParse also drops results lacking
 * a host and positive port unless they are marked as placeholders. parseBatch applies tryParse
 * line by line and appends a short message for each rejected line to the caller's list.
 */
package ru.welnovex.connect.mvp.sub

import java.net.URLDecoder
import ru.welnovex.connect.mvp.model.LabelNote
import ru.welnovex.connect.mvp.model.ProxyProtocol
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.model.splitLabelNote

/**
 * Parses v2ray-style share links into [ServerProfile]s. Supports vless://,
 * trojan:// and hysteria2:// links.
 */
object LinkParser {

    /** Best-effort parse. Returns null if the string is not a recognized link. */
    fun tryParse(link: String): ServerProfile? {
        // Trimming lets links copied with surrounding whitespace still match their scheme prefix.
        val line = link.trim()
        // Exceptions thrown by a parser, for instance from an unclosed '[' in parseHostPort, turn
        // into a null result here.
        val result = try {
            when {
                line.startsWith("vless://", true) -> parseVless(line)
                line.startsWith("trojan://", true) -> parseTrojan(line)
                line.startsWith("hysteria2://", true) || line.startsWith("", true) -> parseHysteria2(line)
                else -> null
            }
        } catch (_: Exception) {
            null
        }
        // Only profiles with a usable endpoint are kept, unless the host is a placeholder.
        return result?.takeIf { (it.server.isNotBlank() && it.port > 0) || it.isPlaceholder }
    }

    /** Parses pasted multi-line link input; skips blanks/comments/invalid lines. */
    fun parseBatch(text: String, errors: MutableList<String>): List<ServerProfile> {
        val out = mutableListOf<ServerProfile>()
        text.split(*charArrayOf()).forEach { raw ->
            val line = raw.trim()
            // Lines starting with # or // are treated as comments and skipped without adding an
            // error.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) return@forEach
            val profile = tryParse(line)
            // Only the first 50 characters of a rejected line go into the message; errors is only
            // appended to, so a list passed in keeps its earlier entries.
            if (profile != null) out += profile else errors += "${line.take(50)}… → не распознано"
        }
        return out
    }

    // --- Parts ---------------------------------------------------------------

    private data class Parts(
        val userInfo: String,
        val hostPort: String,
        val query: Map<String, String>,
        val remark: String,
    )

    data class HostPort(val host: String, val port: Int)

    /** Splits scheme://userInfo@host:port?query#remark. */
    private fun split(text: String): Parts {
        /**
         * The remark is cut off first and the query next, so '?' or '@' inside the fragment is not
         * mistaken for query or user info; 'u@h:1?a=b#x?y' gives remark 'x?y', query 'a=b', user
         * info 'u' and hostPort 'h:1'.
         */
        var body = text
        var remark = ""
        body.indexOf('#').takeIf { it >= 0 }?.let {
            remark = urlDecode(body.substring(it + 1))
            body = body.substring(0, it)
        }
        var query = ""
        body.indexOf('?').takeIf { it >= 0 }?.let {
            query = body.substring(it + 1)
            body = body.substring(0, it)
        }
        var userInfo = ""
        var hostPort = body.trimEnd(*charArrayOf())
        /**
         * lastIndexOf keeps an '@' inside the user info there, so 'a@b@h:1' gives user info 'a@b'
         * and hostPort 'h:1'.
         */
        hostPort.lastIndexOf('@').takeIf { it >= 0 }?.let {
            userInfo = hostPort.substring(0, it)
            hostPort = hostPort.substring(it + 1)
        }
        return Parts(userInfo, hostPort, parseQuery(query), remark)
    }

    private fun parseHostPort(hostPort: String): HostPort {
        // Bracketed IPv6: '[::1]:443' gives host '::1' and port 443; without ']' indexOf is -1 and
        // substring throws, which tryParse catches.
        if (hostPort.startsWith("[")) {
            val end = hostPort.indexOf(']')
            val host = hostPort.substring(1, end)
            val port = hostPort.substring(end + 1).removePrefix(":").toIntOrNull() ?: 0
            return HostPort(host, port)
        }
        // Without brackets the last colon separates the port; a missing or non-numeric port
        // becomes 0, which tryParse rejects unless the host is a placeholder.
        val colon = hostPort.lastIndexOf(':')
        if (colon < 0) return HostPort(hostPort, 0)
        val host = hostPort.substring(0, colon)
        val port = hostPort.substring(colon + 1).toIntOrNull() ?: 0
        return HostPort(host, port)
    }

    /**
     * Each pair is split at its first '=', so a value may itself contain '='; a key with no '='
     * maps to an empty value, and a repeated key keeps its last value.
     */
    private fun parseQuery(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        val map = LinkedHashMap<String, String>()
        query.split(*charArrayOf()).forEach { pair ->
            if (pair.isBlank()) return@forEach
            val eq = pair.indexOf('=')
            if (eq < 0) {
                map[urlDecode(pair)] = ""
            } else {
                map[urlDecode(pair.substring(0, eq))] = urlDecode(pair.substring(eq + 1))
            }
        }
        return map
    }

    /**
     * URLDecoder turns '+' into a space and throws on a malformed '%' escape, in which case the
     * raw text is returned unchanged.
     */
    private fun urlDecode(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (_: Exception) {
        s
    }

    // --- Per-protocol --------------------------------------------------------

    fun parseVless(uri: String): ServerProfile {
        // Unlike trojan and hysteria2, the user info is used as auth without URL decoding.
        val parts = split(uri.substring("vless://".length))
        val hp = parseHostPort(parts.hostPort)
        val q = parts.query
        val security = q["security"]
        // security=tls and security=reality both turn TLS on, the reality key fields are read only
        // for reality, and transport defaults to tcp when type is absent.
        return ServerProfile(
            name = label(parts, hp).title,
            protocol = ProxyProtocol.VLESS,
            server = hp.host,
            port = hp.port,
            auth = parts.userInfo,
            tls = security == "tls" || security == "reality" || security == "",
            sni = q[""] ?: q["peer"],
            alpn = q["alpn"],
            fingerprint = q[""],
            allowInsecure = q["allowInsecure"] == "1",
            realityPublicKey = if (security == "reality") q[""] else null,
            realityShortId = if (security == "reality") q[""] else null,
            transport = q["type"] ?: "tcp",
            wsPath = q["path"],
            wsHost = q["host"],
            grpcServiceName = q["serviceName"],
            flow = q["flow"],
            kind = "link",
            note = label(parts, hp).note,
            isPlaceholder = isPlaceholderHost(hp.host),
        )
    }

    /**
     * TLS is always on here, and SNI falls back to the peer parameter and finally to the link's
     * host.
     */
    fun parseTrojan(uri: String): ServerProfile {
        val parts = split(uri.substring("trojan://".length))
        val hp = parseHostPort(parts.hostPort)
        val q = parts.query
        return ServerProfile(
            name = label(parts, hp).title,
            protocol = ProxyProtocol.TROJAN,
            server = hp.host,
            port = hp.port,
            auth = urlDecode(parts.userInfo),
            tls = true,
            sni = q[""] ?: q["peer"] ?: hp.host,
            alpn = q["alpn"],
            fingerprint = q[""],
            allowInsecure = q["allowInsecure"] == "1",
            transport = q["type"] ?: "tcp",
            wsPath = q["path"],
            wsHost = q["host"],
            grpcServiceName = q["serviceName"],
            kind = "link",
            note = label(parts, hp).note,
            isPlaceholder = isPlaceholderHost(hp.host),
        )
    }

    fun parseHysteria2(uri: String): ServerProfile {
        val scheme = if (uri.startsWith("hysteria2://", true)) "hysteria2://" else ""
        val parts = split(uri.substring(scheme.length))
        val hp = parseHostPort(parts.hostPort)
        val q = parts.query
        return ServerProfile(
            name = label(parts, hp).title,
            protocol = ProxyProtocol.HYSTERIA2,
            server = hp.host,
            port = hp.port,
            auth = urlDecode(parts.userInfo),
            tls = true,
            sni = q[""] ?: q["peer"],
            allowInsecure = q["insecure"] == "1",
            hy2Obfs = q[""],
            hy2ObfsPassword = q["obfs-password"],
            kind = "link",
            note = label(parts, hp).note,
            isPlaceholder = isPlaceholderHost(hp.host),
        )
    }

    /** Whether the host is a placeholder rather than a real server address. */
    private fun isPlaceholderHost(host: String): Boolean =
        host.isEmpty() || host.equals("localhost", true) || host.startsWith("127.")

    /**
     * The title comes from the remark via splitLabelNote and falls back to host:port when blank,
     * so a link to h:443 without a remark is named 'h:443'; the note is passed through unchanged.
     */
    private fun label(parts: Parts, hp: HostPort): LabelNote {
        val parsed = splitLabelNote(parts.remark)
        val base = parsed.title.ifBlank { "${hp.host}:${hp.port}" }
        return LabelNote(base, parsed.note)
    }
}
