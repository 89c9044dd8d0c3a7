package ru.welnovex.connect.mvp.diag

/** Тяжесть события; [wire] — значение на проводе. */
enum class Severity(val wire: String) {
    /**
     * Changing a constant's name leaves [wire] as it is.
     */
    WARNING("warning"),
    ERROR("error"),
    CRITICAL("critical"),
}
