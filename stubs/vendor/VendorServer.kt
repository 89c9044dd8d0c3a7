/*
 * Stand-in for the vendor's web services, which can't be reached here: the version and token
 * endpoint, the subscription panel with its geo files, the error-report sink, the announcements API,
 * the TV pairing relay and the public probes (generate_204, the caller's-address echo, the speed-test
 * download). One loopback HTTP server answers all of them from its own data (stubs/vendor/data); the
 * app reaches it through the setting `-Dwelnovex.services=<baseUrl>` (util/ServiceUrl.kt).
 * Start (port 8765): mvn -q -B test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java
 *   -Dexec.classpathScope=test -Dexec.mainClass=ru.welnovex.connect.vendor.VendorServer -Dexec.args=8765
 * In tests: VendorServer().start() on a free port, System.setProperty(ServiceUrl.PROPERTY, baseUrl),
 * subscriptionUrl(uuid) for a stored subscription; then read what it kept (reports, acks, …); close().
 */
package ru.welnovex.connect.vendor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class VendorServer(private val dataDir: File = File("stubs/vendor/data"), private val port: Int = 0) : Closeable {

    /** An error event the sink accepted; [urgent] for `/errors/urgent`. */
    data class Report(val uuid: String, val urgent: Boolean, val event: JsonObject)
    /** An announcement acknowledgement. */
    data class Ack(val uuid: String, val id: Int, val action: String, val appVersion: String)

    val reports: MutableList<Report> = CopyOnWriteArrayList()
    val acks: MutableList<Ack> = CopyOnWriteArrayList()
    /** Pairing codes holding a link that the TV has not polled yet. */
    val pendingPairings: MutableMap<String, String> = ConcurrentHashMap()
    /** x-hwid values seen per subscription uuid. */
    val devices: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()
    private val reportTokens = ConcurrentHashMap<String, String>()
    private val announcementTokens = ConcurrentHashMap<String, String>()

    private var server: HttpServer? = null
    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"
    fun subscriptionUrl(uuid: String) = "$baseUrl/sub/$uuid"
    fun reportToken(uuid: String): String? = reportTokens[uuid]
    fun announcementToken(uuid: String): String? = announcementTokens[uuid]

    private val json = Json { ignoreUnknownKeys = true }
    private fun data(name: String) = File(dataDir, name).readText()
    private fun dataJson(name: String) = json.parseToJsonElement(fill(data(name)))
    private fun fill(text: String) = text.replace("{base}", baseUrl).replace("{host}", "127.0.0.1")
        .replace("{port}", server!!.address.port.toString())
    private fun subscription(uuid: String): JsonObject? =
        dataJson("subscriptions.json").jsonArray.map { it.jsonObject }.firstOrNull { it.str("uuid") == uuid }

    private val geoip by lazy { geoFile("geoip.txt", ::geoipEntry) }
    private val geosite by lazy { geoFile("geosite.txt", ::geositeEntry) }
    private val geoVersion by lazy {
        MessageDigest.getInstance("SHA-256").digest(geoip + geosite).take(6).joinToString("") { "%02x".format(it) }
    }

    fun start(): VendorServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "vendor-server").apply { isDaemon = true } }
        s.createContext("/") { ex ->
            try { route(ex) } catch (e: Exception) { runCatching { send(ex, 500, "${e.message}") } } finally { ex.close() }
        }
        s.start()
        server = s
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val q = query(ex)
        val parts = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val m = ex.requestMethod
        when {
            path == "/generate_204" -> send(ex, 204, null)
            path == "/" -> {
                // The server listens only on the loopback address, so the address echoed here is
                // always a loopback one, whereas a public address-echo service reports the
                // caller's address as the internet sees it.
                val ip = ex.remoteAddress.address.hostAddress
                if (q["format"] == "json") send(ex, 200, """{"ip":"$ip"}""", "application/json") else send(ex, 200, ip)
            }
            path == "/__down" -> download(ex, q["bytes"]?.toLongOrNull())
            path == "/api/app/version" && m == "GET" -> version(ex, q)
            parts.size == 2 && parts[0] == "sub" && m == "GET" -> serveSubscription(ex, parts[1])
            path == "/geo/geoip.dat" -> send(ex, 200, geoip, "application/octet-stream")
            path == "/geo/geosite.dat" -> send(ex, 200, geosite, "application/octet-stream")
            parts.size in 3..4 && parts[0] == "report" && parts[2] == "errors" && m == "POST" ->
                report(ex, parts[1], q["t"], urgent = parts.getOrNull(3) == "urgent")
            path == "/api/app/announcements" && m == "GET" -> announcements(ex, q)
            parts.size == 5 && path.startsWith("/api/app/announcements/") && parts[4] == "ack" && m == "POST" ->
                ack(ex, parts[3].toIntOrNull())
            parts.size == 3 && path.startsWith("/api/tv-pair/") -> pair(ex, parts[2])
            else -> send(ex, 404, "not found")
        }
    }

    // ── version and tokens ──────────────────────────────────────────────
    private fun version(ex: HttpExchange, q: Map<String, String>) {
        val current = q["current_version"]?.takeIf { it.isNotBlank() } ?: return send(ex, 400, "current_version")
        val latest = dataJson("version.json").jsonObject[q["platform"].orEmpty()] as? JsonObject
            ?: return send(ex, 404, "unknown platform")
        val uuid = q["uuid"]?.takeIf { subscription(it) != null }
        val body = buildJsonObject {
            put("latest_version", latest.str("latest_version"))
            put("build_number", latest.num("build_number"))
            put("download_url", latest.str("download_url"))
            put("changelog", latest.str("changelog"))
            put("update_available", compareVersions(current, latest.str("latest_version").orEmpty()) < 0)
            put("force_update", compareVersions(current, latest.str("min_supported") ?: "0") < 0)
            // Tokens go only to a subscription this panel knows; each stays the same for its uuid.
            if (uuid != null) {
                put("report_token", reportTokens.computeIfAbsent(uuid) { newToken() })
                put("announcement_token", announcementTokens.computeIfAbsent(uuid) { newToken() })
            }
        }
        send(ex, 200, body.toString(), "application/json")
    }

    private fun newToken(): String = ByteArray(12).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // ── subscriptions and geo files ─────────────────────────────────────
    private fun serveSubscription(ex: HttpExchange, uuid: String) {
        val sub = subscription(uuid) ?: return send(ex, 404, "no such subscription")
        ex.requestHeaders.getFirst("x-hwid")?.let { devices.computeIfAbsent(uuid) { ConcurrentHashMap.newKeySet() }.add(it) }
        val expire = sub.str("expire")?.let { LocalDate.parse(it).atStartOfDay().toEpochSecond(ZoneOffset.UTC) } ?: 0L
        ex.header("Subscription-Userinfo", "upload=${sub.num("upload")}; download=${sub.num("download")}; " +
            "total=${sub.num("total")}; expire=$expire")
        sub.str("title")?.let { ex.header("Profile-Title", it) }
        // Past its expiry a subscription is served in grace (the app marks its servers locked).
        if (expire > 0 && expire < System.currentTimeMillis() / 1000) ex.header("x-subscription-type", "grace")
        // A panel may send the announce as "base64:"; this one does so for text beyond ASCII.
        sub.str("announce")?.let { a ->
            ex.header("announce", if (a.all { it.code < 128 }) a else "base64:" + Base64.getEncoder().encodeToString(a.toByteArray()))
        }
        (sub["action"] as? JsonObject)?.let { a ->
            ex.header("x-action-button", "1")
            mapOf("label" to "x-action-label", "context" to "x-action-context", "tg_url" to "x-action-tg-url",
                "web_url" to "x-action-web-url").forEach { (k, header) -> a.str(k)?.let { ex.header(header, it) } }
        }
        ex.header("x-geoip-url", "/geo/geoip.dat")
        ex.header("x-geosite-url", "/geo/geosite.dat")
        ex.header("x-geo-version", geoVersion)
        send(ex, 200, fill(data(sub.str("body")!!)), "application/json")
    }

    /** geoip.dat (GeoIPList): per line `code cidr…` one GeoIP{country_code=1, cidr=2{ip=1, prefix=2}}. */
    private fun geoipEntry(code: String, items: List<String>) = Proto().apply {
        string(1, code.uppercase())
        items.forEach { c ->
            val (ip, prefix) = c.split('/')
            message(2, Proto().apply { bytes(1, InetAddress.getByName(ip).address); varint(2, prefix.toLong()) })
        }
    }

    /** geosite.dat (GeoSiteList): GeoSite{country_code=1, domain=2{type=1 (0 keyword, 1 regexp, 2 domain, 3 full), value=2}}. */
    private fun geositeEntry(code: String, items: List<String>) = Proto().apply {
        string(1, code.uppercase())
        items.forEach { d ->
            val type = mapOf("keyword" to 0L, "regexp" to 1L, "domain" to 2L, "full" to 3L)[d.substringBefore(':', "domain")] ?: 2L
            message(2, Proto().apply { varint(1, type); string(2, d.substringAfter(':')) })
        }
    }

    /**
     * The list file of [name] as a protobuf list (field 1 repeated). The app takes a geo file under
     * 64 KiB for a cut-off download (the real lists are megabytes), so a short list is followed by a
     * filler field (15) that protobuf readers skip as unknown.
     */
    private fun geoFile(name: String, entry: (String, List<String>) -> Proto): ByteArray {
        val list = Proto()
        data(name).lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val words = line.split(Regex("\\s+"))
            list.message(1, entry(words[0], words.drop(1)))
        }
        val size = list.out.size()
        if (size < MIN_GEO_BYTES) list.bytes(15, ByteArray(MIN_GEO_BYTES - size))
        return list.out.toByteArray()
    }

    private class Proto {
        val out = ByteArrayOutputStream()
        fun varint(field: Int, v: Long) { raw((field shl 3).toLong()); raw(v) }
        fun bytes(field: Int, b: ByteArray) { raw((field shl 3 or 2).toLong()); raw(b.size.toLong()); out.write(b) }
        fun string(field: Int, s: String) = bytes(field, s.toByteArray())
        fun message(field: Int, p: Proto) = bytes(field, p.out.toByteArray())
        private fun raw(v: Long) {
            var x = v
            while (x >= 0x80) { out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }
            out.write(x.toInt())
        }
    }

    // ── error reports ───────────────────────────────────────────────────
    private fun report(ex: HttpExchange, uuid: String, token: String?, urgent: Boolean) {
        if (subscription(uuid) == null) return send(ex, 404, "unknown uuid")
        if (token == null || token != reportTokens[uuid]) return send(ex, 403, "bad token")
        val body = runCatching { json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrNull() ?: return send(ex, 400, "not a JSON object")
        // The urgent endpoint takes one event; the batch endpoint {"events":[…]}.
        val events = if (urgent) listOf(body) else (body["events"] as? JsonArray)?.map { it as? JsonObject }
        if (events == null || events.any { e -> e == null || REQUIRED_EVENT_FIELDS.any { e[it] == null } }) {
            return send(ex, 400, "malformed events")
        }
        events.forEach { reports += Report(uuid, urgent, it!!) }
        send(ex, 200, """{"accepted":${events.size}}""", "application/json")
    }

    // ── announcements ───────────────────────────────────────────────────
    private fun announcements(ex: HttpExchange, q: Map<String, String>) {
        val uuid = q["uuid"].orEmpty()
        if (subscription(uuid) == null) return send(ex, 404, "unknown uuid")
        if (q["t"] == null || q["t"] != announcementTokens[uuid]) return send(ex, 403, "bad token")
        send(ex, 200, buildJsonObject { put("announcements", dataJson("announcements.json")) }.toString(), "application/json")
    }

    private fun ack(ex: HttpExchange, id: Int?) {
        val body = runCatching { json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrNull() ?: return send(ex, 400, "not a JSON object")
        val uuid = body.str("uuid").orEmpty()
        if (subscription(uuid) == null) return send(ex, 404, "unknown uuid")
        if (body.str("t") == null || body.str("t") != announcementTokens[uuid]) return send(ex, 403, "bad token")
        val known = dataJson("announcements.json").jsonArray.any { it.jsonObject.str("id") == id?.toString() }
        if (id == null || !known) return send(ex, 404, "unknown announcement")
        val action = body.str("action")?.takeIf { it in ACK_ACTIONS } ?: return send(ex, 400, "unknown action")
        acks += Ack(uuid, id, action, body.str("app_version").orEmpty())
        send(ex, 200, """{"ok":true}""", "application/json")
    }

    // ── TV pairing: the phone posts a link under the TV's code; the TV's poll takes it ──
    private fun pair(ex: HttpExchange, code: String) {
        if (code.length !in 4..16 || !code.all { it.isLetterOrDigit() }) return send(ex, 400, "bad code")
        when (ex.requestMethod) {
            "POST" -> {
                val link = runCatching {
                    json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject.str("subscription")
                }.getOrNull()?.takeIf { it.isNotBlank() } ?: return send(ex, 400, "no subscription")
                pendingPairings[code.uppercase()] = link
                send(ex, 200, """{"ok":true}""", "application/json")
            }
            "GET" -> {
                val link = pendingPairings.remove(code.uppercase()) ?: return send(ex, 404, "nothing yet")
                send(ex, 200, buildJsonObject { put("subscription", link) }.toString(), "application/json")
            }
            else -> send(ex, 405, "method")
        }
    }

    // ── speed test: exactly the bytes asked for ─────────────────────────
    private fun download(ex: HttpExchange, bytes: Long?) {
        if (bytes == null || bytes < 0) return send(ex, 400, "bytes")
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, if (bytes == 0L) -1 else bytes)
        val chunk = ByteArray(64 * 1024)
        var left = bytes
        ex.responseBody.use { out ->
            while (left > 0) { val n = minOf(left, chunk.size.toLong()).toInt(); out.write(chunk, 0, n); left -= n }
        }
    }

    // ── plumbing ─────────────────────────────────────────────────────────
    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    /** Header lines go out as UTF-8 bytes, as OkHttp reads them (the JDK server sends each char's low byte). */
    private fun HttpExchange.header(name: String, v: String) =
        responseHeaders.add(name, String(v.toByteArray(), Charsets.ISO_8859_1))

    private fun send(ex: HttpExchange, code: Int, body: String?, type: String = "text/plain; charset=utf-8") =
        send(ex, code, body?.toByteArray(), type)

    private fun send(ex: HttpExchange, code: Int, body: ByteArray?, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        val noBody = body == null || code == 204 || ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(code, if (noBody) -1 else body!!.size.toLong())
        if (!noBody) ex.responseBody.use { it.write(body) }
    }

    companion object {
        const val MIN_GEO_BYTES = 64 * 1024
        private val REQUIRED_EVENT_FIELDS = listOf("severity", "error_type", "error_message", "occurred_at", "device")
        private val ACK_ACTIONS = setOf("shown", "dismissed", "clicked", "copied")

        /** Numeric per-part compare of dotted versions ("1.10" > "1.9"); missing parts count as 0. */
        fun compareVersions(a: String, b: String): Int {
            val pa = a.split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
            val pb = b.split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }

        /** `VendorServer [port] [dataDir]`: serves on 127.0.0.1 until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = VendorServer(File(args.getOrNull(1) ?: "stubs/vendor/data"), args.getOrNull(0)?.toInt() ?: 8765).start()
            println("Vendor services stand-in at ${s.baseUrl}; run the app with -Dwelnovex.services=${s.baseUrl}")
            s.dataJson("subscriptions.json").jsonArray.forEach { println("  subscription: ${s.subscriptionUrl(it.jsonObject.str("uuid")!!)}") }
            Thread.currentThread().join()
        }
    }
}

private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
