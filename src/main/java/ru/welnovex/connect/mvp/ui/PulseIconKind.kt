package ru.welnovex.connect.mvp.ui

/**
 * Public icon set, unlike the internal AnnGlyph. CLOSE, CHECK and COPY appear in both, but
 * they are separate enum types, so a value of one never passes as the other.
 */
enum class PulseIconKind {
    /** Shield. */
    SHIELD,
    /** Shield, off. */
    SHIELD_OFF,
    /** Signal/radar. */
    RADAR,
    /** Route/path. */
    ROUTE,
    /** Document/file. */
    DOC,
    /** Copy. */
    COPY,
    /** Plus. */
    PLUS,
    /** Reload/refresh. */
    REFRESH,
    /** Chevron right. */
    CHEVRON,
    /** Trash/delete. */
    TRASH,
    /** Info circle. */
    INFO,
    /** Power button. */
    POWER,
    /** Speaker/megaphone. */
    ANNOUNCE,
    /** Search. */
    SEARCH,
    /** Checkmark. */
    CHECK,
    /** Arrow back / left. */
    ARROW_BACK,
    /** Apps grid. */
    APPS,
    /** Warning triangle. */
    WARNING,
    /** Globe. */
    GLOBE,
    /** Paper plane / send. */
    SEND,
    /** QR. */
    QR,
    /** Edit. */
    EDIT,
    /** Cancel / close. */
    CLOSE,
    /** Support. */
    SUPPORT,
    /** Generic list icon. */
    LIST,
    /** Settings gear. */
    GEAR,
    /** Stopwatch. */
    STOPWATCH,
    /** Filter / funnel. */
    FILTER,
    /** Gem. */
    GEM,
}
