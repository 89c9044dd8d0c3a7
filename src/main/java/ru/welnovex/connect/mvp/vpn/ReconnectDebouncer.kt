package ru.welnovex.connect.mvp.vpn

import kotlin.jvm.Synchronized

/**
 * Дебаунс реконнекта. Коллапсирует всплеск быстрых срабатываний в один
 * реконнект.
 *
 * [windowMs] — окно, в течение которого повторное срабатывание игнорируется.
 *
 * После [reset] окно обнуляется — следующее событие принимается немедленно.
 */
class ReconnectDebouncer(private val windowMs : Long) {

    private var lastAcceptedAt : Long? = null

    @Synchronized
    fun tryAcquire(now : Long) : Boolean {
        val last = lastAcceptedAt
        // An event exactly windowMs after the last accepted one is accepted. Rejected events never
        // move lastAcceptedAt, so they don't extend the window.
        if (last != null && now - last < windowMs) return false
        lastAcceptedAt = now
        return true
    }

    @Synchronized
    fun reset() {
        lastAcceptedAt = null
    }
}
