package ru.welnovex.connect.mvp.vpn

/**
 * Следит, через какой транспорт идёт активная сеть, и сообщает о смене (Wi-Fi ↔ моб. ↔ Ethernet).
 * Первая увиденная сеть и повторные сведения о той же сети сменой не считаются.
 */
class NetworkTransportTracker {
    enum class Transport { WIFI, CELLULAR, ETHERNET }
    enum class Change { NONE, SWITCHED }

    private val networks = LinkedHashMap<Long, Transport>()
    private var active: Long? = null

    @Synchronized
    fun seen(handle: Long, transport: Transport): Change {
        val before = active?.let { networks[it] }
        networks[handle] = transport
        active = handle
        return if (before != null && before != transport) Change.SWITCHED else Change.NONE
    }

    /** Потеря активной сети переключает на оставшуюся; другой транспорт у неё — смена. */
    @Synchronized
    fun lost(handle: Long): Change {
        val gone = networks.remove(handle) ?: return Change.NONE
        if (active != handle) return Change.NONE
        val next = networks.entries.lastOrNull()
        active = next?.key
        return if (next != null && next.value != gone) Change.SWITCHED else Change.NONE
    }

    @Synchronized
    fun reset() {
        networks.clear()
        active = null
    }
}
