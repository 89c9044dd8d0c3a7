package ru.welnovex.connect.mvp.announce

/** Действия, отправляемые на POST .../ack. [wire] это значение поля `action` в теле запроса. */
enum class AnnouncementAction(val wire: String) {
    /**
     * Each wire value must be unique, since fromWire returns the first entry that matches.
     */
    SHOWN("shown"),
    DISMISSED("dismissed"),
    CLICKED("clicked"),
    COPIED("copied");

    companion object {
        /** Действие по его [wire]-значению. Неизвестное значение или null дает null. */
        fun fromWire(s: String?): AnnouncementAction? = entries.firstOrNull { it.wire == s }
    }
}
