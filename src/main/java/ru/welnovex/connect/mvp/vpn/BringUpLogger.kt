package ru.welnovex.connect.mvp.vpn

import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.xray.Logger

/**
 * Отдаёт лог xray-core в лог приложения — помечаем `[core]`, чтобы
 * его было отличимо от остальных строк.
 */
internal class BringUpLogger : Logger {
    override fun log(line: String?) {
        // Null lines from the core are dropped, so nothing gets logged as "null".
        if (line != null) VpnController.log("[core] $line")
    }
}
