/*
 * Turns user-entered routing patterns and the rules in an Xray JSON config into NormalizedRule
 * values that pair a match kind with a target group, then checks which user patterns a config rule
 * already covers. fromXrayConfig builds the config list. reconcile splits each of the three user
 * fields, parses every entry with parseUserPattern and passes it to findCoverage against that
 * list. Each pattern then goes either to its group's apply list or to the ignored list. The object
 * keeps no mutable state; the only shared value is the Json parser.
 */
package ru.welnovex.connect.mvp.routing

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Нормализация пользовательских паттернов и правил конфига Xray в [NormalizedRule],
 * проверка покрытия и сверка трёх полей (direct/proxy/block).
 */
object RoutingCoverage {

    /**
     * isLenient lets parseToJsonElement accept config text with unquoted keys and string values;
     * only tree parsing is done here.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Other marks config rules whose outboundTag is missing or empty, and groupRu shows it as
     * "конфиг".
     */
    enum class Group { Direct, Proxy, Block, Other }

    /**
     * Other holds a user pattern with an unrecognised type prefix, kept verbatim; findCoverage
     * never matches it.
     */
    enum class Kind { DomainExact, DomainSuffix, DomainKeyword, IpCidr, Other }

    data class NormalizedRule(val kind: Kind, val value: String, val group: Group)

    /**
     * line is the pattern text as split from the field, not the normalised value, so the caller
     * can show exactly what the user typed.
     */
    data class Ignored(val line: String, val group: Group, val coveredBy: Group)

    data class Reconcile(
        val directApply: List<String>,
        val proxyApply: List<String>,
        val blockApply: List<String>,
        val ignored: List<Ignored>,
    )

    // ─── кейс-инсенсетив сравнение доменов (trailing-dot нормализуется) ─────

    private fun norm(d: String) = d.trim().trimEnd('.').lowercase()
    /**
     * The comparison ignores case, so it stays correct even when one side skipped norm.
     */
    private fun domEq(a: String, b: String) = a.equals(b, ignoreCase = true)

    /** [suffix] покрывает [domain] как «сам + суб-домен». Обе стороны уже нормализованы. */
    private fun suffixCovers(suffix: String, domain: String): Boolean =
        domEq(suffix, domain) || domain.endsWith(".$suffix", ignoreCase = true)

    // проброс для тестов
    fun suffixCoversForTest(suffix: String, domain: String) = suffixCovers(norm(suffix), norm(domain))
    /**
     * Both test hooks run norm first, so suffixCoversForTest("Example.com.", "a.example.com") is
     * true.
     */
    fun domEqForTest(a: String, b: String) = domEq(norm(a), norm(b))

    // ─── пользовательский паттерн → NormalizedRule ──────────────────────────

    /** Либеральный парсинг паттерна пользователя. `null` для пустой/комментарий-строки. */
    fun parseUserPattern(raw: String, group: Group): NormalizedRule? {
        val s = raw.trim()
        /**
         * Blank entries and lines starting with # produce no rule, and reconcile skips them.
         */
        if (s.isEmpty() || s.startsWith("#")) return null
        // *.domain → суффикс
        if (s.startsWith("*.")) return NormalizedRule(Kind.DomainSuffix, norm(s.substring(2)), group)
        // CIDR
        if (s.contains('/')) return NormalizedRule(Kind.IpCidr, s.trim(), group)
        /**
         * An IP literal is accepted before the colon split, so "fe80::1" is not read as a type
         * prefix "fe80" and sent to Other.
         */
        if (Cidr.parseIpLiteral(s) != null) return NormalizedRule(Kind.IpCidr, s.trim(), group)
        // явный префикс type:value
        val i = s.indexOf(':')
        /**
         * i > 0 sends a leading colon to bare handling; "suffix:Example.com" becomes DomainSuffix
         * "example.com". Without a prefix, "google.com" becomes a suffix and "youtube" a keyword.
         */
        if (i > 0) {
            val type = s.substring(0, i).trim().lowercase()
            val v = s.substring(i + 1).trim()
            return when (type) {
                "domain_suffix", "suffix" -> NormalizedRule(Kind.DomainSuffix, norm(v), group)
                "keyword", "domain_keyword" -> NormalizedRule(Kind.DomainKeyword, norm(v), group)
                "domain" -> NormalizedRule(Kind.DomainExact, norm(v), group)
                "ip", "ip_cidr" -> NormalizedRule(Kind.IpCidr, v.trim(), group)
                // нераспознанный префикс: сохраняем строку как есть в Other
                else -> NormalizedRule(Kind.Other, s, group)
            }
        }
        // bare: содержит точку → суффикс, иначе keyword
        return if (s.contains('.')) NormalizedRule(Kind.DomainSuffix, norm(s), group)
        else NormalizedRule(Kind.DomainKeyword, norm(s), group)
    }

    // ─── проверка покрытия ──────────────────────────────────────────────────

    /** Группа конфига, покрывающая [user], либо null. Первое совпадение побеждает. */
    fun findCoverage(user: NormalizedRule, config: List<NormalizedRule>): Group? {
        // Config order matters: the first matching rule's group is returned even if a later rule
        // with another group also matches.
        for (c in config) {
            when (user.kind) {
                Kind.DomainExact -> {
                    if (c.kind == Kind.DomainExact && domEq(c.value, user.value)) return c.group
                    // A suffix rule "example.com" covers the exact user domain "cdn.example.com"
                    // and "example.com" itself.
                    if (c.kind == Kind.DomainSuffix && suffixCovers(c.value, user.value)) return c.group
                }
                Kind.DomainSuffix -> {
                    // A user suffix needs a config suffix equal to it or above it, because an
                    // exact config rule cannot cover the subdomains a suffix includes.
                    if (c.kind == Kind.DomainSuffix && suffixCovers(c.value, user.value)) return c.group
                }
                Kind.IpCidr -> {
                    // The config range is passed first and the user value second.
                    if (c.kind == Kind.IpCidr && Cidr.contains(c.value, user.value)) return c.group
                }
                // для keyword/other пользователя покрытие не проверяется
                Kind.DomainKeyword, Kind.Other -> {}
            }
        }
        return null
    }

    // ─── сверка трёх полей ──────────────────────────────────────────────────

    private fun splitList(raw: String): List<String> =
        raw.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }

    /** Пользовательские поля (direct/proxy/block: строки со \n и ,) vs config. */
    fun reconcile(direct: String, proxy: String, block: String, config: List<NormalizedRule>): Reconcile {
        val directApply = ArrayList<String>()
        val proxyApply = ArrayList<String>()
        val blockApply = ArrayList<String>()
        val ignored = ArrayList<Ignored>()

        fun process(raw: String, group: Group, out: MutableList<String>) {
            for (pattern in splitList(raw)) {
                val n = parseUserPattern(pattern, group) ?: continue
                // With an empty config the lookup is skipped, so every parsed pattern goes to its
                // apply list.
                val coveredBy = if (config.isEmpty()) null else findCoverage(n, config)
                // Duplicate patterns are not merged; each occurrence is recorded separately.
                if (coveredBy != null) ignored.add(Ignored(pattern, group, coveredBy))
                else out.add(pattern)
            }
        }

        // The call order fixes the order of entries in ignored: Direct first, then Proxy, then
        // Block.
        process(direct, Group.Direct, directApply)
        process(proxy, Group.Proxy, proxyApply)
        process(block, Group.Block, blockApply)
        return Reconcile(directApply, proxyApply, blockApply, ignored)
    }

    // ─── читалка конфига Xray ───────────────────────────────────────────────

    /**
     * Разбор `routing.rules` в нормализованные правила покрытия.
     * Распознаёт domain[] с префиксами full/domain/keyword (прочие пропускаются) и ip[] как IP/CIDR.
     * Правила без outboundTag — Other-группа.
     * Битый JSON → пустой список, без краша.
     */
    fun fromXrayConfig(configJson: String): List<NormalizedRule> {
        return try {
            // A non-object root or a missing routing or rules yields an empty list instead of an
            // error.
            val root = json.parseToJsonElement(configJson) as? JsonObject ?: return emptyList()
            val routing = root["routing"] as? JsonObject ?: return emptyList()
            val rules = routing["rules"] as? JsonArray ?: return emptyList()
            val out = ArrayList<NormalizedRule>()
            for (r in rules) {
                val obj = r as? JsonObject ?: continue
                // A non-primitive outboundTag counts as missing, so the rule falls into Other.
                val tagRaw = obj["outboundTag"]?.let { jsonPrimitiveOrNull(it)?.contentOrNull }
                val grp = xrayGroup(tagRaw)
                (obj["domain"] as? JsonArray)?.forEach {
                    // A JSON null entry has null contentOrNull and is skipped; arrays or objects
                    // inside domain are skipped as well.
                    jsonPrimitiveOrNull(it)?.contentOrNull?.let { d -> fromXrayDomain(d, grp)?.let(out::add) }
                }
                (obj["ip"] as? JsonArray)?.forEach {
                    jsonPrimitiveOrNull(it)?.contentOrNull?.let { ip -> fromXrayIp(ip, grp)?.let(out::add) }
                }
            }
            out
        } catch (e: Exception) {
            // Any parse failure ends in an empty list, so callers cannot tell broken JSON from a
            // config without rules.
            emptyList()
        }
    }

    private fun fromXrayDomain(raw: String, group: Group): NormalizedRule? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        val i = s.indexOf(':')
        // An unprefixed entry is treated as a suffix.
        if (i < 0) return NormalizedRule(Kind.DomainSuffix, norm(s), group)
        val type = s.substring(0, i).lowercase()
        val v = s.substring(i + 1)
        return when (type) {
            "full" -> NormalizedRule(Kind.DomainExact, norm(v), group)
            "domain" -> NormalizedRule(Kind.DomainSuffix, norm(v), group)
            "keyword" -> NormalizedRule(Kind.DomainKeyword, norm(v), group)
            else -> null // regexp, geosite: — не нормализуем (не ломаем)
        }
    }

    private fun fromXrayIp(raw: String, group: Group): NormalizedRule? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // geoip: и прочие префиксы — не наш формат
        if (s.contains('/')) return if (Cidr.parseCidr(s) != null) NormalizedRule(Kind.IpCidr, s, group) else null
        if (Cidr.parseIpLiteral(s) != null) return NormalizedRule(Kind.IpCidr, s, group)
        return null
    }

    /**
     * The tag is lowercased first, so "Freedom" maps to Direct and "vpn" to Proxy.
     */
    private fun xrayGroup(tag: String?): Group = when (tag?.lowercase()) {
        "direct", "freedom" -> Group.Direct
        "block", "blackhole", "blocked" -> Group.Block
        // vpn/remote/proxy/любой другой — proxy; null или пустой → Other
        null, "" -> Group.Other
        else -> Group.Proxy
    }

    /**
     * Display label for a group; only Other gets a Russian word.
     */
    fun groupRu(group: Group): String = when (group) {
        Group.Direct -> "direct"
        Group.Proxy -> "proxy"
        Group.Block -> "block"
        Group.Other -> "конфиг"
    }

    /** kotlinx-json: элемент массива — `JsonPrimitive` с `.content`. */
    private fun jsonPrimitiveOrNull(el: JsonElement) =
        el as? JsonPrimitive
}
