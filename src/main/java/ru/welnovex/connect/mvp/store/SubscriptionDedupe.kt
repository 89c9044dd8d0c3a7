package ru.welnovex.connect.mvp.store

import ru.welnovex.connect.mvp.model.AppData

/** Подписки с одной и той же ссылкой — одна подписка. */
object SubscriptionDedupe {

    /** Одна ссылка: без пробелов по краям, `#фрагмента` и `/` в конце, схема и хост без учёта регистра. */
    fun sameSource(a: String, b: String): Boolean = key(a) == key(b)

    private fun key(url: String): String {
        val u = url.trim().substringBefore('#').trimEnd('/')
        val hostStart = u.indexOf("://").let { if (it < 0) 0 else it + 3 }
        val pathStart = u.indexOf('/', hostStart).let { if (it < 0) u.length else it }
        return u.substring(0, pathStart).lowercase() + u.substring(pathStart)
    }

    /**
     * Оставляет по одной подписке на ссылку — обновлённую последней — вместе с её серверами.
     * Когда дубликатов нет, возвращает тот же [data].
     */
    fun collapse(data: AppData): AppData {
        val kept = data.subscriptions.groupBy { key(it.url) }.values.map { same -> same.maxBy { it.updatedAt } }
        if (kept.size == data.subscriptions.size) return data
        val keptIds = kept.mapTo(HashSet()) { it.id }
        val droppedIds = data.subscriptions.map { it.id }.filterNot { it in keptIds }.toSet()
        val servers = data.servers.filterNot { it.sourceSubscriptionId in droppedIds }
        return data.copy(
            subscriptions = data.subscriptions.filter { it.id in keptIds },
            servers = servers,
            selectedServerId = data.selectedServerId?.takeIf { id -> servers.any { it.id == id } }
                ?: servers.firstOrNull()?.id,
        )
    }
}
