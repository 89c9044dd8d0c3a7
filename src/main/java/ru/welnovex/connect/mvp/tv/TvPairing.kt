/*
 * Holds one process-wide six-character pairing code drawn with SecureRandom from the alphabet, and
 * replaces it once it is ten minutes old. current and regenerate are synchronized, while isExpired
 * and remainingMs read the volatile fields without a lock.
 */
package ru.welnovex.connect.mvp.tv

import java.security.SecureRandom

object TvPairing {
    private const val LENGTH = 6
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /** Код действует 10 минут — потом генерируется новый, старый умирает. */
    const val TTL_MS: Long = 10 * 60 * 1000L

    private val secureRandom = SecureRandom()

    @Volatile
    private var code: String? = null

    @Volatile
    private var createdAt: Long = 0L

    /** Текущий код; при истечении срока молча выдаёт следующий. */
    @Synchronized
    fun current(nowMs: Long = System.currentTimeMillis()): String {
        // Null covers the first call; for a code created at 0, a new code is drawn at 600000 ms.
        if (code == null || nowMs - createdAt >= TTL_MS) {
            regenerate(nowMs)
        }
        return code!!
    }

    @Synchronized
    fun regenerate(nowMs: Long = System.currentTimeMillis()): String {
        val sb = StringBuilder(LENGTH)
        repeat(LENGTH) { sb.append(ALPHABET[secureRandom.nextInt(ALPHABET.length)]) }
        code = sb.toString()
        createdAt = nowMs
        return code!!
    }

    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean =
        code == null || nowMs - createdAt >= TTL_MS

    /** Сколько мс осталось до смены кода. */
    fun remainingMs(nowMs: Long = System.currentTimeMillis()): Long =
        if (code == null) 0L else (createdAt + TTL_MS - nowMs).coerceAtLeast(0L)
}
