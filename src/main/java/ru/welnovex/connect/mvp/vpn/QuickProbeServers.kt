package ru.welnovex.connect.mvp.vpn

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.net.PingEngine

/**
 * Параллельный дешёвый пробинг [servers]. Возвращает ТОЛЬКО те,
 * что ответили, в порядке от самого быстрого к медленному.
 */
internal suspend fun quickProbeServers(servers: List<ServerProfile>): List<ServerProfile> = coroutineScope {
    // All probes run at once. A null result means no answer and is filtered out. If any probe
    // throws, the scope cancels the rest.
    servers.map { s -> async { s to PingEngine.tcpReachability(s) } }
        .awaitAll()
        .filter { it.second != null }
        .sortedBy { it.second!! }
        .map { it.first }
}
