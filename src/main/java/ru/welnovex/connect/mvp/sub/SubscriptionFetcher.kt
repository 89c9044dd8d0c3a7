package ru.welnovex.connect.mvp.sub

import android.content.Context
import android.os.Build
import android.util.Base64

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

import ru.welnovex.connect.mvp.BuildConfig
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.model.PingEndpoint
import ru.welnovex.connect.mvp.model.ProxyProtocol
import ru.welnovex.connect.mvp.model.ServerNotes
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.model.Subscription
import ru.welnovex.connect.mvp.model.SubscriptionAction
import ru.welnovex.connect.mvp.model.SubscriptionInfo
import ru.welnovex.connect.mvp.model.splitLabelNote
import ru.welnovex.connect.mvp.util.HwidProvider

/**
 * Pulls a subscription and turns it into [ServerProfile]s:
 *  1. GET the URL.
 *  2. Fetch GeoIP/GeoSite using the x-* headers.
 *  3. Decode: base64 if needed, then a single xray config, a JSON array of
 *     xray or sing-box configs, or plain links.
 */
object SubscriptionFetcher {

    data class Result(
        val servers: List<ServerProfile>,
        val errors: List<String>,
        /** Plain-text announce from the panel, if set. */
        val announce: String? = null,
        /** Traffic/expiry info from the `Subscription-Userinfo` header. */
        val subInfo: SubscriptionInfo? = null,
        /** CTA button, if the panel set one. */
        val action: SubscriptionAction? = null,
    )

    /**
     * `welnovex_android/MAJOR.MINOR` — the app version cut to its first two
     * segments. An unparsable major falls back to `1`, an unparsable or
     * missing minor to `0`.
     */
    val ANDROID_UA: String = "welnovex_android/" + majorMinor(BuildConfig.VERSION_NAME)

    private val client = OkHttpClient.Builder()
        .callTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Outbound types that are not servers. */
    private val NON_SERVER = setOf(
        "direct", "block", "dns", "freedom", "blackhole", "selector", "urltest", "loopback"
    )

    private fun majorMinor(version: String): String {
        val parts = version.trim().split('.')
        /**
         * "1.9.0" gives "1.9", "2" gives "2.0", and "x.5" gives "1.5".
         */
        val major = parts.getOrNull(0)?.toIntOrNull() ?: 1
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        return "$major.$minor"
    }

    suspend fun fetch(sub: Subscription, context: Context): Result = withContext(Dispatchers.IO) {
        val errors = mutableListOf<String>()

        // A panel-encrypted crypt5 URI can't be fetched as-is: decrypt it to the
        // real subscription URL first. A failed decrypt yields an empty result
        // (never crashes).
        val subscriptionUrl = if (Crypt5.isCrypt5(sub.url)) {
            try {
                Crypt5.decrypt(sub.url)
            } catch (e: Exception) {
                return@withContext Result(
                    emptyList(),
                    listOf("crypt5 decrypt failed: ${e.message}"),
                )
            }
        } else {
            sub.url
        }

        // 1. Subscription GET + 2. GeoIP/GeoSite headers. All within one HTTP
        //    execute so we grab headers and body simultaneously.
        var bodyRaw = ""
        var geoipUrl: String? = null
        var geositeUrl: String? = null
        var geoVersion: String? = null
        var announceRaw: String? = null
        var userInfoRaw: String? = null
        var profileTitle: String? = null
        var subscriptionType: String? = null
        var actionButton: String? = null
        var actionContext: String? = null
        var actionLabel: String? = null
        var actionTgUrl: String? = null
        var actionWebUrl: String? = null

        try {
            val hwid = HwidProvider.get(context)
            // Trace: exactly which URL and which headers go out,
            // and the HTTP response.
            VpnController.log("[sub] GET $subscriptionUrl")
            VpnController.log(
                "[sub] headers: x-hwid=$hwid x-device-model=${Build.MODEL} " +
                    "x-device-os=Android ${Build.VERSION.RELEASE} x-app-version=${BuildConfig.VERSION_NAME} " +
                    "UA=$ANDROID_UA"
            )
            val req = Request.Builder()
                .url(subscriptionUrl)
                .header("User-Agent", ANDROID_UA)
                .header("x-hwid", hwid)
                .header("x-device-model", Build.MODEL ?: "")
                .header("x-device-os", "Android ${Build.VERSION.RELEASE}")
                .header("x-app-version", BuildConfig.VERSION_NAME)
                .build()
            client.newCall(req).execute().use { resp ->
                VpnController.log("[sub] response: HTTP ${resp.code} ${resp.message}")
                // Returns before any header is read, so a non-2xx response fetches no geo assets,
                // announce or user info.
                if (!resp.isSuccessful) {
                    return@withContext Result(
                        emptyList(),
                        listOf("HTTP ${resp.code}"),
                    )
                }
                geoipUrl = resp.header("x-geoip-url")
                geositeUrl = resp.header("x-geosite-url")
                geoVersion = resp.header("x-geo-version")
                announceRaw = resp.header("announce")
                userInfoRaw = resp.header("Subscription-Userinfo")
                profileTitle = resp.header("Profile-Title")
                subscriptionType = resp.header("x-subscription-type")
                // CTA-кнопка. Любой заголовок может отсутствовать — см. parseActionButton.
                actionButton = resp.header("x-action-button")
                actionContext = resp.header("x-action-context")
                actionLabel = resp.header("x-action-label")
                actionTgUrl = resp.header("x-action-tg-url")
                actionWebUrl = resp.header("x-action-web-url")
                // The body is read inside use {} because the response is closed when the block
                // ends. A missing body becomes "", which later yields the "no servers" error.
                bodyRaw = resp.body?.string() ?: ""
            }
        } catch (e: Exception) {
            // Also catches an invalid URL, which Request.Builder.url rejects with
            // IllegalArgumentException.
            return@withContext Result(
                emptyList(),
                listOf("fetch failed: ${e.javaClass.simpleName}: ${e.message}"),
            )
        }

        // Download GeoIP/GeoSite as announced by the x-geo* headers.
        GeoAssets.ensureFromHeaders(geoipUrl, geositeUrl, geoVersion, subscriptionUrl, ANDROID_UA, errors) {
            VpnController.log(it)
        }

        val announce = decodeAnnounce(announceRaw)
        if (announce != null) VpnController.log("announce: $announce")
        val subInfo = parseSubscriptionInfo(userInfoRaw, profileTitle)
        val action = parseActionButton(
            actionButton, actionContext, actionLabel, actionTgUrl, actionWebUrl,
        )
        if (action != null) {
            VpnController.log(
                "[sub] action button: «${action.label}» (context=${action.context ?: "—"})"
            )
        }

        // 3. Decode the body -> servers.
        var body = bodyRaw
        // Used only if the decoded text passes the checks in tryDecodeBase64; a plain-text body
        // stays as is.
        val plainBody = tryDecodeBase64(body)
        if (plainBody != null) body = plainBody

        // x-subscription-type: grace помечает профиль с истёкшей подпиской;
        // его серверы получают флаги locked/grace.
        val inGrace = subscriptionType?.trim().equals("grace", ignoreCase = true)
        if (inGrace) {
            VpnController.log(
                "[sub] x-subscription-type: grace — профиль с истёкшей подпиской (24ч доступ)"
            )
        }

        // Один готовый xray-config: сохраняем исходный payload как один профиль.
        if (looksLikeXrayObject(body)) {
            return@withContext Result(
                listOf(readyServerFromObject(body, sub, inGrace)),
                errors,
                announce,
                subInfo,
                action,
            )
        }

        // panel returns a JSON array of xray/CDN configs
        if (looksLikeXrayArray(body)) {
            val cdn = readyServersFromArray(body, sub, errors, inGrace)
            // An empty result falls through to the sing-box and link parsers. Per-config errors
            // added here stay in the list.
            if (cdn.isNotEmpty()) return@withContext Result(cdn, errors, announce, subInfo, action)
        }

        // fallback: a JSON array in sing-box format
        if (body.trimStart().startsWith("[")) {
            val singbox = serversFromSingboxArray(body, sub, errors)
            if (singbox.isNotEmpty()) return@withContext Result(singbox, errors, announce, subInfo, action)
        }

        // inGrace is not passed here or to the sing-box path; only the xray paths set locked/grace
        // from the header.
        val servers = LinkParser.parseBatch(body, errors).map { s ->
            s.copy(
                sourceSubscriptionId = sub.id,
            )
        }
        // The generic message is added only when nothing else explains the empty result.
        if (servers.isEmpty() && errors.isEmpty()) {
            errors.add("Подписка не содержит распознаваемых серверов")
        }
        logResult(servers)
        return@withContext Result(servers, errors, announce, subInfo, action)
    }

    /**
     * Разбирает заголовки «CTA-кнопки» (`x-action-button` + context/label/tg-url/web-url).
     *
     * Кнопка есть, ТОЛЬКО когда `x-action-button` стоит в `1`. При любом другом
     * значении (в т.ч. если заголовка нет) кнопки нет. Значения обрезаются от
     * пробелов, пустые считаются отсутствующими; без метки используется «Открыть».
     */
    internal fun parseActionButton(
        button: String?,
        context: String?,
        label: String?,
        tgUrl: String?,
        webUrl: String?,
    ): SubscriptionAction? {
        // Only the exact value "1" after trimming enables the button; "true", "yes" or "01" give
        // no button.
        if (button?.trim() != "1") return null
        val safe = { s: String? -> s?.trim()?.takeIf { it.isNotEmpty() } }
        return SubscriptionAction(
            label = safe(label) ?: "Открыть",
            context = safe(context),
            tgUrl = safe(tgUrl),
            webUrl = safe(webUrl),
        )
    }

    /**
     * Кратко описывает в логе, что сервер отдал и сколько из этого "не настоящие"
     * серверы — чтобы пользователь видел в логе, если панель подсунула
     * заглушку вместо живого конфига (лимит устройств, блокировка по x-hwid).
     */
    private fun logResult(servers: List<ServerProfile>) {
        val real = servers.count { !it.isPlaceholder }
        val placeholders = servers.count { it.isPlaceholder }
        VpnController.log("[sub] parsed: $real реальных серверов, $placeholders заглушек (лимит/блок)")
        if (real == 0 && placeholders > 0) {
            // At most three placeholder names are logged, to keep the log short.
            servers.filter { it.isPlaceholder }.take(3).forEach {
                VpnController.log("[sub] заглушка: «${it.name}»")
            }
            VpnController.log(
                "[sub] сервер вернул только заглушки — вероятно лимит устройств или блокировка для этого x-hwid"
            )
        }
    }

    /**
     * Разбирает заголовок `Subscription-Userinfo` (`upload=..; download=..; total=..; expire=..`)
     * плюс `Profile-Title` в [SubscriptionInfo]. Возвращает null, если панель не прислала
     * ни того ни другого.
     */
    private fun parseSubscriptionInfo(userInfo: String?, profileTitle: String?): SubscriptionInfo? {
        val raw = userInfo?.trim()?.takeIf { it.isNotEmpty() }
        val title = profileTitle?.trim().orEmpty()
        // A title alone still yields an info object, with every counter 0.
        if (raw == null && title.isEmpty()) return null
        val fields = mutableMapOf<String, Long>()
        raw?.split(";")?.forEach { part ->
            val kv = part.split("=", limit = 2)
            if (kv.size == 2) {
                // limit = 2 keeps any '=' inside the value. Non-numeric values become 0, parts
                // without '=' are skipped, and a repeated key keeps its last value. Missing fields
                // default to 0 below.
                fields[kv[0].trim()] = kv[1].trim().toLongOrNull() ?: 0L
            }
        }
        return SubscriptionInfo(
            expireTimestamp = fields["expire"] ?: 0L,
            totalBytes = fields["total"] ?: 0L,
            uploadBytes = fields["upload"] ?: 0L,
            downloadBytes = fields["download"] ?: 0L,
            profileTitle = title,
        )
    }

    /**
     * Доводит сырое значение заголовка `announce` до готовой к показу строки.
     *
     * Значение с префиксом `base64:` декодируется как base64 (допускается
     * URL-safe алфавит) в UTF-8. Без префикса возвращается как есть.
     */
    private fun decodeAnnounce(header: String?): String? {
        if (header == null) return null
        // A blank header counts as absent. A blank decode result or a decode failure also gives
        // null, so an undecodable announce is dropped rather than shown raw.
        val text = header.trim().ifEmpty { return null }
        if (!text.startsWith("base64:", ignoreCase = true)) return text
        val b64 = text.substring("base64:".length).trim()
            .replace('-', '+').replace('_', '/')
        // Same padding rule as the body: a 6-char payload gets two '='. Panels may send it
        // unpadded.
        val padded = b64.padEnd(b64.length + (4 - b64.length % 4) % 4, '=')
        return try {
            Base64.decode(padded, Base64.DEFAULT).toString(Charsets.UTF_8).trim().ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    /** Tries to Base64-decode the body. Returns the decoded text or null. */
    private fun tryDecodeBase64(input: String): String? {
        val clean = input.trim()
            .replace("\r", "").replace("\n", "")
            .replace('-', '+').replace('_', '/')
        // Pads to a multiple of four, e.g. length 10 gets (4 - 2) % 4 = 2 '=' and length 12 gets
        // none. '-' and '_' are mapped to '+' and '/' first so URL-safe input decodes with
        // Base64.DEFAULT.
        val padded = clean.padEnd(clean.length + (4 - clean.length % 4) % 4, '=')
        return try {
            val decoded = String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
            // && binds tighter than ||, so a decoded text starting with "[" is accepted on its
            // own; any other text needs "://" plus one of the listed scheme names. Everything else
            // returns null, and the caller keeps the raw body.
            if (decoded.trimStart().startsWith("[") || decoded.contains("://") &&
                listOf("vless", "hy2", "hysteria2", "vmess", "trojan", "ss://").any { decoded.contains(it) }
            ) decoded else null
        } catch (e: Exception) {
            null
        }
    }

    /** Проверяет, является ли body одним xray-config'ом хотя бы с одним серверным outbound'ом. */
    private fun looksLikeXrayObject(text: String): Boolean = try {
        if (text.trimStart().startsWith("{"))
            outboundsHaveProtocol(JSONObject(text))
        else false
    } catch (_: Exception) { false }

    private fun looksLikeXrayArray(text: String): Boolean = try {
        if (text.trimStart().startsWith("[")) {
            val arr = JSONArray(text)
            // Only element 0 is inspected; later elements are not checked until
            // readyServersFromArray.
            if (arr.length() > 0) arr.optJSONObject(0)?.let { outboundsHaveProtocol(it) } ?: false
            else false
        } else false
    } catch (_: Exception) { false }

    /**
     * Determines whether this config has at least one server outbound:
     * an outbound whose protocol is set and not in [NON_SERVER].
     */
    private fun outboundsHaveProtocol(obj: JSONObject): Boolean {
        val outs = obj.optJSONArray("outbounds") ?: return false
        for (i in 0 until outs.length()) {
            val o = outs.optJSONObject(i) ?: continue
            // optString would return "" for a missing key anyway; this skips it early.
            if (!o.has("protocol")) continue
            // protocol != direct/block а что-то другое  → реальный сервер
            val p = o.optString("protocol")
            if (p.isNotBlank() && p !in NON_SERVER) return true
        }
        return false
    }

    /** Extracts the server description from one xray/CDN config. */
    private fun describeXray(cfg: JSONObject): ServerProfile {
        var protocol = "vless"
        var address = ""
        var port = 443

        // Only the first server outbound describes the profile. The address comes from vnext[0] or
        // servers[0], else from settings.address.
        outerLoop@ for (i in 0 until (cfg.optJSONArray("outbounds")?.length() ?: 0)) {
            val o = cfg.optJSONArray("outbounds")!!.optJSONObject(i) ?: continue
            val proto = o.optString("protocol")
            if (proto.isBlank() || proto in NON_SERVER) continue
            protocol = proto
            val settings = o.optJSONObject("settings")
            val vnext = settings?.optJSONArray("vnext") ?: settings?.optJSONArray("servers")
            val first = vnext?.optJSONObject(0)
            address = first?.optString("address").orEmpty().ifBlank {
                settings?.optString("address").orEmpty()
            }
            // Whenever vnext/servers[0] exists, its port is used (default 443), even if the
            // address came from settings.
            port = first?.optInt("port", 443) ?: settings?.optInt("port", 443) ?: 443
            break@outerLoop
        }

        // If the panel didn't provide remarks, synthesize a sensible name.
        val noteParsed = splitLabelNote(cfg.optString("remarks"))
        // With no remarks title, the name becomes "host:8443"-style, or a fixed label when the
        // address is blank too.
        val finalName = noteParsed.title.ifBlank { if (address.isNotBlank()) "$address:$port" else "Welnovex server" }
        // A note found by ServerNotes.fromConfig takes priority over the note split from remarks.
        val configNote = ServerNotes.fromConfig(cfg.toString()) ?: noteParsed.note

        // Ping endpoints of every server outbound, with their tags.
        val endpoints = extractEndpoints(cfg)

        return ServerProfile(
            name = finalName,
            protocol = ProxyProtocol.fromString(protocol),
            server = address,
            port = port,
            note = configNote,
            endpoints = endpoints,
        )
    }

    /** Возвращает (host, port) сервер-outbound'а либо null если не удаётся. */
    private fun outboundHostPort(o: JSONObject): Pair<String, Int>? {
        val settings = o.optJSONObject("settings") ?: return null
        // Lookup order is vnext, then servers, then settings.address. The first two return even a
        // blank address; the caller drops blank hosts.
        settings.optJSONArray("vnext")?.optJSONObject(0)?.let {
            return it.optString("address") to it.optInt("port", 443)
        }
        settings.optJSONArray("servers")?.optJSONObject(0)?.let {
            return it.optString("address") to it.optInt("port", 443)
        }
        settings.optString("address").takeIf { it.isNotBlank() }?.let {
            return it to settings.optInt("port", 443)
        }
        return null
    }

    /**
     * Извлекает PingEndpoint'ы из outbounds полученного конфига. Каждый
     * серверный outbound с известными host и port становится endpoint'ом.
     *
     * Тег берётся из outbound.tag; если тега нет — fallback "proxy".
     * Теги с префиксом "fb-" помечают запасные endpoint'ы.
     */
    private fun extractEndpoints(cfg: JSONObject): List<PingEndpoint> {
        val outs = cfg.optJSONArray("outbounds") ?: return emptyList()
        val result = mutableListOf<PingEndpoint>()
        for (i in 0 until outs.length()) {
            val o = outs.optJSONObject(i) ?: continue
            val proto = o.optString("protocol")
            if (proto.isBlank() || proto in NON_SERVER) continue
            // "proxy" is used only when the key is absent or null. Several untagged outbounds
            // therefore share that tag.
            val tag = o.optString("tag", "proxy")
            val (host, port) = outboundHostPort(o) ?: continue
            // Outbounds with a blank host or a zero/negative port are not pingable and are
            // skipped.
            if (host.isBlank() || port <= 0) continue
            result.add(
                PingEndpoint(
                    host = host,
                    port = port,
                    tag = tag,
                    fallback = tag.startsWith("fb-"),
                )
            )
        }
        return result
    }

    private fun readyServerFromObject(
        text: String,
        sub: Subscription,
        graceByHeader: Boolean,
    ): ServerProfile {
        // looksLikeXrayObject already parsed this text successfully, so it is not expected to
        // throw here.
        val cfg = JSONObject(text)
        val d = describeXray(cfg)
        // configJson keeps the exact payload text. The array path stores cfg.toString(), which is
        // re-serialized from the parsed object.
        return d.copy(
            name = d.name.ifBlank { "🚀 Welnovex CDN" },
            server = d.server.ifBlank { "cdn.mesh.example" },
            port = if (d.port > 0) d.port else 443,
            xrayConfig = text,
            kind = "json",
            sourceSubscriptionId = sub.id,
            // Locked/grace come from the config's welnovex_locked/welnovex_grace
            // flags or from the x-subscription-type: grace header.
            welnovexLocked = cfg.optBoolean("welnovex_locked", false) || graceByHeader,
            welnovexGrace = cfg.optBoolean("welnovex_grace", false) || graceByHeader,
        )
    }

    /**
     * Каждый элемент массива xray-config'ов становится отдельным профилем
     * с configJson = сырой JSON элемента.
     */
    private fun readyServersFromArray(
        text: String,
        sub: Subscription,
        errors: MutableList<String>,
        graceByHeader: Boolean,
    ): List<ServerProfile> {
        val servers = mutableListOf<ServerProfile>()
        val arr = JSONArray(text)
        for (i in 0 until arr.length()) {
            val cfg = arr.optJSONObject(i) ?: continue
            // Per-element try: one bad config is reported as "config #n" (1-based) and the rest
            // are kept.
            try {
                val d = describeXray(cfg)
                servers.add(
                    d.copy(
                        xrayConfig = cfg.toString(),
                        kind = "json",
                        sourceSubscriptionId = sub.id,
                        welnovexLocked = cfg.optBoolean("welnovex_locked", false) || graceByHeader,
                        welnovexGrace = cfg.optBoolean("welnovex_grace", false) || graceByHeader,
                    )
                )
            } catch (e: Exception) {
                errors.add("config #${i + 1}: ${e.message}")
            }
        }
        return servers
    }

    /**
     * Converts a JSON array of sing-box configs into plain-link servers.
     *
     * Each element is a sing-box config with:
     *   - `remarks` — name
     *   - its first proxy outbound — the server, with its tls and transport
     *     parameters.
     */
    private fun serversFromSingboxArray(text: String, sub: Subscription,
                                        errors: MutableList<String>): List<ServerProfile> {
        val servers = mutableListOf<ServerProfile>()
        val arr = JSONArray(text)
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val outbounds = item.optJSONArray("outbounds") ?: continue
            // The first proxy outbound is the main server. "selector" and "direct"
            // aren't servers.
            var proxy: JSONObject? = null
            for (j in 0 until outbounds.length()) {
                val ob = outbounds.optJSONObject(j) ?: continue
                val t = ob.optString("type")
                // sing-box names the protocol in "type"; the same NON_SERVER set filters
                // selector/urltest/direct.
                if (t.isNotBlank() && t !in NON_SERVER) { proxy = ob; break }
            }
            if (proxy == null) {
                errors.add("config #${i + 1}: нет прокси-outbound")
                continue
            }
            val type = proxy.optString("type")
            val tls = proxy.optJSONObject("tls")
            val transport = proxy.optJSONObject("transport")
            val remarks = splitLabelNote(item.optString("remarks"))
            val name = remarks.title.ifBlank {
                "${proxy.optString("server")}:${proxy.optInt("server_port")}"
            }
            val proto = ProxyProtocol.fromString(type)
            val note = ServerNotes.fromConfig(item.toString()) ?: remarks.note

            val server = proxy.optString("server")
            val port = proxy.optInt("server_port", 443)
            // The uuid is used for vless/vmess; password is the fallback for
            // trojan/shadowsocks-style outbounds.
            val secret = proxy.optString("uuid").ifBlank { proxy.optString("password") }

            // An explicit tls object decides by its "enabled" flag (default false). Without one,
            // only trojan and hysteria2 are assumed to use TLS.
            val useTls = when {
                tls != null -> tls.optBoolean("enabled", false)
                else -> type == "trojan" || type == "hysteria2"
            }
            val tlsSni = tls?.let { it.optString("server_name") }.orEmpty().ifBlank { null }

            // No transport object means plain tcp and no path.
            val network = transport?.let { it.optString("type") }.orEmpty().ifBlank { "tcp" }
            val path = transport?.let { it.optString("path") }.orEmpty().ifBlank { null }

            servers.add(
                ServerProfile(
                    name = name,
                    protocol = proto,
                    server = server,
                    port = port,
                    auth = secret,
                    tls = useTls,
                    sni = tlsSni,
                    transport = network,
                    wsPath = path,
                    sourceSubscriptionId = sub.id,
                    kind = "link",
                    note = note,
                )
            )
        }
        return servers
    }
}
