package ru.welnovex.connect.mvp.sub

import java.security.GeneralSecurityException

/**
 * Ссылки, зашифрованные панелью (`<схема>://crypt5/<данные>`). Ключ панели приложению не
 * передан, поэтому расшифровка всегда отказывает исключением: вызывающие считают такую ссылку
 * нерасшифрованной.
 */
object Crypt5 {
    private val PREFIX = Regex("^[a-z][a-z0-9+.-]*://crypt5/", RegexOption.IGNORE_CASE)

    fun isCrypt5(url: String): Boolean = PREFIX.containsMatchIn(url.trim())

    fun decrypt(url: String): String =
        throw GeneralSecurityException("нет ключа для crypt5 (${url.trim().length} симв.)")
}
