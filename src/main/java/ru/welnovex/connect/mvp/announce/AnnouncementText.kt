package ru.welnovex.connect.mvp.announce

object AnnouncementText {

    // `**…**` marks bold.
    private val BOLD = Regex("""\*\*(.+?)\*\*""")

    data class Segment(val text: String, val bold: Boolean)

    // Splits `raw` into plain/bold segments. Unbalanced markers (a lone `**`, an
    // unclosed `**bold`) never crash — they fall through as literal text. An empty
    // input yields a single empty segment so callers can always render ≥1.
    fun parseBold(raw: String?): List<Segment> {
        val s = raw.orEmpty()
        if (s.isEmpty()) return listOf(Segment("", bold = false))
        val out = mutableListOf<Segment>()
        var cursor = 0
        // The match is non-greedy, so each ** closes at the nearest next **. Since `.` skips line
        // breaks, bold never spans lines and "****" stays literal.
        for (m in BOLD.findAll(s)) {
            if (m.range.first > cursor) out += Segment(s.substring(cursor, m.range.first), bold = false)
            out += Segment(m.groupValues[1], bold = true)
            // range.last is inclusive, hence the +1.
            cursor = m.range.last + 1
        }
        if (cursor < s.length) out += Segment(s.substring(cursor), bold = false)
        if (out.isEmpty()) out += Segment("", bold = false)
        return out
    }
}
