/*
 * Classifies Xray-core start failures by case-insensitive substring matches on the error text.
 * Every check treats a null message as no match. isGeodataFailure calls geoFileFromError so that
 * rule errors count only when a geo file is named.
 */
package ru.welnovex.connect.mvp.vpn

/**
 * Распознавание проблем запуска Xray-core по тексту ошибки.
 */
object XrayStartError {
    /**
     * Returns false for null because the nullable result is compared with true.
     */
    fun isAlreadyRunning(message: String?): Boolean =
        message?.contains("already running", ignoreCase = true) == true

    /** Ошибка bind/listen, например `listen tcp 127.0.0.1:NNN: address already in use`. */
    fun isBindConflict(message: String?): Boolean = message?.let {
        it.contains("address already in use", ignoreCase = true) ||
            it.contains("failed to listen", ignoreCase = true) ||
            it.contains("bind:", ignoreCase = true)
    } == true

    fun isGeodataFailure(message: String?): Boolean {
        if (message == null) return false
        // `unsupported address family` не считается поломкой geo-файлов.
        if (!message.contains("geodata", ignoreCase = true)) return false
        if (message.contains("unsupported address family", ignoreCase = true)) return false
        // Rule errors need a named file: "illegal ip rule in geoip.dat" counts, while a bare
        // "illegal ip rule" does not.
        return message.contains("failed to check code", ignoreCase = true) ||
            message.contains("invalid body length", ignoreCase = true) ||
            message.contains("failed to open", ignoreCase = true) ||
            ((message.contains("illegal ip rule", ignoreCase = true) ||
                message.contains("illegal domain rule", ignoreCase = true)) &&
                geoFileFromError(message) != null)
    }

    /**
     * geoip.dat is checked first, so a message that names both files yields "geoip.dat".
     */
    fun geoFileFromError(message: String?): String? = when {
        message == null -> null
        message.contains("geoip.dat", ignoreCase = true) -> "geoip.dat"
        message.contains("geosite.dat", ignoreCase = true) -> "geosite.dat"
        else -> null
    }

}
