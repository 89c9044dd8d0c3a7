/*
 * Filters and orders the server list: apply drops placeholders and non-matching servers when a
 * query is given, then FASTEST sorts by rank group and by latency inside a group.
 */
package ru.welnovex.connect.mvp.model

/** Сортировка списка серверов. */
enum class ServerSort(val label: String) {
    /** Как прислала подписка. */
    SUBSCRIPTION("Как в подписке"),

    /** Сначала быстрые (по пингу), недоступные — в конец. */
    FASTEST("Сначала быстрые");

    val isCustom get() = this != SUBSCRIPTION

    companion object {
        fun apply(sort: ServerSort, servers: List<ServerProfile>, query: String): List<ServerProfile> {
            val q = query.trim().lowercase()
            // With an empty query nothing is filtered, so placeholders stay in the list.
            val filtered = if (q.isEmpty()) servers else servers.filter { !it.isPlaceholder && matches(it, q) }
            return when (sort) {
                SUBSCRIPTION -> filtered
                FASTEST -> filtered.sortedWith(compareBy({ rank(it) }, { rankLatency(it) }))
            }
        }

        fun matches(s: ServerProfile, query: String): Boolean {
            if (query.isEmpty()) return true
            if (s.displayName.lowercase().contains(query)) return true
            // Unlike the substring check on displayName, what CountryDetector.detect returns for
            // the title must equal the whole lowercased query.
            return CountryDetector.detect(splitLabelNote(s.name).title)
                ?.lowercase()
                ?.equals(query) == true
        }

        /** 0 доступные → 1 ещё не измерены → 2 недоступные → 3 плейсхолдер. */
        private fun rank(s: ServerProfile): Int = when {
            s.isPlaceholder -> 3
            s.latencyMs == null -> 1
            // Zero or negative latency counts as unreachable: latencyMs -1 ranks 2, after
            // unmeasured (1) and 120 ms (0).
            s.latencyMs <= 0 -> 2
            else -> 0
        }

        /** внутри «доступных» — по возрастанию пинга. */
        private fun rankLatency(s: ServerProfile): Int =
            s.latencyMs?.takeIf { it > 0 } ?: 0
    }
}
