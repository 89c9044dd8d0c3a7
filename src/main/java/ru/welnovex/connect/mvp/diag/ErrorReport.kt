package ru.welnovex.connect.mvp.diag

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json

/** Formats [epochMillis] as a UTC timestamp of the form "yyyy-MM-ddTHH:mm:ssZ". */
fun utcTimestamp(epochMillis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        // SimpleDateFormat would otherwise use the device zone, making the literal 'Z' false. For
        // example, 0 gives "1970-01-01T00:00:00Z".
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(epochMillis))

/**
 * The subscription "type" token for error payloads — a lowercase string or null:
 *  * [grace] set -> "grace";
 *  * otherwise the LAST profile-title token with any letter, e.g.
 *    "WELNOVEX BLACK" -> "black" (the "welnovex" brand token alone is ignored);
 *  * nothing usable (no title, or brand-only) -> null.
 */
fun subscriptionTypeOf(profileTitle: String?, grace: Boolean): String? {
    // Grace wins over any profile title.
    if (grace) return "grace"
    // "WELNOVEX BLACK+" gives tokens "WELNOVEX" and "BLACK", so the result is "black". Digit-only
    // tokens like "30" are dropped. The brand check applies only to the last token.
    return profileTitle.orEmpty()
        .split(' ', '\t', '\n')
        .map { it.filter(Char::isLetterOrDigit) }
        .filter { tok -> tok.any { it.isLetter() } }
        .lastOrNull()
        ?.lowercase()
        ?.takeIf { it != "welnovex" }
}

/**
 * Null fields are omitted, defaults are written, and stored lines with extra keys still decode.
 */
val ErrorReportJson = Json {
    explicitNulls = false
    encodeDefaults = true
    ignoreUnknownKeys = true
}
