package ru.welnovex.connect.mvp.config

import org.json.JSONArray
import org.json.JSONObject
import ru.welnovex.connect.mvp.model.IpStrategy
import ru.welnovex.connect.mvp.model.NetworkSettings
import ru.welnovex.connect.mvp.model.ProxyProtocol
import ru.welnovex.connect.mvp.model.QuicPolicy
import ru.welnovex.connect.mvp.model.RoutingSettings
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.model.XrayLogLevel
import ru.welnovex.connect.mvp.routing.Cidr
import ru.welnovex.connect.mvp.routing.RoutingCoverage
import ru.welnovex.connect.mvp.sub.GeoAvailability

/**
 * Builds Xray JSON configs, either from a profile's own fields or by adjusting a ready config from
 * a subscription. Every builder returns text indented by 2 spaces.
 */
object XrayConfigBuilder {

    const val SOCKS_PORT = 1082
    const val HTTP_PORT = 1083

    /** Порт SOCKS inbound'а проверочного (probe) конфига. */
    const val PROBE_SOCKS_PORT = 11082

    /** Порты локальных inbound'ов (SOCKS и HTTP). */
    val RESERVED_PORTS = setOf(SOCKS_PORT, HTTP_PORT)

    /**
     * Собирает итоговый Xray JSON для профиля.
     *
     * @param logLevel уровень лога Xray (`log.loglevel`).
     * @param grace если true, пользовательские правила маршрутизации не
     *   вливаются в готовый конфиг подписки.
     */
    fun buildConfig(
        p: ServerProfile,
        routing: RoutingSettings = RoutingSettings(),
        logLevel: XrayLogLevel = XrayLogLevel.WARNING,
        grace: Boolean = false,
        network: NetworkSettings = NetworkSettings()
    ): String =
        buildConfigDetailed(p, routing, logLevel, grace, network = network).json

    /**
     * Как [buildConfig], но дополнительно возвращает строки пользовательских
     * правил, уже покрытых конфигом подписки ([MergeOutcome.ignored]), и
     * правила, отброшенные из-за недоступных гео-тегов ([MergeOutcome.geoDisabled]).
     *
     * [droppedInbounds], если передан, получает описания отброшенных inbound'ов
     * готового конфига. [geo] — какие гео-теги доступны.
     */
    fun buildConfigDetailed(
        p: ServerProfile,
        routing: RoutingSettings = RoutingSettings(),
        logLevel: XrayLogLevel = XrayLogLevel.WARNING,
        grace: Boolean = false,
        droppedInbounds: MutableList<String>? = null,
        // По умолчанию все гео-теги считаются доступными.
        geo: GeoAvailability = GeoAvailability.ALL,
        network: NetworkSettings = NetworkSettings()
    ): MergeOutcome {
        // On the profile path, the second list is always empty. Lines dropped for unavailable geo
        // tags go into the third list.
        if (!p.usesReadyConfig) {
            val geoDisabled = mutableListOf<String>()
            val base = buildFromProfile(p, routing, logLevel, geo = geo, disabled = geoDisabled)
            return MergeOutcome(applyNetworkSettings(base, network, p.protocol), emptyList(), geoDisabled)
        }
        // `!!` throws if a ready-config profile has no xrayConfig. Malformed JSON makes
        // normalizeReadyConfig throw, and nothing here catches it.
        val ready = normalizeReadyConfig(p.xrayConfig!!, droppedInbounds)
        // With grace set or no user rules, nothing is merged, so both lists in the outcome are
        // empty.
        return if (grace || routing.isEmpty()) {
            MergeOutcome(applyNetworkSettings(applyLogLevel(ready, logLevel), network, p.protocol), emptyList())
        } else {
            mergeUserRoutingRules(ready, routing, geo).let {
                MergeOutcome(applyNetworkSettings(applyLogLevel(it.json, logLevel), network, p.protocol), it.ignored, it.geoDisabled)
            }
        }
    }

    /**
     * Применяет сетевые настройки ([NetworkSettings]) к готовому Xray JSON:
     *
     * - если заданы [NetworkSettings.dnsServers] — `dns.servers` и `queryStrategy`
     *   плюс правило перехвата порта 53 в DNS outbound. Если DNS не задан, но
     *   выбран не-AUTO [NetworkSettings.effectiveQueryStrategy], а в конфиге уже
     *   есть DNS-серверы, переопределяется только `queryStrategy`.
     * - правило блокировки QUIC (`UDP/443 → блок`), если [NetworkSettings.blocksQuic].
     *
     * Новые правила ставятся перед существующими. Если применять нечего,
     * возвращает тот же JSON. При ошибке парсинга отдаёт исходный JSON как есть.
     */
    fun applyNetworkSettings(json: String, net: NetworkSettings, protocol: ProxyProtocol): String {
        val dnsServers = net.dnsServers
        val blockQuic = net.blocksQuic(protocol)
        // When there is nothing to apply, the text is returned unchanged and not re-indented.
        if (dnsServers.isEmpty() && !blockQuic && net.effectiveQueryStrategy == IpStrategy.AUTO) return json
        return try {
            val root = JSONObject(json)
            val extraRules = JSONArray()

            if (dnsServers.isNotEmpty()) {
                val dns = root.optJSONObject("dns") ?: JSONObject().also { root.put("dns", it) }
                val servers = JSONArray()
                dnsServers.forEach { servers.put(it) }
                dns.put("servers", servers)
                dns.put("queryStrategy", net.effectiveQueryStrategy.xrayValue)
                // Пользователь задал кастомный DNS — перехватываем порт 53
                // в DNS outbound.
                val dnsTag = ensureOutbound(root, "dns", "dns-out")
                // This rule goes into extraRules ahead of the QUIC rule, so it is also first in
                // the final list.
                extraRules.put(
                    JSONObject().put("type", "field").put("port", "53")
                        .put("network", "tcp,udp").put("outboundTag", dnsTag)
                )
            } else if (net.effectiveQueryStrategy != IpStrategy.AUTO && dnsSectionHasServers(root)) {
                // DNS не задан в настройках, но подписка его определила и
                // выбран явный queryStrategy — переопределяем только его
                // в существующей секции (servers и перехват порта 53 не трогаем).
                val dns = root.optJSONObject("dns")!!
                dns.put("queryStrategy", net.effectiveQueryStrategy.xrayValue)
            }

            if (blockQuic) {
                val blockTag = ensureOutbound(root, "blackhole", "block")
                extraRules.put(
                    JSONObject().put("type", "field")
                        .put("network", "udp").put("port", "443")
                        .put("outboundTag", blockTag)
                )
            }

            // Xray checks rules in order and uses the first match. Putting these rules first lets
            // them win over any rule in the subscription. For example, with existing [A, B], the
            // result is [dns-53, quic-block, A, B].
            if (extraRules.length() > 0) {
                val routing = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
                val existing = routing.optJSONArray("rules") ?: JSONArray()
                val merged = JSONArray()
                for (i in 0 until extraRules.length()) merged.put(extraRules.get(i))
                for (i in 0 until existing.length()) merged.put(existing.get(i))
                routing.put("rules", merged)
            }
            root.toString(2)
        } catch (e: Exception) {
            json
        }
    }

    /** Есть ли в секции `dns` непустой список серверов. */
    private fun dnsSectionHasServers(root: JSONObject): Boolean {
        val servers = root.optJSONObject("dns")?.optJSONArray("servers") ?: return false
        return servers.length() > 0
    }

    /** Человекочитаемое описание активных сетевых настроек. */
    fun networkSettingsNotes(net: NetworkSettings, protocol: ProxyProtocol): List<String> {
        val notes = mutableListOf<String>()
        val dnsServers = net.dnsServers
        if (dnsServers.isNotEmpty()) {
            notes += "DNS: ${net.dnsProvider.label} — ${dnsServers.joinToString(", ")} (перехват порта 53 включён)"
        }
        if (net.effectiveQueryStrategy != IpStrategy.AUTO) {
            notes += "queryStrategy: ${net.effectiveQueryStrategy.xrayValue}"
        }
        when {
            net.blocksQuic(protocol) -> notes += "QUIC (UDP/443) блокируется"
            net.quic == QuicPolicy.AUTO && protocol == ProxyProtocol.HYSTERIA2 ->
                notes += "QUIC не блокируется — hysteria2 переносит UDP штатно"
        }
        return notes
    }

    /** Выставляет `log.loglevel`; при ошибке парсинга возвращает исходный JSON. */
    fun applyLogLevel(json: String, level: XrayLogLevel): String {
        return try {
            val root = JSONObject(json)
            val log = root.optJSONObject("log") ?: JSONObject().also { root.put("log", it) }
            log.put("loglevel", level.value)
            root.toString(2)
        } catch (e: Exception) {
            json
        }
    }

    /** Единственный SOCKS inbound проверочного конфига на [PROBE_SOCKS_PORT]. */
    private fun probeInbounds(): JSONArray =
        JSONArray().put(socksInbound("socks-in", PROBE_SOCKS_PORT))

    /**
     * Конфиг для проверки доступности: один proxy outbound, без observatory и балансировщиков.
     * Для готового конфига все правила заменяются одним правилом на первый proxy outbound.
     */
    fun probeConfig(p: ServerProfile): String {
        if (p.usesReadyConfig) {
            val root = JSONObject(normalizeReadyConfig(p.xrayConfig!!))
            // The ready config's inbounds are replaced completely, so the probe listens only on
            // PROBE_SOCKS_PORT.
            root.put("inbounds", probeInbounds())
            root.remove("observatory")
            root.remove("burstObservatory")
            // With no proxy-like outbound, the subscription's routing is kept as it is. Only the
            // inbounds and observatories have changed at this point.
            val tag = firstProxyTag(root) ?: return root.toString(2)
            val routing = root.optJSONObject("routing")
            if (routing != null) {
                // Balancers are removed along with all old rules, so no rule can still point at a
                // balancer tag.
                routing.remove("balancers")
                routing.put(
                    "rules",
                    JSONArray().put(
                        JSONObject()
                            .put("type", "field")
                            .put("network", "tcp,udp")
                            .put("outboundTag", tag)
                    )
                )
            }
            return root.toString(2)
        }
        val root = JSONObject()
        // The probe always logs at "warning", whatever level the user picked.
        root.put("log", JSONObject().put("loglevel", "warning"))
        root.put("inbounds", probeInbounds())
        root.put(
            "outbounds",
            JSONArray()
                .put(buildProxyOutbound(p))
                .put(JSONObject().put("protocol", "freedom").put("tag", "direct"))
        )
        root.put(
            "routing",
            JSONObject()
                .put("domainStrategy", "AsIs")
                .put("rules", JSONArray().put(
                    JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "proxy")
                ))
        )
        root.put(
            "dns",
            JSONObject().put("servers", JSONArray().put("1.1.1.1").put("8.8.8.8"))
        )
        return root.toString(2)
    }

    private fun firstProxyTag(root: JSONObject): String? {
        val outbounds = root.optJSONArray("outbounds") ?: return null
        for (i in 0 until outbounds.length()) {
            val out = outbounds.optJSONObject(i) ?: continue
            val proto = out.optString("protocol")
            // A blank protocol or one in NON_SERVER is passed over. The first remaining
            // outbound wins, and a blank tag falls back to "proxy".
            if (proto.isBlank() || proto in NON_SERVER) continue
            return out.optString("tag").ifBlank { "proxy" }
        }
        return null
    }

    private val NON_SERVER = setOf(
        "freedom", "blackhole", "direct", "block", "dns", "loopback", "selector", "urltest"
    )

    private fun buildFromProfile(
        p: ServerProfile, routing: RoutingSettings, logLevel: XrayLogLevel,
        geo: GeoAvailability = GeoAvailability.ALL, disabled: MutableList<String>? = null
    ): String {
        val root = JSONObject()
        root.put("log", JSONObject().put("loglevel", logLevel.value))
        root.put("inbounds", defaultInbounds())
        root.put(
            "outbounds",
            JSONArray()
                .put(buildProxyOutbound(p))
                .put(JSONObject().put("protocol", "freedom").put("tag", "direct"))
                .put(JSONObject().put("protocol", "blackhole").put("tag", "block"))
        )
        root.put("routing", buildRouting(routing, geo, disabled))
        root.put("dns", JSONObject().put("servers", JSONArray().put("1.1.1.1").put("8.8.8.8")))
        return root.toString(2)
    }

    private fun socksInbound(tag: String, port: Int = SOCKS_PORT): JSONObject =
        JSONObject()
            .put("tag", tag)
            .put("listen", "127.0.0.1")
            .put("port", port)
            .put("protocol", "socks")
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            .put("sniffing", sniffing())

    private fun sniffing(): JSONObject =
        JSONObject()
            .put("enabled", true)
            .put("destOverride", JSONArray().put("http").put("tls").put("quic"))
            .put("routeOnly", true)

    private fun httpInbound(tag: String): JSONObject =
        JSONObject()
            .put("tag", tag)
            .put("listen", "127.0.0.1")
            .put("port", HTTP_PORT)
            .put("protocol", "http")

    private fun defaultInbounds(): JSONArray =
        JSONArray()
            .put(socksInbound("socks-in"))
            .put(httpInbound("http-in"))

    private fun buildRouting(
        routing: RoutingSettings, geo: GeoAvailability = GeoAvailability.ALL,
        disabled: MutableList<String>? = null
    ): JSONObject {
        val rules = JSONArray()
        // The order is user block, then direct, then proxy, then private ranges, then the
        // catch-all. A user block rule therefore beats a direct rule for the same host. A user
        // proxy rule for a private IP beats the private-range direct rule.
        userRule(routing.block, "block", geo, disabled)?.forEach { rules.put(it) }
        userRule(routing.direct, "direct", geo, disabled)?.forEach { rules.put(it) }
        userRule(routing.proxy, "proxy", geo, disabled)?.forEach { rules.put(it) }
        rules.put(
            JSONObject()
                .put("type", "field")
                .put(
                    "ip",
                    JSONArray()
                        .put("10.0.0.0/8")
                        .put("172.16.0.0/12")
                        .put("192.168.0.0/16")
                        .put("127.0.0.0/8")
                        .put("::1/128")
                        .put("fc00::/7")
                        .put("fe80::/10")
                )
                .put("outboundTag", "direct")
        )
        // This catch-all matches all remaining TCP and UDP traffic, so it must stay last.
        rules.put(JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "proxy"))
        // With IPIfNonMatch, a domain that matches no domain rule is resolved, and the rules are
        // checked again using its IP.
        return JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules)
    }

    /**
     * Разбирает строки правил (через перевод строки или запятую) в domain- и
     * ip-правила для [outboundTag]. Строки, которые [geo] не может сматчить,
     * пропускаются и попадают в [disabled]. Пустой ввод даёт null.
     */
    private fun userRule(
        raw: String, outboundTag: String, geo: GeoAvailability = GeoAvailability.ALL,
        disabled: MutableList<String>? = null
    ): List<JSONObject>? {
        val items = raw.split('\n', ',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (items.isEmpty()) return null
        val domains = JSONArray()
        val ips = JSONArray()
        for (item in items) {
            // The geo check runs before classification. A rejected line goes into neither array.
            if (!geo.canMatch(item)) {
                disabled?.add(item)
                continue
            }
            // Classified as on the ready-config path: a pasted URL gives its host, and a typed
            // prefix or wildcard gives its Xray matcher. A line with no matcher is dropped.
            val (domain, ip) = xrayMatcher(item) ?: continue
            if (domain != null) domains.put(domain)
            if (ip != null) ips.put(ip)
        }
        // Domains and IPs get separate rules because Xray joins the conditions of one field rule
        // with AND. One shared rule would match nothing useful.
        return buildList {
            if (domains.length() > 0) add(JSONObject().put("type", "field").put("domain", domains).put("outboundTag", outboundTag))
            if (ips.length() > 0) add(JSONObject().put("type", "field").put("ip", ips).put("outboundTag", outboundTag))
        }
    }

    /**
     * Every protocol other than HYSTERIA2 and TROJAN is built as VLESS.
     */
    private fun buildProxyOutbound(p: ServerProfile): JSONObject = when (p.protocol) {
        ProxyProtocol.HYSTERIA2 -> buildHysteria(p)
        ProxyProtocol.TROJAN -> buildTrojan(p)
        else -> buildVless(p)
    }

    private fun buildVless(p: ServerProfile): JSONObject {
        val user = JSONObject().put("id", p.auth).put("encryption", "none")
        // `flow` is written only when it is non-blank.
        if (!p.flow.isNullOrBlank()) user.put("flow", p.flow)
        val vnext = JSONObject()
            .put("address", p.server)
            .put("port", p.port)
            .put("users", JSONArray().put(user))
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(vnext)))
            .put("streamSettings", buildStream(p))
    }

    private fun buildTrojan(p: ServerProfile): JSONObject {
        val server = JSONObject()
            .put("address", p.server)
            .put("port", p.port)
            .put("password", p.auth)
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "trojan")
            .put("settings", JSONObject().put("servers", JSONArray().put(server)))
            .put("streamSettings", buildStream(p))
    }

    private fun buildHysteria(p: ServerProfile): JSONObject {
        // If the SNI is blank, the server address is used as serverName.
        val sni = p.sni?.takeIf { it.isNotBlank() } ?: p.server
        val tls = JSONObject()
            .put("serverName", sni)
            .put("alpn", JSONArray().put("h3"))
            // Для hysteria2 fingerprint всегда `firefox`.
            .put("fingerprint", "firefox")
            .put("allowInsecure", p.allowInsecure)

        val settings = JSONObject()
            .put("address", p.server)
            .put("port", p.port)
            .put("version", 2)

        val hysteriaSettings = JSONObject()
            .put("auth", p.auth)
            .put("version", 2)

        val streamSettings = JSONObject()
            .put("network", "hysteria")
            .put("security", "tls")
            .put("hysteriaSettings", hysteriaSettings)
            .put("tlsSettings", tls)

        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "hysteria")
            .put("settings", settings)
            .put("streamSettings", streamSettings)
    }

    /**
     * streamSettings: пустой transport → `tcp`, `splithttp` → `xhttp`;
     * безопасность reality/tls/none и настройки транспорта ws/grpc/xhttp.
     */
    private fun buildStream(p: ServerProfile): JSONObject {
        val stream = JSONObject()
        val network = when {
            // A blank transport becomes tcp, and "splithttp" is renamed to "xhttp". Any other
            // value is passed through unchanged, and the `when` below ignores it.
            p.transport.isBlank() -> "tcp"
            p.transport == "splithttp" -> "xhttp"
            else -> p.transport
        }
        stream.put("network", network)

        val sni = p.sni?.takeIf { it.isNotBlank() } ?: p.server
        // A Reality public key takes priority over the `tls` flag. The fingerprint defaults to
        // "chrome", and shortId defaults to an empty string.
        if (!p.realityPublicKey.isNullOrBlank()) {
            stream.put("security", "reality").put(
                "realitySettings",
                JSONObject()
                    .put("fingerprint", p.fingerprint?.takeIf { it.isNotBlank() } ?: "chrome")
                    .put("publicKey", p.realityPublicKey)
                    .put("serverName", sni)
                    .put("shortId", p.realityShortId ?: "")
            )
        } else if (p.tls) {
            val tlsObj = JSONObject()
                .put("serverName", sni)
                .put("allowInsecure", p.allowInsecure)
            // fingerprint добавляется только вне xhttp.
            if (network != "xhttp" && !p.fingerprint.isNullOrBlank()) {
                tlsObj.put("fingerprint", p.fingerprint)
            }
            if (!p.alpn.isNullOrBlank()) {
                // For example, alpn "h2, http/1.1" becomes ["h2","http/1.1"].
                tlsObj.put("alpn", jsonStringArray(p.alpn))
            }
            stream.put("security", "tls").put("tlsSettings", tlsObj)
        } else {
            stream.put("security", "none")
        }

        when (network) {
            "ws" -> stream.put(
                "wsSettings",
                JSONObject().put("path", p.wsPath ?: "/").apply {
                    // Host-заголовок WS задаётся отдельно от SNI.
                    if (!p.wsHost.isNullOrBlank()) {
                        put("headers", JSONObject().put("Host", p.wsHost))
                    }
                }
            )
            "grpc" -> stream.put(
                "grpcSettings",
                JSONObject().put("serviceName", p.grpcServiceName ?: "")
            )
            "xhttp" -> {
                // xhttp: path + mode + host (из WS-Host, иначе SNI/сервер).
                val hostHeader = p.wsHost?.takeIf { it.isNotBlank() } ?: sni
                val xhttp = JSONObject()
                    .put("path", p.wsPath?.takeIf { it.isNotBlank() } ?: "/")
                    .put("mode", "auto")
                // hostHeader is blank only when wsHost, sni and server are all blank.
                if (hostHeader.isNotBlank()) xhttp.put("host", hostHeader)
                stream.put("xhttpSettings", xhttp)
            }
        }
        return stream
    }

    /**
     * Приводит inbounds готового конфига к локальному SOCKS на 127.0.0.1:[SOCKS_PORT]:
     * оставляется первый socks inbound (или создаётся стандартный), остальные
     * отбрасываются. Без inbounds ставятся стандартные SOCKS и HTTP.
     * [dropped], если передан, получает описания отброшенных inbound'ов.
     */
    fun normalizeReadyConfig(json: String): String = normalizeReadyConfig(json, null)

    fun normalizeReadyConfig(json: String, dropped: MutableList<String>?): String {
        val root = JSONObject(json)
        val oldInbounds = root.optJSONArray("inbounds") ?: JSONArray()
        // Only a config without inbounds gets the HTTP inbound. Otherwise the result keeps a
        // single SOCKS inbound.
        if (oldInbounds.length() == 0) {
            root.put("inbounds", defaultInbounds())
            return root.toString(2)
        }

        // Берём первый socks из исходного конфига, но приводим к стандарту;
        // остальные входы — в `dropped` с портом и тегом.
        var firstSocks: JSONObject? = null
        for (i in 0 until oldInbounds.length()) {
            // Entries that are not objects are skipped and are not reported in `dropped`.
            val inbound = oldInbounds.optJSONObject(i) ?: continue
            val protocol = inbound.optString("protocol")
            if (protocol == "socks" && firstSocks == null) {
                firstSocks = inbound
                continue
            }
            // Each entry looks like "http:8080 (tag=http-in)". A missing protocol shows as "?" and
            // a blank tag as "—".
            dropped?.add(
                "${protocol.ifBlank { "?" }}:${inbound.opt("port")} " +
                    "(tag=${inbound.optString("tag").ifBlank { "—" }})"
            )
        }

        val inbounds = JSONArray()

        // The kept inbound is edited in place, so its tag, auth and other settings survive. listen
        // and port are always overwritten. udp is set only when absent, so an explicit false
        // stays.
        val socks = firstSocks?.apply {
            put("listen", "127.0.0.1")
            put("port", SOCKS_PORT)
            val settings = optJSONObject("settings") ?: JSONObject().also { put("settings", it) }
            if (!settings.has("udp")) settings.put("udp", true)
            if (!has("sniffing")) put("sniffing", sniffing())
        } ?: socksInbound("socks-in")
        inbounds.put(socks)
        root.put("inbounds", inbounds)
        return root.toString(2)
    }

    data class MergeOutcome(
        val json: String,
        val ignored: List<String>,
        /** Правила, отброшенные из-за недоступных гео-тегов. */
        val geoDisabled: List<String> = emptyList()
    )

    /**
     * Добавляет пользовательские direct/proxy/block правила в конец `routing.rules`
     * готового Xray JSON. Строки, уже покрытые правилами подписки, не добавляются
     * и попадают в [MergeOutcome.ignored]; правила с недоступными гео-тегами —
     * в [MergeOutcome.geoDisabled]. Если добавлять нечего, JSON возвращается как
     * есть. Любая ошибка → исходный JSON и пустые списки.
     */
    fun mergeUserRoutingRules(
        configJson: String,
        routing: RoutingSettings,
        geo: GeoAvailability = GeoAvailability.ALL
    ): MergeOutcome {
        return try {
            val coverage = RoutingCoverage.fromXrayConfig(configJson)
            val reconciled = RoutingCoverage.reconcile(routing.direct, routing.proxy, routing.block, coverage)
            val ignored = reconciled.ignored.map { s ->
                "${s.line} — уже определено в конфиге подписки (${RoutingCoverage.groupRu(s.coveredBy)})"
            }
            val directApply = reconciled.directApply
            val proxyApply = reconciled.proxyApply
            val blockApply = reconciled.blockApply
            // When nothing needs to be appended, the JSON is returned without re-indenting. The
            // covered lines are still reported.
            if (directApply.isEmpty() && proxyApply.isEmpty() && blockApply.isEmpty()) {
                return MergeOutcome(configJson, ignored)
            }

            val root = JSONObject(configJson)
            val routingSection = root.optJSONObject("routing") ?: JSONObject().also { root.put("routing", it) }
            val rules = routingSection.optJSONArray("rules") ?: JSONArray().also {
                routingSection.put("rules", it)
            }

            // These calls may append a new freedom or blackhole outbound, so the returned config
            // can have more outbounds than the input.
            val directTag = ensureOutbound(root, "freedom", "direct")
            val blockTag = ensureOutbound(root, "blackhole", "block")
            // When no proxy-like outbound exists, the literal tag "proxy" is used.
            val proxyTag = findProxyTag(root) ?: "proxy"

            // Порядок block → direct → proxy.
            val ignoredGeo = mutableListOf<String>()
            // User rules are appended after the subscription's own rules, so subscription rules
            // win where both match.
            appendUserRules(rules, blockApply, blockTag, geo, ignoredGeo)
            appendUserRules(rules, directApply, directTag, geo, ignoredGeo)
            appendUserRules(rules, proxyApply, proxyTag, geo, ignoredGeo)

            MergeOutcome(root.toString(2), ignored, ignoredGeo)
        } catch (e: Exception) {
            // Any failure discards the already computed `ignored` lines as well.
            MergeOutcome(configJson, emptyList())
        }
    }

    /**
     * Находит outbound с заданным `protocol` и возвращает его `tag` (или
     * [preferredTag], если тег пуст). Если такого нет — добавляет новый с
     * [preferredTag] либо первым свободным `preferredTag-N`.
     */
    private fun ensureOutbound(root: JSONObject, protocol: String, preferredTag: String): String {
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray().also {
            root.put("outbounds", it)
        }
        val existing = HashSet<String>()
        for (i in 0 until outbounds.length()) {
            val out = outbounds.optJSONObject(i) ?: continue
            val tag = out.optString("tag")
            if (tag.isNotBlank()) existing.add(tag)
            // Returns the first outbound with this protocol, even when it appears after outbounds
            // whose tags collide.
            if (out.optString("protocol") == protocol) return out.optString("tag").ifBlank { preferredTag }
        }
        var tag = preferredTag
        var suffix = 1
        // For example, with existing tags {block, block-1}, the new tag is "block-2".
        while (tag in existing) tag = "$preferredTag-${suffix++}"
        outbounds.put(JSONObject().put("protocol", protocol).put("tag", tag))
        return tag
    }

    private fun findProxyTag(root: JSONObject): String? = firstProxyTag(root)

    /**
     * Добавляет в конец [rules] domain- и ip-правила для [outboundTag].
     * Строки, чьи матчеры [geo] не может сматчить, пропускаются и попадают в [disabled].
     */
    private fun appendUserRules(
        rules: JSONArray, lines: List<String>, outboundTag: String,
        geo: GeoAvailability = GeoAvailability.ALL, disabled: MutableList<String>? = null
    ) {
        if (lines.isEmpty()) return
        val domains = JSONArray()
        val ips = JSONArray()
        for (line in lines) {
            // Lines with no matcher are dropped silently and never reach `disabled`.
            val (domain, ip) = xrayMatcher(line) ?: continue
            // In Kotlin `&&` binds tighter than `||`. The line is disabled if either of its
            // matchers cannot be matched.
            if (domain != null && !geo.canMatch(domain) || ip != null && !geo.canMatch(ip)) {
                disabled?.add(line)
                continue
            }
            if (domain != null) domains.put(domain)
            if (ip != null) ips.put(ip)
        }
        if (domains.length() > 0) {
            rules.put(JSONObject().put("type", "field").put("domain", domains).put("outboundTag", outboundTag))
        }
        if (ips.length() > 0) {
            rules.put(JSONObject().put("type", "field").put("ip", ips).put("outboundTag", outboundTag))
        }
    }

    /** Хост из `scheme://host[:port]/path`; строка без схемы → null. */
    internal fun hostOfUrl(line: String): String? {
        val sep = line.indexOf("://")
        // A missing "://" or one at index 0 means there is no scheme. For example, "domain:a.com"
        // is not treated as a URL.
        if (sep <= 0) return null
        if (!line.substring(0, sep).all { it.isLetterOrDigit() || it == '+' || it == '-' || it == '.' }) return null
        val authority = line.substring(sep + 3)
        val stop = authority.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val hostport = (if (stop >= 0) authority.substring(0, stop) else authority).substringAfterLast('@')
        val host = if (hostport.startsWith("[")) hostport.substringAfter('[').substringBefore(']')
        else hostport.substringBefore(':')
        return host.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Превращает строку правила пользователя в пару (domain-матчер, ip-матчер)
     * Xray. Пустые строки, комментарии, `process:`, неизвестные префиксы и
     * непонятые строки с `/` дают null.
     */
    private fun xrayMatcher(line: String): Pair<String?, String?>? {
        val raw = line.trim()
        if (raw.isEmpty() || raw.startsWith("#")) return null
        // Если вставлен URL, берём из него хост.
        val probe = hostOfUrl(raw) ?: raw
        val lower = probe.lowercase()

        // geosite and geoip values keep their original case. Only the prefix test ignores case.
        if (lower.startsWith("geosite:")) return probe to null
        if (lower.startsWith("geoip:")) return null to probe
        if (lower.startsWith("process:")) return null

        // Wildcard `*.domain` → домен с поддоменами.
        if (probe.startsWith("*.")) return "domain:${probe.substring(2)}" to null

        // Голый CIDR/IP → IP-матчер.
        if (Cidr.parseCidr(probe) != null) return null to probe

        // Префикс вида `тип:значение`; неизвестный тип пропускается.
        val colon = probe.indexOf(':')
        // The user's "domain:" prefix means an exact match and maps to Xray "full:". Xray's own
        // "domain:" is produced by "suffix:". An unknown type returns null, so the line is dropped
        // silently.
        if (colon > 0) {
            val tag = probe.substring(0, colon).lowercase()
            val value = probe.substring(colon + 1).trim()
            return when (tag) {
                "domain_suffix", "suffix" -> "domain:$value" to null        // домен + поддомены
                "domain" -> "full:$value" to null                           // точный домен
                "domain_keyword", "keyword" -> "keyword:$value" to null
                "domain_regex", "regex" -> "regexp:$value" to null
                "ip_cidr", "ip" -> null to value
                else -> null
            }
        }

        // Голый хост с точкой — домен с поддоменами, слово без точки — keyword.
        if (probe.contains('/')) return null
        // For example, "example.com" becomes "domain:example.com", and "google" becomes
        // "keyword:google".
        return if (probe.contains('.')) "domain:$probe" to null else "keyword:$probe" to null
    }

    /** Непустые теги объектов массива [field] корня JSON. */
    fun tags(json: String, field: String): List<String> {
        // Malformed JSON throws. A missing or non-array field gives an empty list.
        val array = JSONObject(json).optJSONArray(field) ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.optString("tag")?.takeIf { it.isNotBlank() }
        }
    }

    /** Проверяет уникальность тегов inbounds, outbounds и балансировщиков. */
    fun validate(json: String) {
        val root = JSONObject(json)
        checkUnique(root.optJSONArray("inbounds"), "inbound")
        checkUnique(root.optJSONArray("outbounds"), "outbound")
        checkUnique(root.optJSONObject("routing")?.optJSONArray("balancers"), "routing balancer")
    }

    private fun checkUnique(arr: JSONArray?, what: String) {
        if (arr == null) return
        val seen = HashSet<String>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val tag = item.optString("tag")?.takeIf { it.isNotBlank() } ?: continue
            // Throws on the first repeated tag. Untagged entries and non-objects are never
            // compared.
            if (!seen.add(tag)) throw IllegalStateException("duplicate $what tag: $tag")
        }
    }

    private fun jsonStringArray(csv: String): JSONArray {
        val array = JSONArray()
        csv.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { array.put(it) }
        return array
    }
}
