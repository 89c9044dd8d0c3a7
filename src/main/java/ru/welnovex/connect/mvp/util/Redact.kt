package ru.welnovex.connect.mvp.util

/** Убирает из строк лога и отчётов то, что выдаёт пользователя: UUID, секреты в ссылках, адреса. */
object Redact {
    private val UUID = Regex("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b")
    private val SECRET_PARAM = Regex("(?i)\\b(token|key|password|pass|secret|pbk|sid|t)=[^&\\s#\"]+")
    private val URL_USER = Regex("(?i)([a-z][a-z0-9+.-]*://)[^/@\\s]+@")
    private val IPV4 = Regex("\\b(\\d{1,3})\\.(\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}\\b")

    fun scrub(text: String): String {
        var s = UUID.replace(text, "<uuid>")
        s = SECRET_PARAM.replace(s) { "${it.groupValues[1]}=***" }
        s = URL_USER.replace(s) { "${it.groupValues[1]}***@" }
        return IPV4.replace(s) { "${it.groupValues[1]}.${it.groupValues[2]}.*.*" }
    }

    /** Адрес сервера для лога: IP — без двух последних октетов, имя — первая буква и домен. */
    fun host(host: String): String {
        val h = host.trim()
        if (IPV4.matches(h)) return scrub(h)
        val labels = h.split('.')
        if (labels.size < 3) return if (h.isEmpty()) h else h.first() + "***"
        return labels.first().first() + "***." + labels.drop(1).joinToString(".")
    }
}
