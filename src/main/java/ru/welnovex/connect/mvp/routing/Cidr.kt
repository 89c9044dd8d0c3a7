package ru.welnovex.connect.mvp.routing

/** Minimal CIDR parsing and containment check. */
object Cidr {

    /**
     * Parses an IP literal (IPv4 dotted-quad or IPv6, full or `::`-compressed,
     * with optional embedded IPv4 in the low groups) into its big-endian byte
     * representation. Returns null when [ip] is not a valid IP literal.
     */
    fun parseIpLiteral(ip: String): ByteArray? {
        val s = ip.trim()
        if (s.isEmpty()) return null
        return parseIpv4(s) ?: parseIpv6(s)
    }

    data class Parsed(val bytes: ByteArray, val prefix: Int)

    /**
     * Parses "a.b.c.d", "a.b.c.d/n", "v6", or "v6/n". Returns null when the
     * string is not a valid IPv4/IPv6 CIDR or bare IP with parsable prefix.
     */
    fun parseCidr(cidr: String): Parsed? {
        val text = cidr.trim()
        val slash = text.indexOf('/')
        val hostPart = if (slash >= 0) text.substring(0, slash) else text
        val bytes = parseIpLiteral(hostPart) ?: return null
        val addrBits = bytes.size * 8
        val prefix = if (slash >= 0) {
            text.substring(slash + 1).trim().toIntOrNull() ?: return null
        } else {
            addrBits
        }
        if (prefix < 0 || prefix > addrBits) return null
        return Parsed(bytes, prefix)
    }

    /**
     * True when [inner] is fully contained in [outer] (a CIDR). Compares by
     * address family and prefix, masking inner's host bits per outer's prefix.
     * Returns false on parse failure or cross-family comparisons.
     */
    fun contains(outer: String, inner: String): Boolean {
        val o = parseCidr(outer) ?: return false
        val i = parseCidr(inner) ?: return false
        if (o.bytes.size != i.bytes.size) return false
        if (i.prefix < o.prefix) return false
        return firstBitsEqual(o.bytes, i.bytes, o.prefix)
    }

    private fun firstBitsEqual(a: ByteArray, b: ByteArray, prefix: Int): Boolean {
        val full = prefix / 8
        for (i in 0 until full) {
            if (a[i] != b[i]) return false
        }
        val rem = prefix % 8
        if (rem > 0) {
            val mask = (0xFF shl (8 - rem)) and 0xFF
            if ((a[full].toInt() and mask) != (b[full].toInt() and mask)) return false
        }
        return true
    }

    private fun parseIpv4(s: String): ByteArray? {
        val parts = s.split(".")
        if (parts.size != 4) return null
        val out = ByteArray(4)
        for (i in 0 until 4) {
            val p = parts[i]
            if (p.isEmpty() || p.length > 3 || p.any { it !in '0'..'9' }) return null
            val n = p.toInt()
            if (n !in 0..255) return null
            out[i] = n.toByte()
        }
        return out
    }

    private fun parseIpv6(s: String): ByteArray? {
        if (!s.contains(':')) return null
        // At most one "::" compression allowed.
        val first = s.indexOf("::")
        val headStr: String
        val tailStr: String
        if (first >= 0) {
            if (s.indexOf("::", first + 1) >= 0) return null
            headStr = s.substring(0, first)
            tailStr = s.substring(first + 2)
        } else {
            headStr = s
            tailStr = ""
        }
        val head = groups(headStr) ?: return null
        val tail = groups(tailStr) ?: return null
        val total = head.size + tail.size
        if (first >= 0) {
            if (total >= 8) return null
        } else {
            if (total != 8) return null
        }
        val full = IntArray(8)
        for (i in head.indices) full[i] = head[i]
        for (i in tail.indices) full[8 - tail.size + i] = tail[i]
        val out = ByteArray(16)
        for (i in 0 until 8) {
            out[i * 2] = ((full[i] shr 8) and 0xFF).toByte()
            out[i * 2 + 1] = (full[i] and 0xFF).toByte()
        }
        return out
    }

    /** Parses a ":"-separated run of hex 16-bit groups. An embedded IPv4 form
     *  (dotted quad) is supported as the final two groups. Returns null on any
     *  malformed group. */
    private fun groups(part: String): List<Int>? {
        if (part.isEmpty()) return emptyList()
        val tokens = part.split(":")
        val out = mutableListOf<Int>()
        tokens.forEachIndexed { idx, t ->
            if (t.contains('.')) {
                if (idx != tokens.size - 1) return null
                val v4 = parseIpv4(t) ?: return null
                out.add(((v4[0].toInt() and 0xFF) shl 8) or (v4[1].toInt() and 0xFF))
                out.add(((v4[2].toInt() and 0xFF) shl 8) or (v4[3].toInt() and 0xFF))
            } else {
                if (t.isEmpty() || t.length > 4) return null
                val v = t.toIntOrNull(16) ?: return null
                if (v !in 0..0xFFFF) return null
                out.add(v)
            }
        }
        return out
    }
}
