/*
 * Lists the TV screen sections, pairing each displayed Russian title with an icon kind.
 */
package ru.welnovex.connect.mvp.tv

import ru.welnovex.connect.mvp.ui.PulseIconKind

internal enum class TvSection(val title: String, val icon: PulseIconKind) {
    HOME("Главная", PulseIconKind.RADAR),
    ROUTES("Маршруты", PulseIconKind.ROUTE),
    LOGS("Логи", PulseIconKind.DOC),
    SETTINGS("Настройки", PulseIconKind.INFO),
    ;
}
