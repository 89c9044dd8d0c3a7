package ru.welnovex.connect.mvp.net

/**
 * Решение об остановке серии ping: исчерпали попытки / нереально накопить
 * нужный минимум / ни одного успешного замера после fastFailMisses попыток.
 */
object PingSeriesPolicy {
    fun shouldStop(
        samples: Int,
        done: Int,
        attempts: Int,
        minSamples: Int = PingEngine.MIN_SUCCESSFUL_SAMPLES,
        fastFailMisses: Int = PingEngine.FAST_FAIL_MISSES,
    ): Boolean {
        if (done >= attempts) return true
        // Stop when even all remaining attempts succeeding cannot reach minSamples, e.g. 5
        // attempts, 4 done, 0 samples: 1 < 2.
        if ((attempts - done) + samples < minSamples) return true
        if (samples == 0 && done >= fastFailMisses) return true
        return false
    }
}
