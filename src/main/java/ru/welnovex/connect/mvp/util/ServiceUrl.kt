package ru.welnovex.connect.mvp.util

import java.net.URI

/**
 * The one setting that points the fixed addresses the app calls (service bases, probe URLs, ping
 * anchors) at another machine: the system property `welnovex.services`, e.g.
 * `-Dwelnovex.services=http://127.0.0.1:8765`. Unset or blank, every address stays as given.
 * Read on each call, so a stand-in started later on a free port is still reached.
 */
object ServiceUrl {
    const val PROPERTY = "welnovex.services"

    private fun base(): String? =
        System.getProperty(PROPERTY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** [url] with its `scheme://host[:port]` replaced by the setting; path and query are kept. */
    fun of(url: String): String {
        val base = base() ?: return url
        val start = url.indexOf("://").takeIf { it >= 0 }?.plus(3) ?: return url
        val end = url.indexOfAny(charArrayOf('/', '?', '#'), start).takeIf { it >= 0 } ?: url.length
        return base + url.substring(end)
    }

    /** A fixed host or IP the code reaches directly (ICMP anchors): the setting's host when set. */
    fun host(address: String): String =
        base()?.let { runCatching { URI(it).host }.getOrNull() } ?: address
}
