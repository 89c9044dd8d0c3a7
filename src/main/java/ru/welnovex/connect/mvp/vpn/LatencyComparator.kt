package ru.welnovex.connect.mvp.vpn

import ru.welnovex.connect.mvp.model.ServerProfile

/** Сортировка профилей по задержке; профили без замера идут первыми. */
class LatencyComparator<T> : Comparator<Any?> {
    /**
     * Null latency sorts first because compareValues puts null before any value. Arguments must be
     * ServerProfile or the casts throw.
     */
    override fun compare(o1: Any?, o2: Any?): Int {
        val p1 = o1 as ServerProfile
        val p2 = o2 as ServerProfile
        return compareValues(p1.latencyMs, p2.latencyMs)
    }
}
