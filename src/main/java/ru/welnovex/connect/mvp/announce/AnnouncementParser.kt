package ru.welnovex.connect.mvp.announce

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object AnnouncementParser {

    /**
     * isLenient = false keeps the syntax strict, so a body with unquoted keys or values fails to
     * parse and the whole response becomes FAILED.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = false }

    // An unparseable body or a missing "announcements" array returns FAILED
    // and an empty list instead of throwing.
    fun parseResponse(body: String?): Pair<Outcome, List<AnnouncementItem>> {
        // A null body becomes an empty string, which fails to parse and yields FAILED.
        val root = runCatching { json.parseToJsonElement(body.orEmpty()) }.getOrNull()
            ?: return Outcome.FAILED to emptyList()
        val obj = root as? JsonObject ?: return Outcome.FAILED to emptyList()
        val list = obj["announcements"] as? JsonArray ?: return Outcome.FAILED to emptyList()
        // A bad item is dropped without failing the others. The result is still OK when every item
        // was dropped.
        val items = list.mapNotNull { parseItem(it) }
        return Outcome.OK to items
    }

    // Items are normalized but not filtered for eligibility here. Items without
    // a positive id, or with neither a usable title nor a body, are dropped.
    // Other malformed fields fall back to their defaults (a bad link just
    // becomes null).
    fun parseItem(el: JsonElement): AnnouncementItem? {
        val o = el as? JsonObject ?: return null
        // A string id ("77") reads as absent, so the item is dropped.
        val id = readInt(o, "id")?.takeIf { it > 0 } ?: return null
        val title = readString(o, "title")
        val body = readString(o, "body").orEmpty()
        // A whitespace-only title counts as missing. A blank body is kept when the title is
        // usable.
        if (title.isNullOrBlank() && body.isBlank()) return null
        // An explicit "static" or "qr" image_type is kept even when the url is absent.
        val imageUrl = readString(o, "image_url")
        return AnnouncementItem(
            id = id,
            slug = readString(o, "slug").orEmpty(),
            title = title?.takeIf { it.isNotBlank() },
            body = body,
            imageType = parseImageType(readString(o, "image_type"), imageUrl),
            // A blank image_url normalizes to null.
            imageUrl = imageUrl?.takeIf { it.isNotBlank() },
            linkUrl = normalizeLink(readString(o, "link_url")),
            linkButtonText = readString(o, "link_button_text"),
            copyable = readBool(o, "copyable") ?: false,
            dismissible = readBool(o, "dismissible") ?: true,
            eyebrow = readString(o, "eyebrow"),
            priority = readInt(o, "priority") ?: 0,
            startsAt = readUtcDate(o, "starts_at"),
            endsAt = readUtcDate(o, "ends_at"),
            minAppVersion = readString(o, "min_app_version"),
            maxAppVersion = readString(o, "max_app_version"),
            platforms = readStringArray(o, "platforms"),
            kind = readString(o, "kind") ?: "info",
            accentColor = readHexColor(o, "accent_color"),
            showMode = readString(o, "show_mode") ?: "once",
        )
    }

    // An absent or empty field means no image; an unknown value is inferred from the url.
    fun parseImageType(raw: String?, imageUrl: String?): AnnouncementItem.ImageKind =
        when (raw?.trim()?.lowercase().orEmpty()) {
            "static" -> AnnouncementItem.ImageKind.STATIC
            "qr" -> AnnouncementItem.ImageKind.QR
            "none", "" -> AnnouncementItem.ImageKind.NONE
            // Unknown value: a url means an image, none means no image.
            else -> if (imageUrl.isNullOrBlank()) AnnouncementItem.ImageKind.NONE else AnnouncementItem.ImageKind.STATIC
        }

    // Accepted only when the scheme is http or https (case-insensitively).
    // Everything else (ftp, javascript:, data:, malformed) becomes null.
    // The returned string is the trimmed original input.
    fun normalizeLink(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // The scheme is what precedes `://`: it must be non-empty, be followed
        // by something, start with a letter and hold only letters, digits,
        // '+', '-' and '.'.
        val schemeStop = trimmed.substringBefore("://", missingDelimiterValue = "")
        val scheme = if (schemeStop.isEmpty() || trimmed.length == schemeStop.length + "://".length) {
            null
        } else {
            schemeStop.takeIf {
                it.first().isLetter() && it.all { c -> c.isLetterOrDigit() || c == '+' || c == '-' || c == '.' }
            }
        } ?: return null
        return when (scheme.lowercase()) {
            "http", "https" -> trimmed
            else -> null
        }
    }

    // Eligibility: platform in the allowlist (trimmed, case-insensitive),
    // nowMs within starts_at/ends_at, and the app version within
    // min/max_app_version. A null allowlist means everyone.
    fun isEligible(item: AnnouncementItem, platform: String, appVersion: String, nowMs: Long): Boolean {
        // An empty platforms array matches no platform, so the item is never eligible. The
        // platform argument itself is not trimmed.
        item.platforms?.let { allowed ->
            if (allowed.none { it.trim().equals(platform, ignoreCase = true) }) return false
        }
        // Both bounds are inclusive: nowMs equal to starts_at or ends_at is still eligible.
        item.startsAt?.let { if (nowMs < it) return false }
        item.endsAt?.let { if (nowMs > it) return false }
        // A blank version bound imposes no limit.
        item.minAppVersion?.takeIf { it.isNotBlank() }?.let { if (compareVersions(appVersion, it) < 0) return false }
        item.maxAppVersion?.takeIf { it.isNotBlank() }?.let { if (compareVersions(appVersion, it) > 0) return false }
        return true
    }

    // Numeric per-component version compare ("2.10.0" >= "2.9.0"):
    // split on '.', compare each component as a number from its leading
    // digits (garbage → 0), missing components count as 0.
    fun compareVersions(a: String, b: String): Int {
        // "2.10" vs "2.9.0" is positive (10 > 9). "1.0" equals "1", and "2.0-beta" equals "2.0".
        val pa = versionParts(a)
        val pb = versionParts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val cmp = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (cmp != 0) return cmp
        }
        return 0
    }

    /**
     * A digit run too large for an Int reads as 0, and an empty string yields [0].
     */
    private fun versionParts(v: String): List<Int> =
        v.trim().split('.').map { part ->
            part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }

    // Lenient field reads: a field of the wrong JSON type reads as absent
    // instead of throwing.
    fun readString(o: JsonObject, key: String): String? = (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    // A string is never coerced into a number; only JSON numbers that fit
    // in an Int count.
    fun readInt(o: JsonObject, key: String): Int? =
        (o[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull()

    // JSON booleans only: a string "true" or any other token reads as absent.
    fun readBool(o: JsonObject, key: String): Boolean? =
        (o[key] as? JsonPrimitive)?.takeIf { !it.isString }?.let {
            // A JSON null has the content "null", so it reads as absent and the default applies.
            when (it.content) {
                "true" -> true
                "false" -> false
                else -> null
            }
        }

    // The string entries of a JSON array; non-string entries are dropped,
    // a non-array reads as null.
    fun readStringArray(o: JsonObject, key: String): List<String>? =
        (o[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }

    // Only a strict RRGGBB (optionally prefixed with '#') is accepted; anything
    // else reads as null. The result is an opaque ARGB int.
    fun readHexColor(o: JsonObject, key: String): Int? {
        val raw = readString(o, key)?.trim()?.removePrefix("#") ?: return null
        // The explicit digit check rejects signed input such as "-00001", which toLongOrNull(16)
        // alone would accept.
        if (raw.length != 6 || raw.any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' }) return null
        val rgb = raw.toLongOrNull(16) ?: return null
        // Combined as Long, since the alpha byte overflows a positive Int.
        return (0xFF000000L or rgb).toInt()
    }

    /**
     * Order matters because DateFormat.parse may stop before the end of the text. If the date-only
     * pattern came earlier, it would accept a full timestamp and drop its time.
     */
    private val DATE_PATTERNS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd",
    )

    // Tries each pattern in UTC; null (not a throw) on anything unparseable.
    fun parseUtcDate(raw: String?): Long? {
        val s = raw?.trim()
        if (s.isNullOrEmpty()) return null
        for (pattern in DATE_PATTERNS) {
            val df = SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                // Strict parsing rejects out-of-range values such as a 30th of February instead of
                // rolling them forward.
                isLenient = false
            }
            // One failing pattern must not skip the remaining patterns.
            runCatching { df.parse(s) }.getOrNull()?.let { return it.time }
        }
        return null
    }

    /**
     * A numeric timestamp is not a string, so it reads as absent and leaves that bound open.
     */
    fun readUtcDate(o: JsonObject, key: String): Long? = parseUtcDate(readString(o, key))

    enum class Outcome { OK, REJECTED, FAILED }
}
