package ru.welnovex.connect.mvp.model

/** Базовое название для определения флага/страны: заголовок метки без приписки. */
private val ServerProfile.labelTitle: String get() = splitLabelNote(name).title

/**
 * Флаг сервера: сначала из эмодзи-флага в метке, потом по ISO-коду,
 * и лишь в крайнем случае — угадывание по тексту (дорогое, поэтому кэшируется).
 */
val ServerProfile.flag: String?
    get() = CountryDetector.extractEmojiFlag(labelTitle)
        ?: CountryDetector.flagEmoji(countryCode)
        ?: CountryDetector.flagEmoji(FlagCache.codeForName(labelTitle))

val ServerProfile.displayName: String
    get() {
        val base = labelTitle
        // Removing flags can leave leading separators such as "| " or "— ". If nothing is left,
        // the unstripped title is shown.
        return CountryDetector.stripEmojiFlags(base).trim()
            .replace(Regex("^[\\s|\\-•·—–]+"), "")
            .ifBlank { base }
    }

/**
 * A non-blank explicit note wins. Otherwise the note is split out of the name.
 */
val ServerProfile.noteText: String?
    get() = note?.trim()?.takeIf { it.isNotEmpty() } ?: splitLabelNote(name).note

/** Кэш определений страны по тексту — чтобы не прогонять regex на каждый рендер списка. */
private object FlagCache {
    /**
     * Null results are cached too; containsKey tells a cached "no country" apart from an unseen
     * name, so failed detections are not rerun. Entries are never evicted.
     */
    private val cache = HashMap<String, String?>()
    @Synchronized
    fun codeForName(name: String): String? =
        if (cache.containsKey(name)) cache[name] else CountryDetector.detect(name).also { cache[name] = it }
}
