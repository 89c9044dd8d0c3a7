package ru.welnovex.connect.mvp.diag

/**
 * UUID подписки извлекается из URL подписки (последний значимый сегмент пути).
 */
object SubscriptionUuid {

    fun fromUrl(url: String?): String? {
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty()) return null

        // Отрезаем фрагмент/запрос, затем схему-префикс, затем берём последний сегмент.
        val noFragment = raw.substringBefore('#')
        val noQuery = noFragment.substringBefore('?')
        val afterScheme = if (noQuery.contains("://")) noQuery.substringAfter("://") else noQuery
        val segments = afterScheme.split('/').filter { it.isNotBlank() }

        // Ожидаем ≥2 компонента (хост + путь): хвостовой сегмент — UUID подписки.
        if (segments.size < 2) return null
        return segments.last()
    }
}
