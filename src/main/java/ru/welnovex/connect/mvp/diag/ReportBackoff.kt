package ru.welnovex.connect.mvp.diag

import kotlin.math.min

/**
 * Паузы ретрая неудачной отправки: [BASE_MS] с удвоением на каждой попытке, не больше [MAX_MS].
 */
object ReportBackoff {
    const val BASE_MS = 30_000L     // 30 с — стартовая пауза (с удвоением вплоть до потолка)
    /**
     * The cap is reached from attempt 6: 30 000·2^6 = 1 920 000 > 1 800 000.
     */
    const val MAX_MS = 30 * 60_000L // потолок: 30 мин

    /** Пауза для [attempt]-го ретрая (0-based): [BASE_MS]·2^attempt, заклинено потолком [MAX_MS]. */
    fun delayMs(attempt: Int): Long =
        // При больших attempt сразу потолок, чтобы сдвиг не переполнился.
        if (attempt <= 0) BASE_MS else if (attempt >= 20) MAX_MS else min(BASE_MS shl attempt, MAX_MS)
}
