package ru.welnovex.connect.mvp.announce

import java.util.concurrent.TimeUnit

// Poll timing: a fixed interval after an answered cycle; after a failed one
// the delay backs off 1m → 5m → 15m → 30m → 60m, capped at the last step.
object AnnouncementSchedule {

    // Delay before the first poll after app start.
    val START_DELAY_MS = TimeUnit.SECONDS.toMillis(5)

    // Delay after an answered cycle.
    val NORMAL_INTERVAL_MS = TimeUnit.HOURS.toMillis(5)

    /**
     * The index is the failure count clamped to 0..4: 0 failures gives 1m, 1 gives 5m, and 4 or
     * more gives 60m. A negative count also gives 1m.
     */
    val BACKOFF_MS = listOf(
        TimeUnit.MINUTES.toMillis(1),
        TimeUnit.MINUTES.toMillis(5),
        TimeUnit.MINUTES.toMillis(15),
        TimeUnit.MINUTES.toMillis(30),
        TimeUnit.MINUTES.toMillis(60),
    )

    // Next cycle length: the fixed normal interval after an answered cycle,
    // the backoff step (by failure number; last step sticks) after a failed one.
    fun nextDelayMs(answered: Boolean, failures: Int): Long =
        if (answered) NORMAL_INTERVAL_MS else BACKOFF_MS[failures.coerceIn(0, BACKOFF_MS.lastIndex)]
}
