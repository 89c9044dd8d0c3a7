package ru.welnovex.connect.mvp.vpn

import kotlin.jvm.Synchronized

/**
 * Ограничитель recovery-попыток после revoke: обобщает событие «нас отозвали»
 * до решения «можно ли ещё одну recovery-попытку».
 *
 * Контракт:
 *  - **[onRevoke]** возвращает `true`, если попытка разрешена, `false` — если
 *    за окно [windowMs] уже набрано [limit] попыток.
 *  - **[reset]** — обнулить счётчик.
 *
 * Записи старше окна [windowMs] отбрасываются при каждом вызове [onRevoke].
 * Вызовы сериализованы через `@Synchronized`.
 */
class RevokeStormGuard(
    private val limit : Int = DEFAULT_LIMIT,
    private val windowMs : Long = DEFAULT_WINDOW_MS,
) {
    private val recoveries = ArrayDeque<Long>()

    /**
     * Зарегистрировать событие revoke на [nowMs].
     *
     * @return `true`, если recovery-попытка разрешена; `false` — лимит исчерпан.
     */
    @Synchronized
    fun onRevoke(nowMs : Long) : Boolean {
        // Strict '>' keeps an entry exactly windowMs old. With defaults, entries at 0, 10_000 and
        // 20_000 still block a call at 120_000, while a call at 120_001 evicts the entry at 0 and
        // passes.
        while (recoveries.isNotEmpty() && nowMs - recoveries.first() > windowMs) {
            recoveries.removeFirst()
        }
        // Refused calls are not recorded, so repeated denials don't prolong the block.
        if (recoveries.size >= limit) return false
        recoveries.addLast(nowMs)
        return true
    }

    /** Обнулить окно. */
    @Synchronized
    fun reset() {
        recoveries.clear()
    }

    companion object {
        /** 3 recovery-попытки за 2 минуты. */
        const val DEFAULT_LIMIT = 3
        const val DEFAULT_WINDOW_MS = 120_000L
    }
}
