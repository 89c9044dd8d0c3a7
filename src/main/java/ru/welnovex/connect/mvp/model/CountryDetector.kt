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

/** Флаги-эмодзи (пара региональных индикаторов) и угадывание страны по названию сервера. */
object CountryDetector {
    private const val INDICATOR_A = 0x1F1E6
    private val FLAG = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}")
    private val INDICATOR = Regex("[\\x{1F1E6}-\\x{1F1FF}]")

    /** Названия стран и крупных городов (по-русски и по-английски) → ISO-код. */
    private val NAMES: List<Pair<Regex, String>> = listOf(
        "de" to "германия|germany|deutschland|франкфурт|frankfurt|берлин|berlin",
        "nl" to "нидерланды|голландия|netherlands|holland|амстердам|amsterdam",
        "fi" to "финляндия|finland|хельсинки|helsinki",
        "se" to "швеция|sweden|стокгольм|stockholm",
        "fr" to "франция|france|париж|paris",
        "gb" to "великобритания|англия|united kingdom|england|britain|лондон|london",
        "us" to "сша|америка|usa|united states|america|нью-йорк|new york",
        "pl" to "польша|poland|варшава|warsaw",
        "lv" to "латвия|latvia|рига|riga",
        "lt" to "литва|lithuania",
        "ee" to "эстония|estonia|таллин|tallinn",
        "kz" to "казахстан|kazakhstan|алматы|almaty",
        "tr" to "турция|turkey|türkiye|стамбул|istanbul",
        "ru" to "россия|russia|москва|moscow",
        "ch" to "швейцария|switzerland|цюрих|zurich",
        "at" to "австрия|austria|вена|vienna",
        "jp" to "япония|japan|токио|tokyo",
        "sg" to "сингапур|singapore",
        "ae" to "оаэ|эмираты|emirates|uae|дубай|dubai",
    ).map { (code, names) -> Regex("(?<![\\p{L}])($names)(?![\\p{L}])", RegexOption.IGNORE_CASE) to code }

    fun extractEmojiFlag(text: String): String? = FLAG.find(text)?.value

    fun flagEmoji(code: String?): String? {
        val c = code?.trim()?.uppercase()?.takeIf { it.length == 2 && it.all { ch -> ch in 'A'..'Z' } } ?: return null
        return c.map { String(Character.toChars(INDICATOR_A + (it - 'A'))) }.joinToString("")
    }

    fun stripEmojiFlags(text: String): String = INDICATOR.replace(text, "")

    fun detect(text: String): String? = NAMES.firstOrNull { it.first.containsMatchIn(text) }?.second
}
