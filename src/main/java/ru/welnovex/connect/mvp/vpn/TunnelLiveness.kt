package ru.welnovex.connect.mvp.vpn

/**
 * Проверка статуса туннеля: верим не «процессу жив», а тому, что
 * трафик РЕАЛЬНО ходит через TUN. Чистая логика (rx как Long-байты, пороги).
 */
object TunnelLiveness {

    /** Порог шума в байтах. */
    const val TRAFFIC_NOISE_BYTES = 16 * 1024L

    /**
     * Туннель считаем живым, если:
     *  - хоть один пинг до сервера ответил, либо
     *  - трафик на TUN вырос сверх шума между [rxBefore] и [rxAfter].
     * Отрицательные счётчики означают «нет данных» — тогда туннель мёртв.
     */
    fun isAlive(anyProbeAnswered: Boolean, rxBefore: Long, rxAfter: Long): Boolean {
        if (anyProbeAnswered) return true
        // Negative counters are rejected before subtracting, so a missing reading can never look
        // like growth.
        if (rxBefore < 0 || rxAfter < 0) return false
        // The comparison is strictly greater, so growth of exactly 16384 bytes is dead and 16385
        // is alive.
        return (rxAfter - rxBefore) > TRAFFIC_NOISE_BYTES
    }
}
